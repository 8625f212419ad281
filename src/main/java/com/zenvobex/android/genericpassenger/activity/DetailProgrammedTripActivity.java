/*
 * Shows a programmed trip that is loaded from the local programmed-trip store by the numeric "id"
 * extra. The screen shows its reformatted date, the origin, and the destination, or "---" when
 * there is none. The cancel button asks for confirmation. On the confirming choice it sends an
 * asynchronous cancel request with a result observer. Only when that request succeeds is the local
 * row deleted and the programmed-trip list opened. On error, the spinner is hidden, the error is
 * shown, and the trip stays.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.sqlite.trip.ProgrammedTripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDto;
import com.zenvobex.backend.Utils;
import com.zenvobex.backend.service.UserProtocol;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

public class DetailProgrammedTripActivity extends UserFragmentActivity {

	@Inject.Content
	public Button cancel;

	@Inject.Content
	public TextView addressFrom, addressTo, date;

	/**
	 * This is the key of the stored trip. It comes from the "id" extra and is reused by the cancel
	 * request and the local delete.
	 */
	private Long id;

	/**
	 * The store is opened and closed around each use, in onCreate and again in the success
	 * callback.
	 */
	private ProgrammedTripDataSource programmedTrips = new ProgrammedTripDataSource( this );

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_programmed_trip);
		Inject.into(this);
		
		Intent intent = getIntent();

		// getExtras() must not be null here. If the "id" key is absent, getLong returns 0.
		id = intent.getExtras().getLong("id");

		programmedTrips.open();
		// The store looks trips up by a String, so the long id is converted first.
		TripDto trip = programmedTrips.getTripDtoById(String.valueOf(id));

		String programmedDate = trip.getCreationDate();
		
		// The stored date is converted between the two patterns given before it is shown.
		programmedDate = Utils.convertStringToStringWithFormat(programmedDate, "dd/MM/yyyy - HH:mm", "yyyy-MM-dd HH:mm:ss");
	
		date.setText(programmedDate);

		addressFrom.setText(trip.getPlaceFrom() + " " + trip.getPlaceFromStreetNumber());

		// An empty destination shows "---" instead of a lone space and street number.
		if (trip.getPlaceTo().length() != 0)
		{	
			addressTo.setText(trip.getPlaceTo() + " " + trip.getPlaceToStreetNumber());
		}
		else
			addressTo.setText("---");
		
		programmedTrips.close();
		
		mActivityTitleId=R.string.sherlock__profile_menu_create_trip;
	}
	
	@Inject.Listener
	public void cancel_OnClick(View elem) {

		showChoice(getString(R.string.operation_list_cancel_popup_tittle), 
				getString(R.string.operation_list_cancel_popup_message), 
				getString(R.string.operation_list_cancel_popup_success), 
				getString(R.string.operation_list_cancel_popup_cancel), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the choice that arrives as 1 starts the cancel. Any other value
						// does nothing here.
						if (which == 1){

							try{
								showSpinner( getString( R.string.spinner_message) );
								// The server cancel runs asynchronously. Only on success is the local
								// row deleted and the list opened; a failure is shown and the trip
								// stays.
								dS.cancelProgrammedTrip( id, new Async.Observer<UserProtocol.IdResponse>() {

									@Override
									public void onResult(UserProtocol.IdResponse result) {
										// The store was closed at the end of onCreate, so it is
										// opened again just for the delete.
										programmedTrips.open();
										programmedTrips.deleteTrip( id.toString() );
										programmedTrips.close();

										hideSpinner();

										// The list screen is started and this one finished, so
										// back does not return to the deleted trip.
										Intent intent = new Intent( DetailProgrammedTripActivity.this, ListProgrammedTripsActivity.class );
										startActivity( intent );
										finish();
									}

									@Override
									public void onError(Throwable error) {
										hideSpinner();
										showError(error);
									}
								});
							} catch (NumberFormatException e){
								BugSenseHandler.sendException(e);
								sendBug(e);
							}
						}
					}
				}) ;
	}

}
