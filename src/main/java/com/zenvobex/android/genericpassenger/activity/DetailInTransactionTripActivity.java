/*
 * Shows a trip that is still in progress, from the TripApiResponse passed under "tripObject". It
 * shows the creation date cut to 19 characters without reformatting, and the origin and
 * destination lines shortened the same way the other detail screens shorten them. There is no
 * rating, cost or option display. The order-again button sends the trip id to the trip creation
 * screen, and the provider button opens the provider screen without any trip data. Back opens the
 * trip list.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.backend.service.UserProtocol;

import me.android.tools.reflect.Inject;

public class DetailInTransactionTripActivity extends UserFragmentActivity {

	public static boolean running = false;
	public static boolean showing = false;

	@Inject.Content
	public TextView address, addressTo, date;
	
	@Inject.Content
	public Button orderAgain ;
	
	/**
	 * This is created and opened only inside orderAgain_OnClick, and it is closed in that method's
	 * finally block.
	 */
	private TripDataSource datasource ;
	
	UserProtocol.TripApiResponse tripResponse = null ;

	UserProtocol.TaxiResponse taxi = null ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_intransaction_trips);
		Inject.into(this);
		
		running = true;
		
		Intent intent = getIntent();
		tripResponse = (UserProtocol.TripApiResponse) intent.getSerializableExtra("tripObject");
		
		// Obtaining the date of creation
		String format_date = returnStringValue(tripResponse.creationDate);
		// The date is shown as received, only capped at 19 characters, unlike the other detail
		// screens, which reformat it first.
		if (format_date.length() > 19)
			format_date = format_date.substring(0, 19);
		
		date.setText(format_date);

		
		String add = returnStringValue(tripResponse.addressFrom.street);
		String num = returnStringValue(tripResponse.addressFrom.streetNumber);
		
		// A street over 28 characters keeps its first 28, followed by "..." and the number.
		// Otherwise a space is placed between street and number.
		if (add.length() > 28)
			add = add.substring(0, 28) + "..." + num;
		else
			add = add + " " + num;
		
		address.setText(add);
		
		String addTo = "";
		
		if (tripResponse.addressTo != null) {
			addTo = returnStringValue(tripResponse.addressTo.street);
			
			num = returnStringValue(tripResponse.addressTo.streetNumber);
		}
			
		if ( addTo.length() > 28 )
			addTo = addTo.substring( 0, 28 ) + "..." + num;
		else
			addTo = addTo + " " + num;

		addressTo.setText( addTo );
		
		String msg = ( String ) intent.getSerializableExtra( "PUSH_NOTIFICATION_MESSAGE" );
		if ( msg != null && !msg.equals( "" ) )
			showInfo( msg );
		
		mActivityTitleId=R.string.sherlock__profile_menu_create_trip;
	}
	
	/**
	 * No extras are put on this Intent, and this screen finishes once the provider screen starts.
	 */
	public void serviceProviderInfo(View v) {
		
		Intent info = new Intent(DetailInTransactionTripActivity.this, ServiceProviderActivity.class);
		startActivity( info );
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Passes the trip id as "opId" to trip creation with CLEAR_TOP, then finishes this screen. A
	 * non-numeric id is reported instead. Either way the finally block closes the source and hides
	 * the spinner.
	 */
	@Inject.Listener
	public void orderAgain_OnClick(View elem) {

		showSpinner(getString(R.string.create_trip_show_spinner));

		datasource = new TripDataSource(this);
		datasource.open();

		try {
			Intent intent = new Intent(this, CreateTripActivity.class);
			Bundle b = new Bundle();
			b.putLong("opId", Long.valueOf(tripResponse.id));
			intent.putExtras(b);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();

		} catch (NumberFormatException e) {
			BugSenseHandler.sendException(e);
			sendBug(e);
		} finally {
			datasource.close();
			hideSpinner();
		}
	}
	
	/**
	 * Back always leads to the trip list, which is started after the default handling.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		startActivity( new Intent( this, ListTripsActivity.class ) );
		finish();
	}
}
