/*
 * Exposes a single constant string, ENVIROMENT, to any code that references it.
 */
package com.zenvobex.backend;

public interface EnviromentSettings {
	public static final String ENVIROMENT = "Preprod";
}
