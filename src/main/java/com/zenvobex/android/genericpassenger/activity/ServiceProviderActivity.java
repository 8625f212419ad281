/*
 * Shows the driver assigned to a trip and lets the user phone the app's number. The trip arrives
 * as the "tripObject" extra, its id is looked up in the local TripDataSource, and the stored
 * driver's name, car number and plate fill the text views. The driver photo is then fetched
 * asynchronously. Back press opens the completed or the canceled trip detail screen, chosen by the
 * "type" extra, and passes the same trip along.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.backend.service.UserProtocol;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

public class ServiceProviderActivity extends UserFragmentActivity {
	/**
	 * Set to true when onCreate runs.
	 */
	public static boolean running = false;

	public static boolean showing = false;

	UserProtocol.TripApiResponse tripResponse = null;

	@Inject.Content
	public TextView driverName;

	@Inject.Content
	public TextView carNumber;

	@Inject.Content
	public TextView plateNumber;

	@Inject.Content
	public Button btnCall;

	/**
	 * Created with the activity, and opened and closed only inside onCreate.
	 */
	TripDataSource datasource = new TripDataSource(this);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_provider_info2);
		Inject.into(this);

		running = true;
		tripResponse = (UserProtocol.TripApiResponse) getIntent().getSerializableExtra("tripObject");
		datasource.open();
		UserProtocol.TaxiResponse driver = null;
		// A missing extra or no stored trip with this id throws here; the error is reported to
		// BugSense, and the fields show "---" instead.
		try{
			driver = datasource.getTripById(tripResponse.id).taxista;
		}
		catch(NullPointerException e){
			BugSenseHandler.sendException(e);
			e.printStackTrace();
		}
		
		if(driver != null){
			driverName.setText(driver.nombre);
			carNumber.setText(driver.numeroMovil);
			plateNumber.setText(driver.patente);
			
			// Fetched by driver email; a non-null bitmap is scaled to 105×105, a null result keeps
			// the layout's image, and errors are ignored.
			dS.getDriverPhoto(driver.email, new Async.Observer<Bitmap>() {

				@Override
				public void onResult(Bitmap result) {
					ImageView photo = (ImageView)findViewById(R.id.provider_photo);
					if(result != null){
						photo.setImageBitmap(Bitmap.createScaledBitmap(result, 105, 105, true));						
					}
				}

				@Override
				public void onError(Throwable error) {
				}
			});
		}
		else{
			driverName.setText("---");
			carNumber.setText("---");
			plateNumber.setText("---");
		}
		// Closing right away is possible because the photo callback never touches the data source.
		datasource.close();
	}	

	@Inject.Listener
	public void btnCall_OnClick(View v) {
		Intent callIntent = new Intent(Intent.ACTION_CALL);
		// ACTION_CALL places the call directly instead of opening the dialer.
		callIntent.setData(Uri.parse("tel:" + getAppPhone())); 
		startActivity(callIntent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent intent = null;
		// Only a "type" extra equal to "CANCELED" selects the canceled screen; no extras or any
		// other type opens the completed one.
		if(getIntent().getExtras()==null || !"CANCELED".equals(getIntent().getExtras().getString("type")))
			intent = new Intent(this,DetailCompletedTripActivity.class);
		else
			intent = new Intent(this,DetailCanceledTripActivity.class);
		if(tripResponse != null)
			intent.putExtra("tripObject", tripResponse);
		startActivity(intent);
	}

}
