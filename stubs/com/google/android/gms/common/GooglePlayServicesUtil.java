// A stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms.common). The
// stand-in host program is always present, so the availability check answers SUCCESS.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/** A plain dialog naming the error code; the request code is kept for the caller's result. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setTitle("Google Play services")
				.setMessage("Google Play services are not available (error " + errorCode
						+ ", request " + requestCode + ").")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
