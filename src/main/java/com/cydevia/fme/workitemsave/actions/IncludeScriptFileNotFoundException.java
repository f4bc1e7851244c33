/*
 * Raised when a script's #include names a file missing from the script folder.
 */
package com.cydevia.fme.workitemsave.actions;

public class IncludeScriptFileNotFoundException extends Exception {
	private static final long serialVersionUID = 4284090652387520891L;

	public IncludeScriptFileNotFoundException(String message) {
		super(message);
	}
}
