// Part of a small replacement of autobahn-android (de.tavendo.autobahn, not served by any package
// registry): the checked exception WebSocketConnection.connect throws.
package de.tavendo.autobahn;

public class WebSocketException extends Exception {

	private static final long serialVersionUID = 1L;

	public WebSocketException(String message) {
		super(message);
	}

	public WebSocketException(String message, Throwable cause) {
		super(message, cause);
	}
}
