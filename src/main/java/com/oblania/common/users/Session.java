package com.oblania.common.users;

/**
 * A logged-in session, identified by the token the server handed out.
 */
public class Session {

	public String token;

	public Session(String token) {
		this.token = token;
	}
}
