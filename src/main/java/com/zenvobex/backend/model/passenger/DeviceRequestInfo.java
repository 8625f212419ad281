package com.zenvobex.backend.model.passenger;

import com.zenvobex.backend.model.UserDevice;

/**
 * The device a trip request comes from, plus its string form sent to the server in the same
 * single-quoted style as AddressRequestInfo: {'dev':'ANDROID','keyValue':'<registration key>'}.
 */
public class DeviceRequestInfo {

	public UserDevice dev = UserDevice.ANDROID;
	public String keyValue;
	public String jsonAddressToServer = "";

	/**
	 * registrationKey may be empty when the device has no push registration yet; it is inserted
	 * unescaped, and null comes out as the text null.
	 */
	public DeviceRequestInfo(String registrationKey) {
		this.keyValue = registrationKey;
		parseJsonAddressToServer();
	}

	public void parseJsonAddressToServer() {
		jsonAddressToServer = "{'dev':'" + dev +
				"','keyValue':'" + keyValue +
				"'}";
	}
}
