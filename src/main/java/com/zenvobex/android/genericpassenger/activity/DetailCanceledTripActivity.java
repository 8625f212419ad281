/*
 * Shows one canceled trip, built from a TripApiResponse that the launching Intent carries under
 * "tripObject". onCreate fills in the bound text views: a reformatted creation date, shortened
 * origin and destination lines, a fixed "price not calculated" cost, and a rating read from the
 * local trip database by the trip's id. It then calls setOptions, which opens the data source
 * again to pick the option icons. Two buttons pass the same trip on. serviceProviderInfo sends it
 * to the provider screen tagged "CANCELED", and orderAgain sends its id to the trip creation
 * screen. Back opens the trip list.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDto;
import com.zenvobex.backend.Utils;
import com.zenvobex.backend.model.passenger.Trip;
import com.zenvobex.backend.service.UserProtocol;

import me.android.tools.reflect.Inject;

@SuppressLint("CutPasteId")
public class DetailCanceledTripActivity extends UserFragmentActivity {

	/**
	 * This is public static so other classes can read it without an instance, and onCreate sets it
	 * to true.
	 */
	public static boolean running = false;
	public static boolean showing = false;
	
	/**
	 * These are null until Inject.into(this) runs in onCreate, so no method may touch them before
	 * that.
	 */
	@Inject.Content
	public TextView address, addressTo, date,  rating, cost;
	
	UserProtocol.TripApiResponse tripResponse = null;
	
	/**
	 * This is taken from Trip.getInstance(), and in this class only saveData writes to it.
	 */
	private Trip trip = Trip.getInstance();
	/**
	 * Each read is wrapped in open() and close(), so no connection stays open between the reads in
	 * onCreate and setOptions.
	 */
	private TripDataSource datasource = new TripDataSource(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_canceled_trips);
		// This runs after setContentView so that the layout's views exist when they are bound.
		Inject.into(this);
		
		running = true;
		
		Intent intent = getIntent();
		
		// The Intent must carry a TripApiResponse under "tripObject", because every step below
		// reads this field.
		tripResponse = (UserProtocol.TripApiResponse) intent
				.getSerializableExtra("tripObject");
		
		
		String format_date = returnStringValue(tripResponse.creationDate);
		// The text is converted between the two date patterns given, and the result is then
		// capped.
		format_date = Utils.convertStringToStringWithFormat(format_date,
				"dd/MM/yyyy - HH:mm", "yyyy-MM-dd HH:mm:ss");
		
		// Anything longer than 19 characters is cut down to its first 19 characters.
		if (format_date.length() > 19)
			format_date = format_date.substring(0, 19);
		
		date.setText(format_date);

		String add = returnStringValue(tripResponse.addressFrom.street);
		String num = returnStringValue(tripResponse.addressFrom.streetNumber);
		
		// A 30-character street becomes its first 28 characters, then "...", then the number with
		// no space between. A short street "Main St" with number "12" becomes "Main St 12".
		if (add.length() > 28)
			add = add.substring(0, 28) + "..." + num;
		else
			add = add + " " + num;

		address.setText(add);
		
		// With no destination, addTo and num stay empty, so the text is a single space.
		String addTo = "";
		num = "";
		if (tripResponse.addressTo != null){
			addTo = returnStringValue(tripResponse.addressTo.street);
			num = returnStringValue(tripResponse.addressTo.streetNumber);
		}
			
		if (addTo.length() > 28)
			addTo = addTo.substring(0, 28) + "..." + num;
		else
			addTo = addTo + " " + num;

		addressTo.setText(addTo);

		
		// A non-empty push message that came with the Intent is shown through showInfo.
		String msg = (String) intent.getSerializableExtra("PUSH_NOTIFICATION_MESSAGE");
		if(msg != null && !msg.equals(""))
			showInfo(msg);
		
		cost.setText(getString(R.string.detail_trip_price_not_calculated));
		
		datasource.open();
		
		// The server id is used to find the stored row. The rating checks below read this row
		// directly, so a row must exist for the id.
		UserProtocol.TripResponse storedTrip = datasource.getTripById(tripResponse.id);
		
		
		// Setting the rating
		if (storedTrip.rating == null)
			rating.setText(getResources().getString(R.string.detail_calification_none));
		else if (storedTrip.rating.contains("GOOD"))
			rating.setText(getResources().getString(R.string.detail_calification_good));
		else if (storedTrip.rating.contains("BAD"))
			rating.setText(getResources().getString(R.string.detail_calification_bad));

		datasource.close();
		
		setOptions(); // set options (icon options)
		
		mActivityTitleId=R.string.sherlock__profile_menu_create_trip;
	}

	/**
	 * When messaging is on, only img1 is changed: it gets the messaging image and is made visible,
	 * and the other icons keep their layout visibility. Otherwise each of the eight flags sets its
	 * icon to VISIBLE or GONE.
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
	 * The whole trip object is passed on, and this screen is not finished, so back returns here.
	 */
	public void serviceProviderInfo(View v) {
		
		Intent info = new Intent(this, ServiceProviderActivity.class);
		info.putExtra("tripObject", tripResponse);
		info.putExtra("type", "CANCELED");
		startActivity(info);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Copies the origin text now on screen into the shared Trip's from-address subThoroughfare.
	 */
	protected void saveData() {
		trip.getAddressFrom()
				.getAddress()
				.setSubThoroughfare(this.address
						.getText().toString());
	}

	/**
	 * Long.valueOf parses tripResponse.id. A non-numeric id is reported and no navigation happens, and the
	 * spinner is hidden either way.
	 */
	public void orderAgain(View v) {
		
		showSpinner(getString(R.string.create_trip_show_spinner));
		try {
			Intent intent = new Intent(this ,  CreateTripActivity.class);
			Bundle b = new Bundle(); 
			b.putLong("opId", Long.valueOf(tripResponse.id));
			intent.putExtras(b);
			// CLEAR_TOP removes any activities above an existing CreateTripActivity in the task.
			// Then finish() closes this detail screen.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish(); 
	        
		} catch (NumberFormatException e){
			BugSenseHandler.sendException(e);
		}
		finally {
			hideSpinner();
		}	
	}

	/**
	 * After the default back handling, the trip list is started explicitly, so back always ends on
	 * ListTripsActivity.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		startActivity( new Intent( this, ListTripsActivity.class ) );
		finish();
	}

}
