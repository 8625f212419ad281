/*
 * Empty class with only a no-argument constructor and no state.
 */
package com.zenvobex.backend.service;

public class GetAddressTask {

	public GetAddressTask() {
	}

}
