package com.zenvobex.backend.model;

/**
 * Represents the possible user devices
 */
public enum UserDevice {
	/**
	 * Only value; a device not listed here has no constant to map to.
	 */
	ANDROID;
}
