/*
 * Sends passenger trip requests through the PassengerService and, once the server returns an id,
 * records the trip locally and moves the user to the next screen. createTripOrder books an
 * immediate trip and opens WaitingForDriver with the returned opId. programTrip books a trip for a
 * later time, stores it with its execution time, sets a device alarm and opens the programmed
 * trips list. Both build the same request from the Trip and send "NONE" when no payment reference
 * is given. On success each clears the shared Trip state, hides the activity's spinner and
 * finishes the activity; on failure the error is shown and the caller's Runnable runs.
 */
package com.zenvobex.android.genericpassenger.trips;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zenvobex.android.genericpassenger.Settings;
import com.zenvobex.android.genericpassenger.activity.ListProgrammedTripsActivity;
import com.zenvobex.android.genericpassenger.activity.SplashActivity;
import com.zenvobex.android.genericpassenger.activity.UserFragmentActivity;
import com.zenvobex.android.genericpassenger.activity.WaitingForDriver;
import com.zenvobex.android.genericpassenger.sqlite.trip.ProgrammedTripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.backend.Utils;
import com.zenvobex.backend.model.passenger.AddressRequestInfo;
import com.zenvobex.backend.model.passenger.OptionsRequestInfo;
import com.zenvobex.backend.model.passenger.Trip;
import com.zenvobex.backend.service.PassengerService;
import com.zenvobex.backend.service.UserProtocol;
import com.oblania.common.application.TRApplication;

import java.util.Calendar;
import java.util.Date;

import me.android.tools.reflect.Async;

public class TripBooker {

	/**
	 * Carries out the network calls for both booking paths; it is supplied once, by the
	 * constructor.
	 */
	private PassengerService mUserService;

	public TripBooker(PassengerService service) {
		mUserService = service;
	}

	public void createTripOrder(final UserFragmentActivity activity,
			final Trip trip, String paymentReference,
			final Runnable onError) {
		final UserProtocol.TripCustomerRequest info = new UserProtocol.TripCustomerRequest();
		info.comments = trip.getComments();
		info.options = new OptionsRequestInfo(trip);
		info.addressFrom = new AddressRequestInfo(trip.getAddressFrom());
		info.addressTo = new AddressRequestInfo(trip.getAddressTo());
		info.amount = trip.getAmount();
		// A null payment reference is sent as the literal "NONE", so the service always receives a
		// non-null value.
		mUserService.createTrip(info,
				paymentReference == null ? "NONE" : paymentReference,
				new Async.Observer<UserProtocol.IdResponse>() {

					@Override
					public void onResult(UserProtocol.IdResponse result) {
						// The server's id response and the trip are stored locally before the
						// screen changes.
						TripDataSource datasource = new TripDataSource(
								TRApplication.getContext());
						datasource.open();
						datasource.createTrip(result, trip);
						datasource.close();

						Trip.clear();
						activity.hideSpinner();
						Intent intent = new Intent(activity,
								WaitingForDriver.class);
						intent.putExtra("opId", result.opId);
						activity.startActivity(intent);
						activity.finish();
					}

					@Override
					public void onError(Throwable ex) {
						// The error is shown; the spinner, the activity and
						// the Trip state are left to the caller's callback.
						activity.showError(ex);
						onError.run();
					}

				});
	}

	public void programTrip(final UserFragmentActivity activity, final Trip trip,
			String paymentReference, final Runnable onError) {
		final UserProtocol.TripCustomerRequest info = new UserProtocol.TripCustomerRequest();
		info.comments = trip.getComments();
		info.options = new OptionsRequestInfo(trip);
		info.addressFrom = new AddressRequestInfo(trip.getAddressFrom());
		info.addressTo = new AddressRequestInfo(trip.getAddressTo());
		info.amount = trip.getAmount();
		// The programmed date is converted once here, and the same string is sent to the server
		// and saved with the local record on success.
		info.executionTime = Utils.convertDateToString(trip.getProgrammedDate());

		mUserService.programmedTrip(info,
				paymentReference == null ? "NONE" : paymentReference,
				new Async.Observer<UserProtocol.IdResponse>() {

					@Override
					public void onResult(UserProtocol.IdResponse result) {
						ProgrammedTripDataSource datasource_programmed = new ProgrammedTripDataSource(
								TRApplication.getContext());
						datasource_programmed.open();
						datasource_programmed.createTrip(result, trip,
								info.executionTime);
						datasource_programmed.close();

						Trip.clear();
						activity.hideSpinner();
						// Sets the reminder for this trip before leaving the screen.
						setAlarmForProgrammedTrip(activity, trip);
						Intent in = new Intent(activity, ListProgrammedTripsActivity.class);
						activity.startActivity(in);
						activity.finish();
					}

					@Override
					public void onError(Throwable ex) {
						activity.showError(ex);
						onError.run();
					}

				});
	}

	/**
	 * Sets a wake-up alarm that opens SplashActivity with programmedTrip=true a configured number
	 * of minutes before the trip. For example, a trip at 10:30 with TIME_TO_PROG_TRIP of 15 gives
	 * an alarm at 10:15.
	 */
	private void setAlarmForProgrammedTrip(Context context, Trip trip) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(trip.getProgrammedDate());
		cal.add(Calendar.MINUTE, -Settings.CONFIG.TIME_TO_PROG_TRIP.intValue());
		Date d = cal.getTime();
		Intent intent = new Intent(context, SplashActivity.class);
		intent.putExtra("programmedTrip", true);
		// The fixed request code with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent from
		// this method, so only the most recently programmed trip keeps an alarm.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 12345,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
		// set the alarm for particular time
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP uses wall-clock time and wakes the device, and a time already in the past
		// fires at once.
		am.set(AlarmManager.RTC_WAKEUP, d.getTime(), pendingIntent);
	}

}
