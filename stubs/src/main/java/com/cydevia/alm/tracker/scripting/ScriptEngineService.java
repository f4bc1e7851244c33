package com.cydevia.alm.tracker.scripting;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * Stand-in for the host platform's script engine service: hands on to javax.script, where nashorn-core
 * gives "js" and groovy-jsr223 gives "groovy".
 */
public class ScriptEngineService implements IScriptEngineService {

	@Override
	public IScriptEngineBuilder engine() {
		return new IScriptEngineBuilder() {

			private String name;

			@Override
			public IScriptEngineBuilder byName(String name) {
				this.name = name;
				return this;
			}

			@Override
			public ScriptEngine create() {
				return new ScriptEngineManager().getEngineByName(name);
			}
		};
	}
}
