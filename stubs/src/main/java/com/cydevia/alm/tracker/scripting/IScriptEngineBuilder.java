package com.cydevia.alm.tracker.scripting;

import javax.script.ScriptEngine;

/**
 * Stand-in for the host platform: chooses a script engine by name and creates it.
 */
public interface IScriptEngineBuilder {

	IScriptEngineBuilder byName(String name);

	ScriptEngine create();
}
