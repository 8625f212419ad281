package com.zenvobex.android.genericpassenger.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.zenvobex.android.genericpassenger.R;

/**
 * "Rate this app" prompt. Each call counts one good experience; from the third one on it asks the
 * user to rate the app in the store. "Rate" opens the store page and, like "No, thanks", ends the
 * prompts for good; "Later" starts the count again.
 */
public class AppRater {

	private static final String TAG = "AppRater";
	private static final String PREFS_NAME = "apprater";
	private static final String KEY_COUNT = "good_experience_count";
	private static final String KEY_DONT_SHOW_AGAIN = "dont_show_again";
	private static final int GOOD_EXPERIENCES_UNTIL_PROMPT = 3;

	public static void attemptShowingRater(final Activity activity) {
		final SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		if (prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)) {
			return;
		}
		int count = prefs.getInt(KEY_COUNT, 0) + 1;
		prefs.edit().putInt(KEY_COUNT, count).commit();
		if (count < GOOD_EXPERIENCES_UNTIL_PROMPT) {
			return;
		}

		new AlertDialog.Builder(activity)
				.setTitle(R.string.app_rater_title)
				.setMessage(R.string.app_rater_message)
				.setPositiveButton(R.string.app_rater_rate, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).commit();
						try {
							activity.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" + activity.getPackageName())));
						} catch (ActivityNotFoundException e) {
							Log.w(TAG, "No store app to rate with", e);
						}
					}
				})
				.setNeutralButton(R.string.app_rater_later, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putInt(KEY_COUNT, 0).commit();
					}
				})
				.setNegativeButton(R.string.app_rater_no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).commit();
					}
				})
				.show();
	}
}
