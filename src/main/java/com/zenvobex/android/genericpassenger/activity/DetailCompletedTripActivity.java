/*
 * Shows one completed trip from a TripApiResponse passed under "tripObject". If that extra is
 * missing, the bound views keep their layout defaults. onCreate formats the date, shortens the
 * origin and destination lines, sets a fixed "price not calculated" cost, and reads the stored row
 * for the rating and status. A "PROGRAMMED" status swaps in a status icon and text and hides the
 * provider block. setOptions then reopens the data source to choose the option icons. The buttons
 * pass the trip to the provider screen, tagged "COMPLETED", or pass its id to trip creation. Back
 * opens the trip list.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDto;
import com.zenvobex.backend.Utils;
import com.zenvobex.backend.service.UserProtocol;

import me.android.tools.reflect.Inject;

@SuppressLint("CutPasteId")
public class DetailCompletedTripActivity extends UserFragmentActivity {
	
	public static boolean running = false;
	public static boolean showing = false;
	
	@Inject.Content
	public TextView address, addressTo, date,  rating, cost;
	
	/**
	 * These are looked up only when the stored status is "PROGRAMMED", so otherwise they stay
	 * null.
	 */
	TextView status ; 
	ImageView status_icon ;
	
	/**
	 * The data source is opened around each read and closed after it, in both onCreate and
	 * setOptions.
	 */
	private TripDataSource datasource = new TripDataSource(this);
	
	UserProtocol.TripApiResponse tripResponse = null ;
	UserProtocol.TaxiResponse taxi = null ;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_completed_trips);
		Inject.into(this);
		
		running = true;
		
		Intent intent = getIntent();
		
		tripResponse = (UserProtocol.TripApiResponse) intent.getSerializableExtra("tripObject");
		
		// Without a trip, nothing below runs, including setOptions and the title id.
		if (tripResponse != null){
			
			// Setting the creationDate
			String  format_date = returnStringValue(tripResponse.creationDate);
			// The date text is converted between the two patterns given, then cut to at most 19
			// characters.
			format_date = Utils.convertStringToStringWithFormat(format_date,"dd/MM/yyyy - HH:mm", "yyyy-MM-dd HH:mm:ss");
			
			if (format_date.length() > 19)
				format_date = format_date.substring(0, 19);
			
			date.setText(format_date);
	
			// Setting the address
			String add = returnStringValue (tripResponse.addressFrom.street);
			String num = returnStringValue (tripResponse.addressFrom.streetNumber);
			
			// Names longer than 28 characters are cut to 28 and followed by "..." and the number
			// with no space. Shorter names are joined to the number with a single space.
			if (add.length() > 28)
				add = add.substring(0, 28) + "..." + num;
			else 
				add = add + " " + num;
			
			address.setText(add);
			
			// Setting the trip destination
			String addTo = "";
			num = "";
			
			// When there is no destination, addTo and num stay empty, so a single space is shown.
			if (tripResponse.addressTo != null) {
				addTo = returnStringValue (tripResponse.addressTo.street);
				num = returnStringValue(tripResponse.addressTo.streetNumber);
			}
				
			if (addTo.length() > 28)
				addTo = addTo.substring(0, 28) + "..." + num;
			else
				addTo = addTo + " " + num;

			addressTo.setText(addTo);
			
			
			// Showing the push notification message, if any
			String msg = (String) intent.getSerializableExtra("PUSH_NOTIFICATION_MESSAGE");
			if(msg != null && !msg.equals(""))
				showInfo(msg);
			
			// Setting the cost
			cost.setText(getString(R.string.detail_trip_price_not_calculated));
			
			datasource.open();
			// The rating and status checks below read this row directly, so a row must exist for
			// tripResponse.id.
			UserProtocol.TripResponse storedTrip = datasource.getTripById(tripResponse.id);
			
					
			// Setting the rating
			if (storedTrip.rating == null)
				rating.setText(getResources().getString(R.string.detail_calification_none));
			else if (storedTrip.rating.contains("GOOD"))
				rating.setText(getResources().getString(R.string.detail_calification_good));
			else if (storedTrip.rating.contains("BAD"))
				rating.setText(getResources().getString(R.string.detail_calification_bad));
			
					
			// Setting the state of the trip
			if (storedTrip.status.equals("PROGRAMMED")) {
				status_icon = (ImageView) findViewById(R.id.status);	
				status = (TextView) findViewById(R.id.status_text);
				status_icon.setImageResource(R.drawable.programmed);
				status.setText(getString(R.string.detail_trip_status_programmed));
				RelativeLayout provider_data = (RelativeLayout) findViewById(R.id.provider_data);
				provider_data.setVisibility(View.INVISIBLE);
	
				
			}
			
			// The source is closed here, and setOptions then opens it again for its own query.
			datasource.close();
			
			setOptions(); // set options (icon options)
			
			mActivityTitleId=R.string.sherlock__profile_menu_create_trip;
		}
	}
	
	/**
	 * When messaging is on, only img1 gets the messaging image and is shown, and the other icons
	 * keep their layout visibility. Otherwise each flag sets its icon to VISIBLE or GONE.
	 */
	private void setOptions()
	{	
		ImageView msg_img, aa_img, pet_img, special_assistant_img, smoker_img, luggage_img, airport_img, invoice_img, vip_img;
		
		msg_img = (ImageView)findViewById(R.id.img1);
		pet_img = (ImageView)findViewById(R.id.img1);
		aa_img = (ImageView)findViewById(R.id.img2);
		luggage_img = (ImageView)findViewById(R.id.img3);
		special_assistant_img = (ImageView)findViewById(R.id.img4);
		smoker_img = (ImageView)findViewById(R.id.img5);
		airport_img = (ImageView)findViewById(R.id.img6);
		invoice_img = (ImageView)findViewById(R.id.img7);
		vip_img = (ImageView)findViewById(R.id.img8);
		
		
		boolean msg, ac, pet, specAss, smoker, lug, airport, invoice, vip;
		
		datasource.open();
		TripDto trip = datasource.getTripDtoById(tripResponse.id);
		datasource.close();
		
		ac = trip.getOptionsAirConditioning();
		lug = trip.getOptionsLuggage();
		pet = trip.getOptionsPet();
		smoker = trip.getOptionsSmoker();
		specAss = trip.getOptionsSpecialAssistant();
		airport = trip.getOptionsAirport();
		invoice = trip.getOptionsInvoice();
		vip = trip.getOptionsVIP();
		
		msg = trip.getOptionsMessaging();
		if (msg) {
		
			msg_img.setImageResource(R.drawable.messaging);
			msg_img.setVisibility(View.VISIBLE);
		}
		else {
		
			if (ac) aa_img.setVisibility(View.VISIBLE) ;
			else aa_img.setVisibility(View.GONE);
			if (lug) luggage_img.setVisibility(View.VISIBLE) ;
			else luggage_img.setVisibility(View.GONE) ;
			if (pet) pet_img.setVisibility(View.VISIBLE) ;
			else pet_img.setVisibility(View.GONE) ;
			if (smoker) smoker_img.setVisibility(View.VISIBLE) ;
			else smoker_img.setVisibility(View.GONE) ;
			if (specAss) special_assistant_img.setVisibility(View.VISIBLE) ;
			else special_assistant_img.setVisibility(View.GONE) ;
			if (airport) airport_img.setVisibility(View.VISIBLE) ;
			else airport_img.setVisibility(View.GONE) ;
			if (invoice) invoice_img.setVisibility(View.VISIBLE) ;
			else invoice_img.setVisibility(View.GONE) ;
			if (vip) vip_img.setVisibility(View.VISIBLE) ;
			else vip_img.setVisibility(View.GONE) ;
		}
	}

	/**
	 * This screen is finished after the provider screen starts, so back from there does not return
	 * here.
	 */
	public void serviceProviderInfo(View v) {
		
		Intent info = new Intent(this, ServiceProviderActivity.class);
		info.putExtra("tripObject", tripResponse);
		info.putExtra("type", "COMPLETED");
		startActivity(info);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void cancel(UserProtocol.TripResponse obj_itemDetails) {
	}

	/**
	 * With no trip loaded, this does nothing at all, and no spinner is shown.
	 */
	public void orderAgain(View v) {
		
		if (tripResponse != null){
			
			showSpinner(getString(R.string.create_trip_show_spinner));
	        
	        try {
		        Intent intent = new Intent(this ,  CreateTripActivity.class);
				Bundle b = new Bundle(); 
				// A non-numeric tripResponse.id throws NumberFormatException. That is reported two ways,
				// the screen stays open, and the spinner is hidden in finally.
				b.putLong("opId", Long.valueOf(tripResponse.id));
				intent.putExtras(b);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish(); 
		        
			} catch (NumberFormatException e){
				BugSenseHandler.sendException(e);
				sendBug(e);
			}
			finally {
				hideSpinner();
			}
		}
	}

	/**
	 * Back always starts the trip list after the default handling, then closes this screen.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		startActivity( new Intent( this, ListTripsActivity.class ) );
		finish();
	}

	
}
