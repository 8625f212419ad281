/*
 * Base of every passenger screen. It holds the asynchronous PassengerService proxy (dS), the
 * screen's controller, the trip id and the push registration, and gives the screens the shared
 * routines: the start-up routing from the splash, the socket connection, error and payment
 * messages, the fare confirmation, the network banner and a few device look-ups. Views annotated
 * with Inject are bound every time a layout is set.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.Settings;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.payment.CurrencyLocalizer;
import com.zenvobex.backend.activity.DTFragmentActivity;
import com.zenvobex.backend.model.passenger.Credentials;
import com.zenvobex.backend.model.passenger.UserSignupInfo;
import com.zenvobex.backend.service.PassengerService;
import com.zenvobex.backend.service.PassengerServiceImpl;
import com.zenvobex.backend.service.QueryString;
import com.zenvobex.backend.service.UserProtocol;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elvavo.Exceptions;
import com.oblania.common.application.CommonSettings;
import com.oblania.common.users.Session;

import de.tavendo.autobahn.WebSocketException;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONObject;

public abstract class UserFragmentActivity extends DTFragmentActivity {

	private static final String TAG = "UserFragmentActivity";

	/**
	 * Store and key where PassengerServiceImpl.saveSession keeps the push registration id.
	 */
	private static final String REGISTRATION_PREFS = PassengerServiceImpl.class.getName();
	private static final String REGISTRATION_KEY = "registrationKey";

	/**
	 * Sign-up validation code (UserSignupInfo.ERR_*) to the message shown for it; every code has
	 * an entry, so getString(ERR_MESSAGES.get(code)) never unboxes null.
	 */
	protected static final Map<Integer, Integer> ERR_MESSAGES;
	static {
		Map<Integer, Integer> messages = new HashMap<Integer, Integer>();
		messages.put(UserSignupInfo.ERR_FIRST_NAME_EMPTY, R.string.form_error_empty_name);
		messages.put(UserSignupInfo.ERR_LAST_NAME_EMPTY, R.string.form_error_empty_last_name);
		messages.put(UserSignupInfo.ERR_EMAIL_FORMAT, R.string.form_error_invalid_email);
		messages.put(UserSignupInfo.ERR_DNI, R.string.create_account_form_error);
		messages.put(UserSignupInfo.ERR_LICENSE_PLATE, R.string.create_account_form_error);
		messages.put(UserSignupInfo.ERR_PASSWORD, R.string.error_password_size);
		messages.put(UserSignupInfo.ERR_PASSWORD_MISMATCH, R.string.create_account_form_error);
		messages.put(UserSignupInfo.ERR_NOT_AGREED, R.string.create_account_form_error);
		ERR_MESSAGES = Collections.unmodifiableMap(messages);
	}

	/**
	 * The passenger service; a call whose last argument is an Async.Observer runs in the
	 * background and answers on the UI thread, any other call runs inline.
	 */
	protected PassengerService dS;
	protected PassengerActivityController mController;
	protected Long mOpId;
	protected GoogleCloudMessaging gcm;
	protected String regid;

	private boolean mInForeground = false;
	private TextView mDropdownAlert;

	/**
	 * Reports every connectivity change to onNetworkStatusChange while the screen is in front.
	 */
	private final BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			onNetworkStatusChange(isNetworkConnected());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dS = getAsync().proxy(PassengerService.class, PassengerServiceImpl.getInstance(this));
	}

	/**
	 * Binds the annotated views of the new layout at once, so a screen may use them right after
	 * setting it.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		Inject.into(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mInForeground = true;
		// A sticky connectivity broadcast is delivered to the receiver at once; without one the
		// current state is reported here, so the screen always starts from the real state.
		Intent sticky = registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		if (sticky == null) {
			onNetworkStatusChange(isNetworkConnected());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mInForeground = false;
		try {
			unregisterReceiver(mNetworkReceiver);
		} catch (IllegalArgumentException e) {
			// not registered
		}
	}

	public boolean inForeground() {
		return mInForeground;
	}

	public PassengerActivityController getController() {
		return mController;
	}

	/*----------------------------------------------[ Start-up routing ]-----------------------------------------------*/

	/**
	 * Sends a user without stored credentials to LoginActivity. Otherwise logs in again silently
	 * and opens MainActivity. A refusal from the server (ResponseStatusException) sends the user
	 * to LoginActivity; any other failure (no network, no answer) still opens MainActivity with the
	 * stored session. The splash is finished either way.
	 */
	public void restoreSession(Credentials credentials, final SplashActivity splash) {
		if (credentials == null) {
			splash.startActivity(new Intent(splash, LoginActivity.class));
			splash.finish();
			return;
		}
		dS.login(credentials, new Async.Observer<UserProtocol.SessionIDResponse>() {

			@Override
			public void onResult(UserProtocol.SessionIDResponse result) {
				openMainFromSplash(splash);
			}

			@Override
			public void onError(Throwable error) {
				Log.w(TAG, "Silent login failed", error);
				if (error instanceof Exceptions.ResponseStatusException) {
					splash.startActivity(new Intent(splash, LoginActivity.class));
					splash.finish();
				} else {
					openMainFromSplash(splash);
				}
			}
		});
	}

	/**
	 * Passes on what the alarm (programmedTrip) and the notifications (pendingAction,
	 * pendingActionParameters) put on the splash; for a pending action the trip id is taken from
	 * the "opid" of its parameters and sent as the String extra "opId".
	 */
	private void openMainFromSplash(SplashActivity splash) {
		Intent intent = new Intent(splash, MainActivity.class);
		Bundle extras = splash.getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("programmedTrip")) {
				intent.putExtra("programmedTrip", extras.getBoolean("programmedTrip"));
			}
			String pendingAction = extras.getString("pendingAction");
			String pendingActionParameters = extras.getString("pendingActionParameters");
			if (pendingAction != null) {
				intent.putExtra("pendingAction", pendingAction);
				intent.putExtra("pendingActionParameters", pendingActionParameters);
				try {
					intent.putExtra("opId", String.valueOf(new JSONObject(pendingActionParameters).getLong("opid")));
				} catch (Exception e) {
					BugSenseHandler.sendException(e);
				}
			}
		}
		splash.startActivity(intent);
		splash.finish();
	}

	/**
	 * Opens the main map, unless it is the screen already shown.
	 */
	public void startMainActivity() {
		if (this instanceof MainActivity) {
			return;
		}
		startActivity(new Intent(this, MainActivity.class));
	}

	/*----------------------------------------------[ Socket ]---------------------------------------------------------*/

	/**
	 * Connects the shared socket as CreateTripActivityController.connectToWebsocket does; it does
	 * nothing while connected or while nobody is logged in.
	 */
	public void connectSocket() {
		if (PassengerMessageHandler.mConnection.isConnected()) {
			return;
		}
		Credentials credentials = dS.credentials();
		Session session = dS.session();
		if (credentials == null || session == null) {
			return;
		}
		QueryString qs = new QueryString("id", credentials.id);
		qs.add("rtaxi", credentials.rtaxiId);
		qs.add("token", session.token);
		qs.add("email", credentials.email);
		try {
			PassengerMessageHandler.mConnection.connect(CommonSettings.API.HOST_SOCKET + "/passenger?" + qs, PassengerMessageHandler.instance());
		} catch (WebSocketException e) {
			BugSenseHandler.sendException(e);
			Log.d(TAG, e.toString());
		}
	}

	/*----------------------------------------------[ Messages ]-------------------------------------------------------*/

	/**
	 * A server status becomes a readable message; any other error shows its own message.
	 */
	public void showError(Throwable error) {
		Log.e(TAG, "Service error", error);
		String message;
		if (error instanceof Exceptions.ResponseStatusException) {
			message = statusMessage(((Exceptions.ResponseStatusException) error).status);
		} else if (error.getMessage() != null && error.getMessage().length() > 0) {
			message = error.getMessage();
		} else {
			message = error.toString();
		}
		showInfo(message);
	}

	private String statusMessage(int status) {
		switch (status) {
		case 1:
			return getString(R.string.error_session_expired);
		case 5:
			return getString(R.string.error_no_connection_message);
		case 109:
			return getString(R.string.form_error_invalid_email_exist);
		default:
			return getString(R.string.error_server_status, status);
		}
	}

	/**
	 * Logs an error that the caller has already sent to BugSense.
	 */
	public void sendBug(Exception e) {
		Log.e(TAG, "Reported error", e);
	}

	public String returnStringValue(String value) {
		return value == null ? "" : value;
	}

	/*----------------------------------------------[ Dropdown alert and network ]-------------------------------------*/

	/**
	 * Shows a non-modal banner at the top of the screen, over the content.
	 */
	public void showDropdownAlert(String message) {
		if (mDropdownAlert == null) {
			mDropdownAlert = new TextView(this);
			mDropdownAlert.setBackgroundColor(Color.argb(230, 200, 40, 40));
			mDropdownAlert.setTextColor(Color.WHITE);
			mDropdownAlert.setGravity(Gravity.CENTER);
			int padding = (int) (8 * getResources().getDisplayMetrics().density);
			mDropdownAlert.setPadding(padding, padding, padding, padding);
		}
		// A later setContentView removes the banner from the content, so it is added again.
		if (mDropdownAlert.getParent() == null) {
			addContentView(mDropdownAlert, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		}
		mDropdownAlert.setText(message);
		mDropdownAlert.setVisibility(View.VISIBLE);
		mDropdownAlert.bringToFront();
	}

	public void hideDropdownAlert() {
		if (mDropdownAlert != null) {
			mDropdownAlert.setVisibility(View.GONE);
		}
	}

	/**
	 * Called while the screen is in front, on every connectivity change; shows the no-connection
	 * banner while offline.
	 */
	public void onNetworkStatusChange(boolean isConnected) {
		if (isConnected) {
			hideDropdownAlert();
		} else {
			showDropdownAlert(getString(R.string.error_no_connection));
		}
	}

	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/*----------------------------------------------[ Device look-ups ]------------------------------------------------*/

	/**
	 * The first account on the device whose name is an email address, or "".
	 */
	public String getOwnerEmail() {
		try {
			for (Account account : AccountManager.get(this).getAccounts()) {
				if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
					return account.name;
				}
			}
		} catch (SecurityException e) {
			Log.w(TAG, "Accounts not readable", e);
		}
		return "";
	}

	/**
	 * Dialing code for the SIM country, or for the configured country when the SIM has none, read
	 * from the CountryCodes entries ("area,SHORT,Name"); null when no entry matches.
	 */
	public Integer GetCountryZipCode() {
		String countryId = null;
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			countryId = tm.getSimCountryIso();
		} catch (Exception e) {
			Log.w(TAG, "SIM country not readable", e);
		}
		if (countryId == null || countryId.length() == 0) {
			countryId = Settings.COMPANY.getCountry(this);
		}
		for (String entry : getResources().getStringArray(R.array.CountryCodes)) {
			String[] fields = entry.split(",");
			if (fields.length > 1 && fields[1].trim().equalsIgnoreCase(countryId.trim())) {
				try {
					return Integer.valueOf(fields[0].trim());
				} catch (NumberFormatException e) {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * The company phone that the login stored.
	 */
	public String getAppPhone() {
		SharedPreferences prefs = getSharedPreferences(CommonSettings.NAME, Context.MODE_PRIVATE);
		return prefs.getString("app_phone", "");
	}

	public boolean checkPlayServices() {
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (result != ConnectionResult.SUCCESS) {
			Log.i(TAG, "Google Play Services not available: " + result);
			return false;
		}
		return true;
	}

	/**
	 * The push registration id that dS.setRegistration saved, or "" when there is none; key only
	 * names the caller in the log.
	 */
	public String getRegistrationId(Context context, String key) {
		SharedPreferences prefs = context.getSharedPreferences(REGISTRATION_PREFS, Context.MODE_PRIVATE);
		String registrationId = prefs.getString(REGISTRATION_KEY, "");
		if (registrationId.length() == 0) {
			Log.i(TAG, key + ": no registration id stored");
		}
		return registrationId;
	}

	/*----------------------------------------------[ Fare and payments ]----------------------------------------------*/

	/**
	 * Asks the passenger to accept the fare the driver set and sends the answer (1 accepted, 0
	 * refused) to the server.
	 */
	public void showAmountConfirmationAlert(double amount, final int opid) {
		String formattedAmount = NumberFormat.getCurrencyInstance(
				CurrencyLocalizer.getLocale(getString(R.string.currency))).format(amount);
		showChoice(getString(R.string.fare_confirmation_title), getString(R.string.fare_confirmation_message, formattedAmount),
				getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dS.confirmAmount(opid, which == 1 ? 1 : 0, new Async.Observer<Void>() {

							@Override
							public void onResult(Void result) {
							}

							@Override
							public void onError(Throwable error) {
								showError(error);
							}
						});
					}
				});
	}

	public void onConfirmPaymentStarted(int opid) {
		showInfo(getString(R.string.processing_payment));
	}

	/**
	 * Opens the card form for the amount; CreateTripActivity also passes its trip on.
	 */
	protected void goToCreditCardPayments(double amount, int opid) {
		Intent intent = new Intent(this, ProcessCreditCardActivity.class);
		intent.putExtra("amount", amount);
		intent.putExtra("opid", opid);
		startActivity(intent);
	}

	protected void restartPayment(double totalCost, int id) {
		retrieveCardData(totalCost, id);
	}

	/**
	 * Pays with the card stored at the gateway, after asking for its CVC; with no stored card, or
	 * when the look-up fails, opens the card form instead.
	 */
	protected void retrieveCardData(final double amount, final int opid) {
		Credentials credentials = dS.credentials();
		showSpinner(getString(R.string.loading));
		dS.retrieveRecurringDetails(getString(R.string.adyen_merchant), credentials.email, credentials.id,
				new Async.Observer<UserProtocol.RecurringPaymentsResponse>() {

					@Override
					public void onResult(UserProtocol.RecurringPaymentsResponse card) {
						hideSpinner();
						if (card != null && card.recurringReference != null && card.recurringReference.length() > 0) {
							askForCvc(amount, opid, card);
						} else {
							goToCreditCardPayments(amount, opid);
						}
					}

					@Override
					public void onError(Throwable error) {
						hideSpinner();
						Log.w(TAG, "Stored card look-up failed", error);
						goToCreditCardPayments(amount, opid);
					}
				});
	}

	private void askForCvc(final double amount, final int opid, final UserProtocol.RecurringPaymentsResponse card) {
		final EditText cvc = new EditText(this);
		cvc.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		cvc.setHint(getString(R.string.stored_card_cvc_hint));
		String number = card.cardNumber == null ? "" : card.cardNumber;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 1) {
					if (mController == null) {
						mController = new PassengerActivityController(UserFragmentActivity.this, dS);
					}
					mController.processRecurringPayment(amount, opid, card.recurringReference, cvc.getText().toString());
				} else {
					goToCreditCardPayments(amount, opid);
				}
			}
		};
		AlertDialog.Builder ad = buildAlert(null, getString(R.string.stored_card_message, number), listener);
		ad.setView(cvc);
		ad.setPositiveButton(getString(R.string.yes), new AlertListener(listener, 1));
		ad.setNegativeButton(getString(R.string.no), new AlertListener(listener, 0));
		showAlert(ad.create());
	}

	public void onPaymentAuthorised(int opid, String paymentReference) {
		if (mController != null) {
			mController.onEndPayment(opid, paymentReference);
		}
	}

	public void onPaymentRefused(String refusalReason, int opid, double amount, String recurringReference) {
		String message = getString(R.string.payment_refused);
		if (refusalReason != null && refusalReason.length() > 0) {
			message += "\n" + refusalReason;
		}
		showInfo(message);
	}

	public void onPaymentError() {
		showInfo(getString(R.string.payment_error));
	}
}
