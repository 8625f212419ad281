/*
 * Detail screen for a trip picked from the list, always labelled as canceled. It reads the
 * TripResponse passed as the "tripObject" extra, shows its origin, floor, apartment and
 * destination, and shows any push notification message passed along. The create button reopens
 * CreateTripActivity with the trip's opid, so that screen's controller refills the request from
 * the SQLite history. Back returns to ListTripsActivity.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.backend.service.UserProtocol;

import me.android.tools.reflect.Inject;

public class DetailCalificatedTripActivity extends UserFragmentActivity
{
	@Inject.Content public TextView address;
	@Inject.Content public TextView pso;
	@Inject.Content public TextView dpto;
	@Inject.Content public TextView destination;
	@Inject.Content public TextView message;
	@Inject.Content public TextView status;
	@Inject.Content public Button create;

	public static boolean running, showing;
        
    private TripDataSource datasource;
    /**
     * Set from the intent in onCreate and read again by create_OnClick for the opid.
     */
    UserProtocol.TripResponse tripResponse = null;

	@Override
    protected void onCreate(android.os.Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.detail_calificated_trips);
        
        Inject.into(this);

        running = true;

        // Get the item that was clicked
        Intent i = getIntent();
        // Expects a "tripObject" extra; without it, the reads of tripResponse below throw
        // NullPointerException.
        tripResponse = (UserProtocol.TripResponse) i.getSerializableExtra("tripObject");
        // Status title, message and purple color are fixed and do not depend on tripResponse.
        status.setText(getString(R.string.detail_trip_canceled_status_tittle));
        message.setText(getString(R.string.detail_trip_canceled_status_message));
        status.setTextColor(Color.parseColor("#400080"));
		//======================================================
        // Entregando datos al detalle
        address.setText(returnStringValue(tripResponse.placeFrom));
		pso.setText(returnStringValue(tripResponse.piso));
		dpto.setText(returnStringValue(tripResponse.depto));
		destination.setText(returnStringValue(tripResponse.placeTo));
        //======================================================
		String message = (String) i.getSerializableExtra("PUSH_NOTIFICATION_MESSAGE");
		
		// The notification message is optional; null or an empty string skips showInfo.
		if (message != null && !message.equals(""))
		{
			showInfo(message);			
		}
    };
       
    @Override
	protected void onResume()
    {
		super.onResume();
    }
	
	// Events
	    
    @Inject.Listener
    public void create_OnClick(View view)
    {
   		showSpinner(getString(R.string.create_trip_show_spinner));

        datasource = new TripDataSource(this);
        datasource.open();

        try
    	{
            Intent intent = new Intent(this, CreateTripActivity.class);
            Bundle bundle = new Bundle();
            // Long.valueOf parses the opid; a non-numeric value throws NumberFormatException,
            // which is reported and leaves the user on this screen.
            bundle.putLong("opId", Long.valueOf(tripResponse.opid));
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(intent);
    		finish();    		
    	}
    	catch (NumberFormatException ex)
    	{
    		BugSenseHandler.sendException(ex);
    	}
    	finally
    	{
            // Runs on both paths, so the data source is closed and the spinner hidden even when
            // parsing fails.
            datasource.close();
            hideSpinner();
    	}
    }
    
    @Override
    public void onBackPressed()
    {
		// The default back handling finishes this activity, and ListTripsActivity is then started
		// explicitly.
		super.onBackPressed();

        Intent intent = new Intent(this, ListTripsActivity.class);
        startActivity(intent);
        finish();

    }
    
	public void cancel(UserProtocol.TripResponse obj_itemDetails) { };	
}
