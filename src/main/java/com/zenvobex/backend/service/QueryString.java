package com.zenvobex.backend.service;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds a URL query: new QueryString("id", "7") then add("token", "a b") gives id=7&token=a+b.
 * A null value is written as an empty one.
 */
public class QueryString {

	private final StringBuilder query = new StringBuilder();

	public QueryString(String name, String value) {
		add(name, value);
	}

	public void add(String name, String value) {
		if (query.length() > 0) query.append('&');
		query.append(encode(name)).append('=').append(encode(value));
	}

	private static String encode(String text) {
		if (text == null) return "";
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return query.toString();
	}
}
