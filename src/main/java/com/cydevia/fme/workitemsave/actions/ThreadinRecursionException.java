/*
 * Marks a thread re-entering a hooked save, so that it saves without hooks.
 */
package com.cydevia.fme.workitemsave.actions;

public class ThreadinRecursionException extends Exception {

	private static final long serialVersionUID = -7726637994325127772L;
}
