/*
 * Signals a non-empty return value from a hook script; the message is the returned text.
 */
package com.cydevia.fme.workitemsave.actions;

public class HookScriptStopReturnValue extends Exception {

	private static final long serialVersionUID = -3219953470336890592L;

	public HookScriptStopReturnValue(String message) {
		super(message);
	}
}
