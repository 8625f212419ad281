/*
 * Receives passenger WebSocket messages and passes each one to the screen registered through
 * setActivity, posting or clearing a system notification along the way. One shared instance and
 * one static connection are used; onOpen asks for the current operation. onTextMessage parses the
 * JSON, reads action and notification_id, and loads the title and message text from string
 * resources named by that id. It then matches the action by substring and calls WaitingForDriver,
 * InTransactionOperationActivity, the activity's own methods or its controller. Notifications
 * reopen the app through SplashActivity and carry the action and raw payload with them. Nothing is
 * passed on until setActivity has registered a screen.
 */
package com.zenvobex.android.genericpassenger.handler;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.oblania.common.application.TRApplication;
import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.activity.InTransactionOperationActivity;
import com.zenvobex.android.genericpassenger.activity.SplashActivity;
import com.zenvobex.android.genericpassenger.activity.UserFragmentActivity;
import com.zenvobex.android.genericpassenger.activity.WaitingForDriver;
import com.google.gson.JsonObject;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketConnectionHandler;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PassengerMessageHandler extends WebSocketConnectionHandler {

	private static final String TAG = "PassengerMessageHandler";

	/**
	 * An eager singleton returned by instance(); mConnection is static, so every user of this
	 * class shares one socket.
	 */
	private static PassengerMessageHandler _instance = new PassengerMessageHandler();
	public static final WebSocketConnection mConnection = new WebSocketConnection();

	/**
	 * Only the most recently registered screen gets messages; the instanceof checks choose which
	 * callbacks apply.
	 */
	private UserFragmentActivity _activity = null;
	/**
	 * This handler never reads the flag itself; it only changes through the accessors.
	 */
	private boolean isPaused = false;
	public static final String PUSH_NOTIFICATION_MESSAGE = "PUSH_NOTIFICATION_MESSAGE";
	public static final String PUSH_NOTIFICATION_TITTLE = "PUSH_NOTIFICATION_TITTLE";

	public boolean isPaused() {
		return isPaused;
	}

	public void setPaused(boolean isPaused) {
		this.isPaused = isPaused;
	}

	@Override
	public void onOpen() {
		Log.d(TAG, "Status: Connected to ");
		// The server's reply carries an action containing "getOperation" and ends up in the
		// controller's onGetOperation.
		JsonObject obj = new JsonObject();
		obj.addProperty("action", "getOperation");
		mConnection.sendTextMessage(obj.toString());
	}

	@Override
	public void onTextMessage(String payload) {
		JSONObject respObject;
		try {
			respObject = new JSONObject(payload);
			String action = respObject.getString("action");
			int notificationId = 0;
			try {
				// A missing key throws JSONException and a non-integer value throws
				// ClassCastException; either one is reported, and the id stays 0.
				notificationId = (Integer) respObject.get("notification_id");
			} catch (Exception e) {
				BugSenseHandler.sendException(e);
			}

			// A missing id falls back to 2000, so the resources looked up become
			// notification_title_2000 and notification_message_2000.
			if (notificationId == 0) {
				notificationId = 2000;
			}

			String message = "";
			String title = "";

			// Looking up a resource needs an activity, so with none registered the title and
			// message stay empty.
			if(getActivity() != null){
				title = getString("title", notificationId);
				message = getString("message", notificationId);
			}
			
			// Actions are matched with contains and the first branch that matches wins, so
			// "passenger/CancelTrip" lands in the CancelTrip branch below.
			if (action.contains("CreateTrip")) {
				if (_activity != null
						&& _activity instanceof WaitingForDriver) {
					showNotification(title, message,"createTrip",respObject);
					((WaitingForDriver) _activity).createTrip(respObject);
				}

			} else if (action.contains("CancelTrip")) {
				// Clears notification 0 through the application context, so this still happens
				// when no activity is registered.
				hideNotification();
				// The exact "passenger/CancelTrip" goes to the user-cancel callback; any other
				// cancel action goes to canceledTrip or cancelTripByCompany, depending on the
				// screen.
				if (action.equals("passenger/CancelTrip")) {
					if (_activity != null
							&& _activity instanceof WaitingForDriver) {
						((WaitingForDriver) _activity)
								.cancelTripByUser(respObject);
					}
				} else {
					if (_activity != null
							&& _activity instanceof InTransactionOperationActivity) {
						((InTransactionOperationActivity) _activity)
								.canceledTrip(respObject);
					} else if (_activity != null
							&& _activity instanceof WaitingForDriver) {
						((WaitingForDriver) _activity)
								.cancelTripByCompany(respObject);
					}
				}

			} else if (action.contains("AcceptTrip")) {
				if (_activity != null
						&& _activity instanceof WaitingForDriver) {
					// The title comes from notification_id, but the message is a fixed string
					// resource instead of the looked-up one.
					showNotification(title, _activity.getString(R.string.notification_message_2015),"inTransactionTrip",respObject);
					((WaitingForDriver) _activity).inTransactionTrip(respObject);
				}
			

			} else if (action.contains("InTransactionTrip")) {
				// On the in-trip screen this posts a notification; on the waiting screen it calls
				// inTransactionTripFailConnection with the payload.
				if (_activity != null
						&& _activity instanceof InTransactionOperationActivity) {
					showNotification(title, _activity.getString(R.string.notification_message_2017),"inTransactionTrip",respObject);
					((InTransactionOperationActivity) _activity)
							.inTransactionTrip();
				} else if (_activity != null
						&& _activity instanceof WaitingForDriver) {
					((WaitingForDriver) _activity)
							.inTransactionTripFailConnection(respObject);
				}

			} else if(action.contains("HoldingUser") || action.contains("RingUser")){
				if (_activity != null
						&& _activity instanceof InTransactionOperationActivity) {
					showNotification(title, _activity.getString(R.string.notification_message_2019),"holdingUser",respObject);
					((InTransactionOperationActivity) _activity).holdingUser();
				}
			
			} else if (action.contains("FinishTrip")) {
				if (_activity != null
						&& _activity instanceof InTransactionOperationActivity) {
					 	showNotification(title, _activity.getString(R.string.notification_message_2022),"finishTrip",respObject);
					((InTransactionOperationActivity) _activity).finishTrip();
				}

			} else if (action.contains("PullingTrips") || action.contains("PullInTransaction")) {
				// With no activity registered this throws a NullPointerException, which the
				// generic catch reports before dropping the message.
				_activity.getController().onTaxiPositionUpdated(respObject);

			} else if (action.contains("SetAmount") && !action.equals("passenger/SetAmount") ) {

				// The exact "passenger/SetAmount" was excluded above; a comma decimal is turned
				// into a dot, so "12,50" becomes 12.5 and is passed along with opid.
				if (respObject.has("amount")) {
					String amount = respObject.getString("amount").replace(",",
							".");
					_activity.showAmountConfirmationAlert(
							Double.parseDouble(amount),
							respObject.getInt("opid"));
				}

			} else if (action.contains("PaymentStarted")) {

				_activity.onConfirmPaymentStarted(respObject.getInt("opid"));

			} else if (action.contains("driver/sendSms")) {

				_activity.getController().showSms(respObject);

			} else if (action.contains("getOperation")) {

				_activity.getController().onGetOperation(respObject);

			}

		} catch (JSONException e) {
			// Any failure, whether a missing "action", a bad "opid" or an unknown resource, is
			// reported and the rest of the message is skipped.
			BugSenseHandler.sendException(e);
		}catch (Exception e) {
			BugSenseHandler.sendException(e);
		}

	}

	@Override
	public void onClose(int code, String reason) {
		Log.d(TAG, "Connection lost.");
	}

	public static PassengerMessageHandler instance() {
		return _instance;
	}

	public void setActivity(UserFragmentActivity activity) {
		_activity = activity;
	}

	public Activity getActivity() {
		return _activity;
	}

	/**
	 * Every call uses notification id 0 and request code 0 with FLAG_UPDATE_CURRENT, so a new
	 * notification replaces the old one and updates the extras of the same PendingIntent.
	 */
	private void showNotification(String title, String message, String action, JSONObject respObject ) throws JSONException{
		NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity());
		
		Intent notificationIntent = new Intent(getActivity(), SplashActivity.class);
		// MAIN with LAUNCHER makes the tap open the app through SplashActivity, and the
		// pendingAction extras tell it what to resume.
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notificationIntent.putExtra( "pendingAction", action);
		notificationIntent.putExtra( "pendingActionParameters", respObject.toString());
		
		PendingIntent contentIntent = PendingIntent.getActivity(getActivity(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Notification notification = builder.setSmallIcon(R.drawable.ic_stat_gcm).setContentTitle(title)
            	.setContentIntent(contentIntent).setContentText(message).build();
		
		// The notification disappears when tapped and uses the default lights, vibration and
		// sound.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.defaults |= Notification.DEFAULT_SOUND;
		
		notificationManager.notify(0, notification);
	}

	private void hideNotification(){
		NotificationManager notificationManager = (NotificationManager) TRApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(0);
	}
	
	private String getString(String identifier, int code){
		// For example, ("title", 2015) resolves notification_title_2015; if no such resource
		// exists, getIdentifier returns 0 and getString throws Resources.NotFoundException, which
		// onTextMessage catches.
		String resourceName = "notification_"+identifier+"_"+code;
		
		int resId = getActivity().getResources().getIdentifier(resourceName, "string", getActivity().getPackageName());
		
		Locale loc = Locale.getDefault();
		// String.format with no arguments still processes format escapes, so a "%%" in the
		// resource text comes out as "%".
		return String.format(loc, getActivity().getResources().getString(resId));
	}

}
