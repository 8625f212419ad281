package com.zenvobex.backend.model;

import com.google.gson.Gson;

/**
 * A device registered for push messages: its kind and its registration key.
 */
public class Device {

	public UserDevice dev;
	public String keyValue;

	public Device(UserDevice dev, String keyValue) {
		this.dev = dev;
		this.keyValue = keyValue;
	}

	/** {"dev":"ANDROID","keyValue":"..."} */
	public String toJSON() {
		return new Gson().toJson(this);
	}
}
