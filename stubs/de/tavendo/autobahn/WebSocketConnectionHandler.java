// Part of a small replacement of autobahn-android (de.tavendo.autobahn, not served by any package
// registry): the callbacks of a WebSocketConnection, all called on the Android main looper.
// Subclasses override what they need; the defaults do nothing.
package de.tavendo.autobahn;

public class WebSocketConnectionHandler {

	/** The connection was closed as asked (by either side). */
	public static final int CLOSE_NORMAL = 1;
	/** The connection could not be opened. */
	public static final int CLOSE_CANNOT_CONNECT = 2;
	/** An open connection was lost without a closing handshake. */
	public static final int CLOSE_CONNECTION_LOST = 3;
	/** The peer broke the WebSocket protocol. */
	public static final int CLOSE_PROTOCOL_ERROR = 4;
	/** Any other failure. */
	public static final int CLOSE_INTERNAL_ERROR = 5;

	public void onOpen() {
	}

	public void onTextMessage(String payload) {
	}

	public void onClose(int code, String reason) {
	}
}
