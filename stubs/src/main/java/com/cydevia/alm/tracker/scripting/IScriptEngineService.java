package com.cydevia.alm.tracker.scripting;

/**
 * Stand-in for the host platform's script engine service.
 */
public interface IScriptEngineService {

	IScriptEngineBuilder engine();
}
