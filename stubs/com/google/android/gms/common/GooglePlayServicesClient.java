// A stand-in for Google Play services' GooglePlayServicesClient (com.google.android.gms.common): a
// client of the Play services host program, with the callbacks the app implements.
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

	void connect();

	void disconnect();

	boolean isConnected();

	interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
