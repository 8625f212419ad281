/*
 * Trip request form. It shows the shared Trip instance's origin, floor, apartment, destination,
 * comments and booking date, and leaves saving, completeness checks and trip creation to
 * CreateTripActivityController. Tapping any view of the origin, destination, booking or options
 * rows saves the form through the controller, starts another screen and finishes this one. The
 * origin and destination rows return to MainActivity with a second_step flag and, when known, the
 * address to show. Payment hooks from the base class are passed to the controller or to
 * retrieveCardData.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.backend.Utils;
import com.zenvobex.backend.model.passenger.Trip;
import com.zenvobex.backend.model.passenger.TripAddress;

import me.android.tools.reflect.Inject;

public class CreateTripActivity extends UserFragmentActivity {
	/**
	 * Static flags are shared by every instance and readable from other classes; onCreate sets
	 * running, and nothing in this class sets it back to false.
	 */
	public static boolean showing = false;
	public static boolean running = false;
	
	@Inject.Content public LinearLayout addressFromLinear;
	@Inject.Content public EditText addressFrom;
	@Inject.Content public ImageView addressFromArrow;
	@Inject.Content public ImageView addressFromZoom;

	@Inject.Content public LinearLayout addressToLinear;
	@Inject.Content public EditText addressTo;
	@Inject.Content public ImageView addressToArrow;
	@Inject.Content public ImageView addressToZoom;
	
	@Inject.Content public EditText comments;
	
	@Inject.Content public Button create;

	@Inject.Content public TextView costDisplay;
	
	@Inject.Content public EditText piso;
	@Inject.Content public EditText dto;
	
	@Inject.Content public LinearLayout bookingLinearLayout;
	@Inject.Content public ImageView bookingIcon;
	@Inject.Content public TextView bookingText;
	@Inject.Content public ImageView bookingArrow;
	
	@Inject.Content public LinearLayout optionsLinearLayout;
	@Inject.Content public ImageView optionsIcon;
	@Inject.Content public TextView optionsText;
	@Inject.Content public ImageView optionsArrow;

	interface NOTIF {
		int NEW_TRIP = 1;
	}

	interface MENU {
		int LOGOUT = 1;
	}

	interface DIALOG {
		int TRIP = 1;
	}

	/**
	 * This cast holds only after onCreate has assigned a CreateTripActivityController to
	 * mController.
	 */
	private CreateTripActivityController getMyController() {
		return (CreateTripActivityController)mController;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.create_trip);
		// The message handler is pointed at this activity before the views are injected.
		PassengerMessageHandler.instance().setActivity(this);
		Inject.into(this);
		// Companies whose rtaxi id contains "circular" get the alternative comments hint.
		if(dS.credentials().rtaxi.contains("circular"))
			comments.setHint(R.string.create_trip_notes_hint_alternative);
		running = true;
		// The same listener is attached to the row and to each of its child views, so a tap
		// anywhere on the row behaves the same.
		View.OnClickListener listAddressFrom = new View.OnClickListener() {
			public void onClick(View v) {
				saveDataAndBack();
			}
		};
		this.addressFromLinear.setOnClickListener(listAddressFrom);
		this.addressFrom.setOnClickListener(listAddressFrom);
		this.addressFromArrow.setOnClickListener(listAddressFrom);
		this.addressFromZoom.setOnClickListener(listAddressFrom);
		View.OnClickListener listAddressTo = new View.OnClickListener() {
			public void onClick(View v) {
				saveDataAndBack(true);
			}
		};
		this.addressToLinear.setOnClickListener(listAddressTo);
		this.addressTo.setOnClickListener(listAddressTo);
		this.addressToArrow.setOnClickListener(listAddressTo);
		this.addressToZoom.setOnClickListener(listAddressTo);
		View.OnClickListener listBooking = new View.OnClickListener() {
			public void onClick(View v) {
			Intent intent = new Intent(CreateTripActivity.this, ProgrammedTripActivity.class);
            CreateTripActivity.this.startActivity(intent);
            // The form is saved after the next screen is started but before this one finishes.
            getMyController().saveData();
            finish();
			}
		};
		this.bookingLinearLayout.setOnClickListener(listBooking);
		this.bookingIcon.setOnClickListener(listBooking);
		this.bookingText.setOnClickListener(listBooking);
		this.bookingArrow.setOnClickListener(listBooking);
		View.OnClickListener listOptions = new View.OnClickListener() {
			public void onClick(View v) {
			Intent intent = new Intent(CreateTripActivity.this, CreateTripOptionsActivity.class);
			CreateTripActivity.this.startActivity(intent);
			getMyController().saveData();
			finish();
			}
		};
		this.optionsLinearLayout.setOnClickListener(listOptions);
		this.optionsIcon.setOnClickListener(listOptions);
		this.optionsText.setOnClickListener(listOptions);
		this.optionsArrow.setOnClickListener(listOptions);
		mActivityTitleId = R.string.sherlock__profile_menu_create_trip;
		// The controller must exist before loadData, which fills the form from the intent.
		mController = new CreateTripActivityController(this, dS);
		getMyController().loadData(getIntent());
	}

	/**
	 * second_step true means the destination was tapped, false the origin; MainActivity receives
	 * the flag either way.
	 */
	protected void saveDataAndBack(Boolean second_step) {
		Intent intent = new Intent(this, MainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("second_step", second_step);
		// Any exception while reading the trip is swallowed, and navigation still happens with
		// only second_step in the bundle.
		try {
			Trip trip = Trip.getInstance();
			TripAddress tripAddress;
			if(second_step)
				tripAddress = trip.getAddressTo();
			else
				tripAddress = trip.getAddressFrom();
			if (tripAddress != null) {
				Address address = tripAddress.getAddress();
				if (address != null) {
					address.setLatitude(tripAddress.getLatitude());
					address.setLongitude(tripAddress.getLongitude());
					// The address is attached, with action "show", only when both coordinates are
					// non-zero; a latitude of 0 with a longitude of -58 sends no address.
					if(address.getLatitude() != 0 && address.getLongitude() != 0)
					{
						bundle.putParcelable("address", address);
						intent.setAction("show");
					}
				}
			}
		} catch (Exception e) {
		}
		intent.putExtras(bundle);
		this.startActivity(intent);
		getMyController().saveData();
		finish();
	}

	protected void saveDataAndBack() {
		this.saveDataAndBack(false);
	}
	
	public void updateTripText(Trip trip) {
		this.addressFrom.setText(trip.getAddressFrom().fullAddress());
		this.piso.setText(trip.getAddressFrom().getFloor());
		this.dto.setText(trip.getAddressFrom().getApartment());
		// A destination with no street shows the insert_your_destination prompt instead of an
		// address.
		this.addressTo.setText((trip.getAddressTo().getStreet() == null) ?
				getString(R.string.insert_your_destination) : 
					trip.getAddressTo().fullAddress() );
		this.comments.setText(trip.getComments());
		// The booking text changes only when a programmed date exists, shown as day/month/year and
		// 24-hour time.
		if(trip.getProgrammedDate() != null)
		this.bookingText.setText(Utils.convertDateToStringWithFormat(trip.getProgrammedDate(), "dd/MM/yyyy HH:mm"));
	}

	@Inject.Listener
	public boolean comments_OnEditorAction(TextView v, int actionId, KeyEvent event) {
		// Finishing editing the comments acts like tapping the create button.
		this.create.performClick();
		return false;
	}
	
	@Inject.Listener
	public void create_OnClick(View v) {
		// Saved first so the completeness check and trip creation see the current form text.
		getMyController().saveData();
		if (getMyController().isTripDataComplete()) {
			getMyController().createTrip();
		}
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, MainActivity.class);
		// Back clears the shared Trip before returning to MainActivity, and saveData runs after
		// that clear.
		Trip.clear();
		this.startActivity(intent);
		getMyController().saveData();
		finish();
	}

	@Override
	protected void goToCreditCardPayments(double amount, int opid) {
		getMyController().goToCreditCardPayments(amount, opid);
	}

	@Override
	protected void restartPayment(double totalCost, int id) {
		// Payment restarts skip the controller and go straight to the base class's
		// retrieveCardData.
		this.retrieveCardData(totalCost, id);
	}
}
