package com.cydevia.core.util.exceptions;

/**
 * Stand-in for the host platform: an error whose message is shown to the user.
 */
public class UserFriendlyRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UserFriendlyRuntimeException(String message) {
		super(message);
	}
}
