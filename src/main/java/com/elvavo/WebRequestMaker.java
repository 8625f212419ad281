/*
 * Forwards each GET or POST to a new WebClient, built per call, and turns any exception it throws
 * into an Exceptions.ServiceException, so callers only have to handle one checked exception type.
 */
package com.elvavo;

import java.util.Map;

import org.apache.http.HttpResponse;

public class WebRequestMaker {

	public HttpResponse post(String url, Map<String, String> headers,
			Map<String, String> params, String paramsEncoding) throws Exceptions.ServiceException {
		try {
			return new WebClient().post(url, headers, params, paramsEncoding);
		} catch (Exception e) {
			throw new Exceptions.ServiceException(e);
		}
	}

	public HttpResponse get(String url, Map<String, String> headers,
			Map<String, String> params, String paramsEncoding) throws Exceptions.ServiceException {
		try {
			return new WebClient().get(url, headers, params, paramsEncoding);
		} catch (Exception e) {
			throw new Exceptions.ServiceException(e);
		}
	}
}
