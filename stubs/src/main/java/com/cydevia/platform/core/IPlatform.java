package com.cydevia.platform.core;

/**
 * Stand-in for the host platform: hands out its services by interface.
 */
public interface IPlatform {

	Object lookupService(Class<?> serviceInterface);
}
