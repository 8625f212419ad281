/*
 * Base activity that gives subclasses several UI helpers: an action bar with an up button titled
 * from the activity's manifest label, one tracked progress spinner, one tracked alert dialog, a
 * list popup dialog, status-bar notifications, toasts, a fade helper and an executor that runs
 * work on the UI thread. The spinner and the alert are each held in a single field, so showing a
 * new one first dismisses the current one. isShowingSpinner and isShowingAlert only test those
 * fields for null. Alert buttons are wrapped in AlertListener, which reports a fixed 1 or 0 to the
 * caller's listener and then clears mAlert, unless the listener has replaced the alert meanwhile.
 */
package com.oblania.common.activity;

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
import com.oblania.common.R;

import java.util.List;
import java.util.concurrent.Executor;

import me.android.tools.reflect.Async;

public abstract class DTFragmentActivity extends ActionBarActivity {

	private AlertDialog mAlert;
	private ProgressDialog mSpinner;
	
	protected int mActivityTitleId;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar ab = getSupportActionBar();
		if (ab != null) setupActionbar(ab);
		return super.onCreateOptionsMenu(menu);
	}

	private void setupActionbar(ActionBar ab) {
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayShowTitleEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		try {
			// labelRes is the label resource declared for this activity in the manifest; if the
			// lookup throws, the app name is used instead.
			ab.setTitle(getPackageManager().getActivityInfo(getComponentName(), 0).labelRes);
		} catch (Exception e) {
			ab.setTitle(R.string.app_name);
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up/home button behaves like the back key and consumes the event.
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
		
	protected void showSpinner() {
		showSpinner(null,getString(R.string.spinner_message));
	}
	protected void showSpinner(String message) {
		showSpinner(null,message);
	}
	protected void showSpinner(String title, String message) {
		// Only one spinner is kept: an existing one is dismissed before the new indeterminate
		// dialog replaces the reference, so the old dialog isn't left on screen with nothing
		// pointing to it.
		if (isShowingSpinner()) hideSpinner();
		mSpinner = ProgressDialog.show(this, title, message, true);
	}
	protected void hideSpinner() {
		if (isShowingSpinner()) 
			try {
				mSpinner.dismiss();
				mSpinner = null;
			} catch (Exception e) {}
	}
	
	protected void showInfo(String message) {
		showInfo(null,message);
	}
	protected void showInfo(String title, String message) {
		showInfo(title,message,null);
	}
	protected void showInfo(String title, String message, final DialogInterface.OnClickListener listener) {
		// The single "Ok" button reports which=1 to the listener, the same code showChoice uses
		// for its positive button.
		showAlert(buildAlert(title, message, listener).setPositiveButton("Ok",new AlertListener(listener,1)).create());
	}
	
	protected void showChoice(String message, String positiveButton, String negativeButton, final DialogInterface.OnClickListener listener) {
		showChoice(null,message,positiveButton,negativeButton,listener);
	}
	protected void showChoice(String title, String message, String positiveButton, String negativeButton, final DialogInterface.OnClickListener listener) {
		// The positive button reports 1 and the negative reports 0 to the listener, in place of
		// the platform's BUTTON_POSITIVE/BUTTON_NEGATIVE values, because AlertListener passes its
		// own code.
		showAlert(buildAlert(title, message, listener).setPositiveButton(positiveButton,new AlertListener(listener,1)).setNegativeButton(negativeButton, new AlertListener(listener,0)).create());
	}
	
	protected void showAlert(AlertDialog alertDialog) {
		try {
			// No dialog is shown while the activity is finishing; a failure while showing is
			// reported to BugSense instead of propagating.
			if (!isFinishing()) {
				hideAlert();
				mAlert = alertDialog;
				mAlert.show();
			}
		} catch (Exception e) {
			BugSenseHandler.sendExceptionMessage("ShowAlert",
					"Show Alert failed", e);
		}
	}
	
	protected AlertDialog.Builder buildAlert(String title, String message, final DialogInterface.OnClickListener listener) {
		// Alerts are non-cancelable, so back or an outside touch won't close them; only a button,
		// through AlertListener, clears mAlert.
		return new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false);
	}
	protected void hideAlert() {
		if (isShowingAlert()) {
			mAlert.dismiss();
			mAlert = null;
		}
	}
	protected boolean isShowingSpinner() { return mSpinner != null; }
	protected boolean isShowingAlert() { return mAlert != null; }
	
	
	/**
	 * Wraps a caller's listener for one button together with the code to report for it; the
	 * listener may be null.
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
			// The current alert is captured before the callback so that, if the callback shows a
			// new alert and replaces mAlert, the new one is not dismissed; only the clicked alert
			// is cleared.
			AlertDialog clicked = mAlert;
			if (wrapped != null) wrapped.onClick(dialog, this.which);
			if (mAlert == clicked) hideAlert();
		}
	}
	
	/**
	 * Dialog listing options as plain text rows; subclasses receive the tapped item through
	 * onSelected, and the dialog stays open after a selection unless onSelected dismisses it.
	 */
	public abstract static class PopupDialog extends Dialog {
		/**
		 * Field initializers run after super(parent), so getContext() is already available here.
		 */
		private final ListView list = new ListView(getContext());

		public PopupDialog(Activity parent, List<Object> options) {
			super(parent);
			setContentItems(options);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					onSelected(adapterView.getItemAtPosition(position));
				}
			});
			FrameLayout frame = new FrameLayout(getContext());
			frame.addView(list);
			setContentView(frame);
		}
		public void setContentItems(List<Object> options) {
			// Rows show each object's toString(); calling this again replaces the whole list, and
			// options must not be null.
			list.setAdapter(new ArrayAdapter<Object>(getContext(), android.R.layout.simple_list_item_1, options.toArray()));
		}

		public abstract void onSelected(Object o);
	}
	
	NotificationManager mNotificationManager;
	/**
	 * Posts a notification with the app's small launcher icon, default sound and vibration that
	 * starts notifIntent when tapped; reusing a notificationId replaces the earlier notification.
	 */
	protected void createNotification(int notificationId, String title,
			String message, final Intent notifIntent) {
		final int icon = R.drawable.launcher_small;
		final long when = System.currentTimeMillis();
		final Context context = getApplicationContext();
		final Notification notification = new Notification(icon, title, when);

		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		// With request code 0 and FLAG_UPDATE_CURRENT, a later call whose intent matches an
		// earlier one (same action, data and component) updates that PendingIntent's extras
		// instead of creating a separate one.
		final PendingIntent pi = PendingIntent.getActivity(this, 0,
				notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, title, message, pi);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(notificationId, notification);
	}
	
	//***********************************************
	//***** ASYNC UTILITIES
	//***********************************************
	
	public Async getAsync(){
		// Each call builds a new Async bound to the UI-thread executor below.
		return new Async(getSyncdExecutor());
	}
	
	/**
	 * runOnUiThread runs the task at once when called on the UI thread and otherwise posts it, so
	 * this executor never runs work in the background.
	 */
	private Executor dumbExecutor = new Executor() {
		@Override public void execute(Runnable r) {
			runOnUiThread(r);
		}
	};
	
	public Executor getSyncdExecutor(){
		return dumbExecutor;
	}
	
	public void hideLinearLayout(boolean should_hide,LinearLayout markerBackgroundSegment){
		int visible;
		int[] alphas;
		// Hiding fades alpha from 1 to 0 and showing fades it from 0 to 1, each over 500 ms.
		if(should_hide){
			visible = View.INVISIBLE;
			alphas = new int[]{1,0};
		}else{
			visible = View.VISIBLE;
			alphas = new int[]{0,1};
		}
		
		Animation animation = new AlphaAnimation(alphas[0], alphas[1]);
		animation.setDuration(500);

		markerBackgroundSegment.startAnimation(animation);
		// Visibility changes right after the animation starts; a running animation is still drawn
		// while the view is INVISIBLE, so the fade-out stays visible.
		markerBackgroundSegment.setVisibility(visible);
	}
	
	/**
	 * The int overloads take a string resource id; the one-argument forms default to LENGTH_LONG.
	 */
	public void  showMessage(int message, int duration){
		Toast.makeText(getApplicationContext(), message, duration).show();
	}
	public void  showMessage(String message, int duration){
		Toast.makeText(getApplicationContext(), message, duration).show();
	}
	public void  showMessage(int message){
		showMessage(message, Toast.LENGTH_LONG);
	}
	public void  showMessage(String message){
		showMessage(message, Toast.LENGTH_LONG);
	}
	
}
