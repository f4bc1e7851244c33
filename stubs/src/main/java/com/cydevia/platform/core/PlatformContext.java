package com.cydevia.platform.core;

import org.apache.hivemind.Registry;
import org.apache.hivemind.impl.RegistryBuilder;

/**
 * Stand-in for the host platform: a HiveMind registry, built once from every META-INF/hivemodule.xml on
 * the class path, so the plug-ins' modules are loaded with the platform's own.
 */
public final class PlatformContext {

	private static IPlatform platform;

	private PlatformContext() {
	}

	public static synchronized IPlatform getPlatform() {
		if (platform == null) {
			Registry registry = RegistryBuilder.constructDefaultRegistry();
			platform = registry::getService;
		}
		return platform;
	}
}
