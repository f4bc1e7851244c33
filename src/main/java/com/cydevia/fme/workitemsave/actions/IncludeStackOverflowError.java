/*
 * Raised when include expansion passes 100 rounds, often because scripts include each other.
 */
package com.cydevia.fme.workitemsave.actions;

public class IncludeStackOverflowError extends Exception {

	private static final long serialVersionUID = -7125421256682467409L;

	public IncludeStackOverflowError(String message) {
		super(message);
	}
}
