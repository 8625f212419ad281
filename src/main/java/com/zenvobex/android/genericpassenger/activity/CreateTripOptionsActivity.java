/*
 * Options screen for a trip request: nine checkboxes mirror the flags of the shared Trip
 * singleton, loaded in onCreate and written back whenever the user leaves through the create
 * button or back. Each option's row, icon and label toggle its checkbox, and messaging excludes
 * all the others. Choosing messaging unchecks the rest, and choosing another option while
 * messaging is on shows a message and leaves that option unchecked. Leaving starts
 * CreateTripActivity with CLEAR_TOP, saves, then finishes, and the controller's loadData reads the
 * singleton when no opId is given.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.backend.model.passenger.Trip;

import me.android.tools.reflect.Inject;

public class CreateTripOptionsActivity extends UserFragmentActivity
{
	interface MENU
	{
        int LOGOUT = Menu.FIRST;
    }
	
	interface NOTIF
	{
	   int NEW_TRIP = 1;
	}
	
	interface DIALOG
	{			
       int TRIP = 1;
    }
	
	@Inject.Content public CheckBox messaging;
	@Inject.Content public CheckBox pet;
	@Inject.Content public CheckBox airConditioning;
	@Inject.Content public CheckBox smoker;
	@Inject.Content public CheckBox specialAssistant;
	@Inject.Content public CheckBox luggage;
	@Inject.Content public CheckBox airport;
	@Inject.Content public CheckBox invoice;
	@Inject.Content public CheckBox vip;
	@Inject.Content public Button create;

	@Inject.Content public ImageView imageMessaging;
	@Inject.Content public ImageView imagePet;
	@Inject.Content public ImageView imageAirConditioning;
	@Inject.Content public ImageView imageSmoker;
	@Inject.Content public ImageView imageSpecialAssistant;
	@Inject.Content public ImageView imageLuggage;
	@Inject.Content public ImageView imageAirport;
	@Inject.Content public ImageView imageInvoice;
	@Inject.Content public ImageView imageVIP;

	@Inject.Content public TextView textMessaging;
	@Inject.Content public TextView textPet;
	@Inject.Content public TextView textAirConditioning;
	@Inject.Content public TextView textSmoker;
	@Inject.Content public TextView textSpecialAssistant;
	@Inject.Content public TextView textLuggage;
	@Inject.Content public TextView textAirport;
	@Inject.Content public TextView textInvoice;
	@Inject.Content public TextView textVIP;

	@Inject.Content public RelativeLayout layoutMessaging;
	@Inject.Content public RelativeLayout layoutPet;
	@Inject.Content public RelativeLayout layoutAirConditioning;
	@Inject.Content public RelativeLayout layoutSmoker;
	@Inject.Content public RelativeLayout layoutSpecialAssistant;
	@Inject.Content public RelativeLayout layoutLuggage;
	@Inject.Content public RelativeLayout layoutAirport;
	@Inject.Content public RelativeLayout layoutInvoice;
	@Inject.Content public RelativeLayout layoutVIP;
        	        
    public static boolean running, showing;
    
    /**
     * Same object as Trip.getInstance(), taken in loadData; saveData writes the checkbox states
     * into it.
     */
    private Trip trip;

	@Override
    protected void onCreate(android.os.Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.create_trip_options);

        // Bind clickable options
        bindField(messaging, layoutMessaging, imageMessaging, textMessaging, true);
        bindField(pet, layoutPet, imagePet, textPet);
        bindField(airConditioning, layoutAirConditioning, imageAirConditioning, textAirConditioning);
        bindField(smoker, layoutSmoker, imageSmoker, textSmoker);
        bindField(specialAssistant, layoutSpecialAssistant, imageSpecialAssistant, textSpecialAssistant);
        bindField(luggage, layoutLuggage, imageLuggage, textLuggage);
        bindField(airport, layoutAirport, imageAirport, textAirport);
        bindField(invoice, layoutInvoice, imageInvoice, textInvoice);
        bindField(vip, layoutVIP, imageVIP, textVIP);
        
        Inject.into(this);

        running = true;

        loadData();
    }

	/**
	 * Wires one option. The row, icon and label share a listener that toggles the box itself,
	 * while the checkbox gets a separate listener because Android has already toggled a checkbox
	 * by the time its click listener runs.
	 */
	protected void bindField(final CheckBox checkBox, RelativeLayout layout, ImageView imageView, TextView textView, final Boolean isMessaging)
	{
		View.OnClickListener onClickListener = null;
	      if (isMessaging)
	      {
	         onClickListener = new View.OnClickListener()
	         {
	            @Override
	            public void onClick(View v)
	            {
	               // A row click on messaging flips messaging, then unchecks every other option,
	               // whether messaging ended up on or off.
	               checkBox.setChecked(!checkBox.isChecked());
	               pet.setChecked(false);
	               airConditioning.setChecked(false);
	               smoker.setChecked(false);
	               specialAssistant.setChecked(false);
	               luggage.setChecked(false);
	               airport.setChecked(false);
	               invoice.setChecked(false);
	               vip.setChecked(false);
	            }
	         };
	      }
	      else
	      {
	         onClickListener = new View.OnClickListener()
	         {
	            @Override
	            public void onClick(View v)
	            {
	               // Another option clicked while messaging is checked shows the message and
	               // forces the option off instead of toggling it.
	               if (messaging.isChecked())
	               {
	                  showMessage(R.string.invalid_option_for_messaging);
	                  checkBox.setChecked(false);
	               }
	               else
	               {
	                  checkBox.setChecked(!checkBox.isChecked());
	               }
	            }
	         };
	      }

	      View.OnClickListener onClickListenerCheckBox = null;
	      if (isMessaging)
	      {
	         onClickListenerCheckBox = new View.OnClickListener()
	         {
	            @Override
	            public void onClick(View v)
	            {
	               // The messaging box has already toggled itself when this runs, so only the
	               // other options are cleared.
	               pet.setChecked(false);
	               airConditioning.setChecked(false);
	               smoker.setChecked(false);
	               specialAssistant.setChecked(false);
	               luggage.setChecked(false);
	               airport.setChecked(false);
	               invoice.setChecked(false);
	               vip.setChecked(false);
	            }
	         };
	      }
	      else
	      {
	         onClickListenerCheckBox = new View.OnClickListener()
	         {
	            @Override
	            public void onClick(View v)
	            {
	               // The box has already toggled when this runs, so it is reverted to unchecked if
	               // messaging is on.
	               if (messaging.isChecked())
	               {
	                  showMessage(R.string.invalid_option_for_messaging);
	                  checkBox.setChecked(false);
	               }
	            }
	         };
	      }
	      checkBox.setOnClickListener(onClickListenerCheckBox);
	      layout.setOnClickListener(onClickListener);
	      imageView.setOnClickListener(onClickListener);
	      textView.setOnClickListener(onClickListener);
	}

	protected void bindField(CheckBox checkBox, RelativeLayout layout, ImageView imageView, TextView textView)
	{
		// Overload for every option except messaging.
		bindField(checkBox, layout, imageView, textView, false);
	}
    
	protected void saveData()
	{
		// Argument order must match Trip.setOptions: messaging, pet, air conditioning, smoker,
		// special assistant, luggage, airport, invoice, VIP. The controller uses the same order
		// when it restores a trip from history.
		trip.setOptions(messaging.isChecked(),
				pet.isChecked(),
				airConditioning.isChecked(),
				smoker.isChecked(),
				specialAssistant.isChecked(),
				luggage.isChecked(),
				airport.isChecked(),
				invoice.isChecked(),
				vip.isChecked());
	}
	
	protected void saveDataAndBack(Boolean save)
	{
		Intent intent = new Intent(this, CreateTripActivity.class);
		// CLEAR_TOP removes any activities above an existing CreateTripActivity instead of
		// stacking another copy on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		
		// startActivity only queues the launch, so saving after it still stores the options before
		// the trip screen comes back up.
		saveData();
		finish();
	}
	
	protected void saveDataAndBack()
	{
	    saveDataAndBack(false);
	}

    protected void loadData()
    {
        // The boxes always start from the current singleton, so options chosen earlier in this
        // request reappear.
        trip = Trip.getInstance();
        
        messaging.setChecked(trip.getMessaging());
        pet.setChecked(trip.getPet());
        airConditioning.setChecked(trip.getAirConditioning());
        smoker.setChecked(trip.getSmoker());
        specialAssistant.setChecked(trip.getSpecialAssistant());
        luggage.setChecked(trip.getLuggage());
        airport.setChecked(trip.getAirport());
        invoice.setChecked(trip.getInvoice());
        vip.setChecked(trip.getVIP());
    }
	
	@Override
	protected void onResume()
    {	
		super.onResume();
    }
    
    // ==========================  A C T I O N S  =========================

    @Inject.Listener
    public void create_OnClick(View view)
    {
    	// Saves the options and returns to the trip screen, the same path as back.
    	saveDataAndBack();
    }

    // ======================  D E V I C E  -  E V E N T S  ===============
    
    @Override
    public void onBackPressed()
    {
        // Back never simply pops this screen: it always saves and returns, so the choices are
        // kept.
        saveDataAndBack();        
    }	

}
