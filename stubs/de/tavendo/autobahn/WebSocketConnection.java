// A small replacement of autobahn-android's WebSocketConnection (de.tavendo.autobahn, not served by
// any package registry). The WebSocket work is handed on to Java-WebSocket's WebSocketClient; the
// handler's callbacks are posted to the Android main looper, as autobahn delivers them. One
// connection object can be connected again after it was disconnected or lost.
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URISyntaxException;

public class WebSocketConnection {

	private static final String TAG = "WebSocketConnection";

	private Handler mMainHandler;
	private volatile Client mClient;
	private volatile boolean mOpen;

	public WebSocketConnection() {
	}

	/** Starts connecting and returns at once; the handler hears onOpen, or onClose if it fails. */
	public synchronized void connect(String wsUri, WebSocketConnectionHandler handler) throws WebSocketException {
		if (mClient != null) {
			throw new WebSocketException("already connected");
		}
		URI uri;
		try {
			uri = new URI(wsUri);
		} catch (URISyntaxException e) {
			throw new WebSocketException("invalid WebSockets URI", e);
		}
		String scheme = uri.getScheme();
		if (!"ws".equals(scheme) && !"wss".equals(scheme)) {
			throw new WebSocketException("unsupported scheme for WebSockets URI");
		}
		if (uri.getHost() == null) {
			throw new WebSocketException("no host in WebSockets URI");
		}
		if (mMainHandler == null) {
			mMainHandler = new Handler(Looper.getMainLooper());
		}
		mOpen = false;
		mClient = new Client(uri, handler);
		mClient.connect();
	}

	/** True only while the connection is open. */
	public boolean isConnected() {
		return mOpen;
	}

	public void sendTextMessage(String payload) {
		Client client = mClient;
		if (!mOpen || client == null) {
			Log.w(TAG, "not connected, message dropped: " + payload);
			return;
		}
		try {
			client.send(payload);
		} catch (WebsocketNotConnectedException e) {
			Log.w(TAG, "connection closed, message dropped: " + payload);
		}
	}

	/** Closes the connection; the handler then hears onClose(CLOSE_NORMAL, ...). */
	public void disconnect() {
		Client client;
		synchronized (this) {
			client = mClient;
			mClient = null;
			mOpen = false;
		}
		if (client != null) {
			client.close();
		}
	}

	private void post(Runnable r) {
		mMainHandler.post(r);
	}

	private final class Client extends WebSocketClient {

		private final WebSocketConnectionHandler mHandler;
		private volatile boolean mWasOpen;

		Client(URI uri, WebSocketConnectionHandler handler) {
			super(uri);
			mHandler = handler;
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
			mWasOpen = true;
			boolean current;
			synchronized (WebSocketConnection.this) {
				current = mClient == this;
				if (current) {
					mOpen = true;
				}
			}
			if (!current) {
				close(); // disconnected while connecting
				return;
			}
			post(new Runnable() {
				@Override
				public void run() {
					if (mHandler != null) {
						mHandler.onOpen();
					}
				}
			});
		}

		@Override
		public void onMessage(final String message) {
			if (mClient != this) {
				return; // a message still arriving after disconnect()
			}
			post(new Runnable() {
				@Override
				public void run() {
					if (mHandler != null) {
						mHandler.onTextMessage(message);
					}
				}
			});
		}

		@Override
		public void onClose(int code, final String reason, boolean remote) {
			synchronized (WebSocketConnection.this) {
				if (mClient == this) {
					mClient = null;
					mOpen = false;
				}
			}
			final int closeCode;
			if (!mWasOpen) {
				closeCode = WebSocketConnectionHandler.CLOSE_CANNOT_CONNECT;
			} else if (code == CloseFrame.NORMAL || code == CloseFrame.GOING_AWAY) {
				closeCode = WebSocketConnectionHandler.CLOSE_NORMAL;
			} else if (code == CloseFrame.ABNORMAL_CLOSE || code == CloseFrame.NEVER_CONNECTED) {
				closeCode = WebSocketConnectionHandler.CLOSE_CONNECTION_LOST;
			} else if (code == CloseFrame.PROTOCOL_ERROR) {
				closeCode = WebSocketConnectionHandler.CLOSE_PROTOCOL_ERROR;
			} else {
				closeCode = WebSocketConnectionHandler.CLOSE_INTERNAL_ERROR;
			}
			post(new Runnable() {
				@Override
				public void run() {
					if (mHandler != null) {
						mHandler.onClose(closeCode, reason);
					}
				}
			});
		}

		@Override
		public void onError(Exception ex) {
			Log.w(TAG, "WebSocket error on " + getURI(), ex);
		}
	}
}
