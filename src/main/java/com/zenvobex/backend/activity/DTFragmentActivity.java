/*
 * Base activity for the app's screens. It gives them a shared action bar setup, at most one
 * progress spinner and one alert dialog at a time, notifications, toasts, a fading show or hide
 * for layouts, and an executor that runs work on the UI thread. The spinner and the alert are kept
 * in fields, so a new one always dismisses the previous one first, and the hide methods clear the
 * field. Alert buttons go through AlertListener, which passes a fixed button code to the caller's
 * listener and then hides the alert, unless the listener showed another one. Subclasses set
 * mActivityTitleId for the title.
 */
package com.zenvobex.backend.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.zenvobex.android.genericpassenger.R;

import java.util.List;
import java.util.concurrent.Executor;

import me.android.tools.reflect.Async;

public abstract class DTFragmentActivity extends ActionBarActivity {

	/**
	 * Title string resource for the action bar; zero means the app name is used instead.
	 */
	protected int mActivityTitleId;
	private ProgressDialog mSpinner;
	private AlertDialog mAlert;
	/**
	 * Assigned by createNotification before each use.
	 */
	NotificationManager mNotificationManager;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The action bar is set up each time the menu is created, with home shown as an up button.
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		if (mActivityTitleId != 0) {
			actionBar.setTitle(mActivityTitleId);
		} else {
			actionBar.setTitle(R.string.app_name);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case android.R.id.home: {

			// The up button acts exactly like the system back key.
			onBackPressed();
			return true;
		}

		default: {

			return super.onOptionsItemSelected(item);
		}
		}
	}

	protected void showSpinner() {
		showSpinner(null, getString(R.string.spinner_message));
	}

	public void showSpinner(String message) {
		showSpinner(null, message);
	}

	/**
	 * Any spinner already showing is dismissed first, so only one indeterminate ProgressDialog is
	 * tracked at a time.
	 */
	protected void showSpinner(String title, String message) {
		if (isShowingSpinner()) {
			hideSpinner();
		}
		mSpinner = ProgressDialog.show(this, title, message, true);
	}

	public void hideSpinner() {
		if (isShowingSpinner()) {
			// Exceptions from dismiss are ignored, so hiding the spinner never throws to the
			// caller.
			try {
				mSpinner.dismiss();
				mSpinner = null;
			} catch (Exception e) {
			}
		}
	}

	public void showInfo(String message) {
		showInfo(null, message);
	}

	public void showInfo(String title, String message) {
		showInfo(title, message, null);
	}

	public void showInfo(String title, String message,
			DialogInterface.OnClickListener listener) {
		final AlertDialog.Builder ad = buildAlert(title, message, listener);
		// The single OK button reports code 1 to the listener, the same code as the positive
		// button in showChoice.
		ad.setPositiveButton(getString(R.string.show_info_ok),
				new AlertListener(listener, 1));
		showAlert(ad.create());
	}

	protected void showChoice(String message, String positiveButton,
			String negativeButton, DialogInterface.OnClickListener listener) {
		showChoice(null, message, positiveButton, negativeButton, listener);
	}

	protected void showChoice(String title, String message,
			String positiveButton, String negativeButton,
			DialogInterface.OnClickListener listener) {
		final AlertDialog.Builder ad = buildAlert(title, message, listener);
		ad.setPositiveButton(positiveButton, new AlertListener(listener, 1));
		// The listener receives 1 for positive and 0 for negative, not the dialog's own button
		// constants.
		ad.setNegativeButton(negativeButton, new AlertListener(listener, 0));
		showAlert(ad.create());
	}

	protected void showAlert(AlertDialog d) {
		try {
			// Nothing is shown while the activity is finishing; otherwise the previous alert is
			// dismissed and replaced. Failures are reported to BugSense instead of being thrown.
			if (!isFinishing()) {
				hideAlert();
				mAlert = d;
				d.show();
			}
		} catch (Exception e) {
			BugSenseHandler.sendExceptionMessage("ShowAlert",
					"Show Alert failed", e);
		}
	}

	protected AlertDialog.Builder buildAlert(String title, String message,
			DialogInterface.OnClickListener listener) {
		// Alerts can't be cancelled, so they close only through one of their buttons.
		return new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setCancelable(false);
	}

	protected void hideAlert() {
		if (isShowingAlert()) {
			mAlert.dismiss();
			mAlert = null;
		}
	}

	protected boolean isShowingSpinner() {
		return mSpinner != null;
	}

	protected boolean isShowingAlert() {
		return mAlert != null;
	}

	protected void createNotification(int id, String title, String text, Intent notifIntent) {
		int icon = R.drawable.launcher_small;
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, title, when);
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		// Setting the intent to start when pressing the notification
		Context context = getApplicationContext();
		// With request code 0, an existing matching PendingIntent is reused with this intent's extras.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(context, title, text,
				contentIntent);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(id, notification);
	}

	/**
	 * Wraps a caller's listener so that every button click forwards a fixed code and then clears
	 * mAlert, unless the listener replaced it. A null wrapped listener just hides the alert.
	 */
	public class AlertListener implements DialogInterface.OnClickListener {

		final DialogInterface.OnClickListener wrapped;
		final int which;

		public AlertListener(DialogInterface.OnClickListener wrapped, int which) {
			this.wrapped = wrapped;
			this.which = which;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			AlertDialog clicked = mAlert;
			if (wrapped != null) {
				// this.which, fixed when the listener was built, replaces the click's own which
				// argument.
				wrapped.onClick(dialog, this.which);
			}
			// An alert the wrapped listener showed in its place stays on screen.
			if (mAlert == clicked) {
				hideAlert();
			}
		}
	}

	/**
	 * Executor that posts each task to the UI thread; getAsync passes it to every Async it
	 * creates.
	 */
	private Executor mDumbExecutor = new Executor() {

		@Override
		public void execute(Runnable r) {
			runOnUiThread(r);
		}
	};

	public Async getAsync() {
		return new Async(getSyncdExecutor());
	}

	public Executor getSyncdExecutor() {
		return mDumbExecutor;
	}

	/**
	 * List dialog whose rows show each object's toString and that passes the tapped object to
	 * onSelected.
	 */
	public static abstract class PopupDialog extends Dialog {

		private final ListView list;
		{
			// The instance initializer runs after super(parent), so getContext is already
			// available here.
			list = new ListView(getContext());
		}

		public PopupDialog(final Activity parent, List<Object> os) {
			super(parent);
			setContentItems(os);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapter, View view,
						int position, long id) {

					PopupDialog.this.onSelected(adapter
							.getItemAtPosition(position));

				}
			});

			final FrameLayout frame = new FrameLayout(getContext());
			frame.addView(list);
			setContentView(frame);
		}

		public void setContentItems(List<Object> os) {
			// The adapter is built from a snapshot array, so later changes to the list show only
			// when this is called again.
			final ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(
					getContext(), android.R.layout.simple_list_item_1,
					os.toArray());
			list.setAdapter(adapter);
		}

		public abstract void onSelected(Object item);
	}

	public void hideLinearLayout(boolean should_hide, LinearLayout linearLayout) {
		final int visibility;
		final int[] values;

		// hide
		if (should_hide) {
			visibility = View.INVISIBLE;
			// Alpha runs from 1 to 0 when hiding and from 0 to 1 when showing, over 500 ms.
			// INVISIBLE keeps the layout's space.
			values = new int[] { 1, 0 };
		}

		// show
		else {
			visibility = View.VISIBLE;
			values = new int[] { 0, 1 };
		}

		final Animation marker_animation = new AlphaAnimation(
				values[0], values[1]);
		marker_animation.setDuration(500);
		linearLayout.startAnimation(marker_animation);
		linearLayout.setVisibility(visibility);

	 }
	
	public void showMessage(final int stringId, final int messageLength) {
		Context context = getApplicationContext();
		Toast.makeText(context, stringId, messageLength).show();
	}
	
	public void showMessage(final String string, final int messageLength) {
		Context context = getApplicationContext();
		Toast.makeText(context, string, messageLength).show();
	}
	
	public void showMessage(final int stringId) {
		Context context = getApplicationContext();
		// Toasts use the application context and default to LENGTH_LONG when no length is given.
		Toast.makeText(context, stringId, Toast.LENGTH_LONG).show();
	}
	
	public void showMessage(final String string) {
		Context context = getApplicationContext();
		Toast.makeText(context, string, Toast.LENGTH_LONG).show();
	}

}
