// A stand-in for BugSense's crash reporter (com.bugsense.trace.BugSenseHandler). There is no
// crash-reporting service here: the session and every reported exception go to the Android log.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public final class BugSenseHandler {

	private static final String TAG = "BugSense";

	private BugSenseHandler() {
	}

	public static void initAndStartSession(Context context, String apiKey) {
		Log.i(TAG, "session started for " + context.getPackageName() + " (api key " + apiKey + ")");
	}

	public static void sendException(Exception exception) {
		Log.e(TAG, "exception reported", exception);
	}

	public static void sendExceptionMessage(String key, String value, Exception exception) {
		Log.e(TAG, "exception reported [" + key + "=" + value + "]", exception);
	}
}
