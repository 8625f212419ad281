/*
 * Runs the passenger's map screen. The user pans a map to pick a pickup or destination point. The
 * camera center is looked up as a street address, and a dialog asks for the street number before
 * the address goes into the shared Trip instance and CreateTripActivity opens. onResume connects
 * the location client, sets up the map, starts device location updates and starts a self-repeating
 * socket ping on mH; onPause stops the location client, location listening and polling. Intent
 * extras pick origin or destination mode, jump to a searched address, or offer to move the next
 * programmed trip into the trip list. A side drawer opens lists, balance or settings depending on
 * the credentials' is_cc flag.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.oblania.common.application.CommonSettings;
import com.zenvobex.android.MainMySupportMapFragment;
import com.zenvobex.android.genericpassenger.MenuListAdapter;
import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.socket.PassengerSocketMessageSender;
import com.zenvobex.android.genericpassenger.sqlite.trip.ProgrammedTripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDto;
import com.zenvobex.backend.Geo;
import com.zenvobex.backend.model.passenger.Trip;
import com.zenvobex.backend.service.UserProtocol;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

public class MainActivity extends UserFragmentActivity implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, AddressDisplayer {
	public static final String MESSAGE = "MESSAGE";

	private static final String LOG_TAG = "MAIN_ACTIVITY";
	public static final String PREFERENCE_MESSAGE_KEY = "messageKey";
	public static final String PREFERENCE_SENDER_ID = "senderId";
	public static final String PUSH_NOTIFICATION_RECEIVED = "PUSH_NOTIFICATION_RECEIVED";
	public static final String PUSH_NOTIFICATION_MESSAGE = "PUSH_NOTIFICATION_MESSAGE";
	public static final String PUSH_NOTIFICATION_ENCODED = "PUSH_NOTIFICATION_ENCODED";
	public static final String PUSH_NOTIFICATION_TITTLE = "PUSH_NOTIFICATION_TITTLE";

	/**
	 * Inject.Content fields are annotated for Inject.into(this), which onCreate calls before
	 * initMapMarker reads addressText and addressButton.
	 */
	@Inject.Content
	public TextView calle;
	@Inject.Content
	public TextView addressText;
	@Inject.Content
	public LinearLayout addressBackground;
	@Inject.Content
	public LinearLayout lytHowTo;
	@Inject.Content
	public ImageView addressButton;
	final int RQS_GooglePlayServices = 1;
	public static boolean running = false;
	public static boolean showing = false;
	public static boolean mMapIsTouched = false;

	/**
	 * Target of the last camera move, set in onCameraChange; saveData stores these coordinates
	 * rather than the geocoded address's own position.
	 */
	private LatLng xy;
	/**
	 * Starts true so that the first location fix, which calls hideBackground(false), counts as a
	 * real change and reveals the address panel.
	 */
	private boolean background_is_hidden = true;
	/**
	 * Reset by locationServicesDisabled, so the next fix after services come back repeats the
	 * first-fix steps in locationChanged.
	 */
	private boolean firstLocationFound = false;
	private boolean mIsChoosingDestination = false;
	/**
	 * First result of the latest reverse-geocode; the poll ping, the street-number prompt and
	 * saveData all read it, and the address button does nothing while it is null.
	 */
	private Address mMarkedLocation;
	/**
	 * Cleared to an empty string on every camera move until geocoding answers, so a prompt opened
	 * mid-lookup is suppressed by localizeAddressPrompt.
	 */
	private String mLastKnownThroughfare;
	private boolean howToVisible = false;
	/**
	 * Both data sources are opened and closed around each use instead of being held open.
	 */
	ProgrammedTripDataSource progTripdb = new ProgrammedTripDataSource(this);
	TripDataSource tripdb = new TripDataSource(this);
	ActionMode mMode;

	/**
	 * Created during construction, so it posts to the thread that built the activity;
	 * mPollRunnable runs there.
	 */
	Handler mH = new Handler();
	/**
	 * Guards startPolling so that repeated resumes do not post a second copy of the runnable and
	 * double the ping rate.
	 */
	boolean mPolling = false;
	Runnable mPollRunnable = new Runnable() {
		@Override
		public void run() {
			// With the socket down, this pass only reconnects; the ping waits for a later pass.
			if (!PassengerMessageHandler.mConnection.isConnected()) {
				connectSocket();
			} else {
				// Coordinates stay 0,0 when no address has been geocoded yet or it lacks latitude
				// or longitude.
				double lat = 0;
				double lng = 0;
				if (mMarkedLocation != null
						&& mMarkedLocation.hasLatitude()
						&& mMarkedLocation.hasLongitude()) {
					lat = mMarkedLocation.getLatitude();
					lng = mMarkedLocation.getLongitude();
				}
				PassengerSocketMessageSender.getInstance(dS).ping(
						lat, lng);
			}
			// Reposted in both branches, so polling continues every INTERVAL_TIME_PULLING until
			// stopPolling removes the pending post.
			mH.postDelayed(this, CommonSettings.INTERVAL_TIME_PULLING);
		}
	};

	private Menu mOptionsMenu;

	private LocationClient mLocationClient;
	private GoogleMap mMap;

	/**
	 * mController is assigned near the end of onCreate, so this cast is only usable after that
	 * point.
	 */
	private MainActivityController getMyController() {
		return (MainActivityController) mController;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.drawer_main);

		// Set this activity in the message handler
		PassengerMessageHandler.instance().setActivity(this);
		running = true;

		// Check extras bundle,
		// if you come from trip programmed alert, show a confirmation to search for
		// the trip
		Bundle extras = getIntent().getExtras();
		// The next programmed trip is read whenever any extras exist, but the prompt appears only
		// when the programmedTrip flag is true and a trip was found.
		if (extras != null) {
			Boolean programmedTrip = getIntent().getExtras().getBoolean(
					"programmedTrip");
			progTripdb.open();
			TripDto trip = progTripdb.getNextProgrammedTrip();
			progTripdb.close();
			if (programmedTrip != null && programmedTrip && trip != null) {
				retrieveProgrammedTrip(trip);
			}
		}

		// Create cloud to message passenger
		if (checkPlayServices()) {
			// If this check succeeds, proceed with normal processing.
			gcm = GoogleCloudMessaging.getInstance(this);
			// A missing or empty stored registration id starts registerInBackground; otherwise the
			// stored id is kept.
			regid = getRegistrationId(context, MainActivity.class
					.getSimpleName());

			if (regid == null || regid.equals("")) {
				registerInBackground();
			}
		} else {
			Log.i(LOG_TAG, "No valid Google Play Services APK found.");
		}

		Intent intent = getIntent();
		String msg = (String) intent
				.getSerializableExtra(PUSH_NOTIFICATION_MESSAGE);
		if (msg != null && !msg.equals("")) {
			showMessage(msg);
		}

		Inject.into(this);

		// Runs before the drawer setup because destination mode, decided here from the extras,
		// skips the drawer entirely.
		initMapMarker(intent.getExtras());

		if (!mIsChoosingDestination) {
			this.initDrawerLayout();
		}

		mController = new MainActivityController(this, dS);

		// Show the how-to the first time the user uses the app
		SharedPreferences prefs = getSharedPreferences(
				"com.mycompany.myAppName", MODE_PRIVATE);
		// The flag defaults to true, so the how-to is shown on the first launch only; commit
		// writes the false value synchronously.
		if (prefs.getBoolean("firstrun", true)) {
			hideHowTo(false);
			prefs.edit().putBoolean("firstrun", false).commit();
		}
		showDropdownAlert("hey");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replacing the stored intent matters because setUpMapIfNeeded and onConnected check
		// getIntent().getAction() later.
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Routes a search query to the controller, a "show" intent to its address extra, and any other
	 * intent to the origin/destination setup.
	 */
	private void handleIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = bundle.getString(SearchManager.QUERY);
			this.getMyController().onAddressSearched(query);
		} else if ("show".equals(intent.getAction())) {
			Address address = bundle.getParcelable("address");
			goToAddress(address);
		} else {
			initMapMarker(bundle);
		}
	}

	/*
	 * Uses the bundle to determine if we are choosing for destination or not
	 */
	private void initMapMarker(Bundle bundle) {
		// No bundle means origin mode; otherwise the "second_step" flag decides, and a missing key
		// reads as false.
		if (bundle != null) {
			mIsChoosingDestination = bundle.getBoolean("second_step");
		} else {
			mIsChoosingDestination = false;
		}

		if (!mIsChoosingDestination) {
			addressText.setText(getString(R.string.origin_address));
			addressButton.setImageResource(R.drawable.ic_map_user);
		} else {
			addressText.setText(getString(R.string.destination_address));
			addressButton.setImageResource(R.drawable.ic_map_destination);
		}

		// Collapses the search view, if the menu exists yet, so returning from a search leaves it
		// closed.
		if (mOptionsMenu != null) {
			MenuItem searchItem = mOptionsMenu.findItem(R.id.action_search);
			MenuItemCompat.collapseActionView(searchItem);
		}
	}

	/*
	 * Redirects depending on the number of addresses found
	 */
	@Override
	public void showPossibleAddresses(ArrayList<Address> addresses) {
		// The action is set to "show" before branching so that onConnected does not pull the
		// camera back to the user's position. With 0 addresses a message is shown, with 1 the
		// camera animates to it, and with 3 ChooseAddressActivity receives the list and the
		// current mode while this activity finishes.
		this.getIntent().setAction("show");
		switch (addresses.size()) {
		case 0:
			this.showMessage(R.string.address_not_found);
			break;
		case 1:
			goToAddress(addresses.get(0));
			break;
		default:
			// Redirect
			Intent intent = new Intent(this, ChooseAddressActivity.class);
			intent.putParcelableArrayListExtra("addresses", addresses);
			intent.putExtra("is_choosing_destination", mIsChoosingDestination);
			startActivity(intent);
			this.finish();
			break;
		}
	}

	private void startPolling() {
		// mPolling is set true even when a post is skipped; stopPolling is the only place that
		// clears it.
		if (!mPolling)
			mH.post(mPollRunnable);
		mPolling = true;
	}

	private void stopPolling() {
		mH.removeCallbacks(mPollRunnable);
		mPolling = false;
	}

	@Override
	public void onStop() {
		this.getMyController().onStop();
		super.onStop();
	}

	private void retrieveProgrammedTrip(final TripDto trip) {
		this.showChoice(
				getString(R.string.programmed_trip_alert),
				getString(R.string.programmed_trip_alert_message) + " "
						+ trip.getPlaceFrom() + " "
						+ trip.getPlaceFromStreetNumber() + "?",
				getString(R.string.programmed_trip_alert_yes),
				getString(R.string.programmed_trip_alert_no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A which of 0 discards the programmed trip; a which of 1 copies it into
						// the trip table as PROGRAMMED, then removes it from the programmed table
						// and shows a toast.
						if (which == 0) {
							progTripdb.open();
							progTripdb
									.deleteTrip(trip.getId().toString());
							progTripdb.close();
						}

						if (which == 1) {
							tripdb.open();
							tripdb.createTrip(trip);
							tripdb.updateStatus(trip.getId().toString(),
									"PROGRAMMED");
							tripdb.close();
							progTripdb.open();
							progTripdb
									.deleteTrip(trip.getId().toString());
							progTripdb.close();
							Toast toast = Toast.makeText(MainActivity.this,
									R.string.programmed_trip_alert_toast,
									Toast.LENGTH_LONG);
							toast.show();
						}
					}
				});

	}

	/**
	 * Schedules WaitingForDriver ten minutes from now, so a call at 10:00 fires at 10:10, waking
	 * the device. The fixed request code with FLAG_CANCEL_CURRENT cancels any earlier pending
	 * intent of the same kind, so only the latest scheduled alarm can start the screen.
	 */
	private void setAlarmForProgrammedTrip(TripDto trip) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, 10);

		Intent intent = new Intent(this, WaitingForDriver.class);
		intent.putExtra("opId", trip.getId().toString());
		PendingIntent pIntent = PendingIntent.getActivity(this, 12345, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pIntent);
	}

	// Drawer Layout Section
	DrawerLayout mDrawerLayout;
	ActionBarDrawerToggle mDrawerToggle;
	// nav drawer title
	String[] mDrawerTitles;
	int[] mDrawerIcons;
	// slide menu items
	ListView mDrawerList;

	private void initDrawerLayout() {
		// If reading the credentials throws, the flag stays false and the shorter menu without
		// balance is built.
		Boolean credentialsIsCc = false;
		try {
			credentialsIsCc = dS.credentials().is_cc;
		} catch (Exception e1) {
			Log.e("CREDENTIALS", "initDrawerLayout()");
		}

		// With is_cc the menu has trips, programmed trips, balance and settings; without it
		// balance is left out, which shifts settings to position 2.
		if (credentialsIsCc) {
			mDrawerTitles = new String[] {
					getString(R.string.sherlock_menu_name_list_trip),
					getString(R.string.sherlock_menu_name_list_programmed_trip),
					getString(R.string.sherlock_menu_balance),
					getString(R.string.sherlock_menu_name_settings) };
			mDrawerIcons = new int[] { R.drawable.misviajes,
					R.drawable.scheduled_trips, R.drawable.mymiles,
					R.drawable.mymiles, R.drawable.action_about, };
		} else {
			mDrawerTitles = new String[] {
					getString(R.string.sherlock_menu_name_list_trip),
					getString(R.string.sherlock_menu_name_list_programmed_trip),
					getString(R.string.sherlock_menu_name_settings) };
			mDrawerIcons = new int[] { R.drawable.misviajes,
					R.drawable.scheduled_trips, R.drawable.mymiles,
					R.drawable.action_about, };
		}

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		// Adding menu items to drawer list
		mDrawerList.setAdapter(new MenuListAdapter(this, mDrawerTitles,
				mDrawerIcons));
		// Setting the Listener of menu item clicks to the drawer list
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// Opening or closing the drawer invalidates the options menu; sliding or a state change
		// brings the list to front and requests layout so the drawer draws above the map.
		mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
		mDrawerLayout, /* DrawerLayout object */
		R.string.drawer_open, /* "open drawer" description */
		R.string.drawer_close /* "close drawer" description */
		) {
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				// calling onPrepareOptionsMenu() to show action bar icons
				supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				// calling onPrepareOptionsMenu() to hide action bar icons
				supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				bringDrawerToFront();
				super.onDrawerSlide(drawerView, slideOffset);
			}

			@Override
			public void onDrawerStateChanged(int newState) {
				bringDrawerToFront();
				super.onDrawerStateChanged(newState);
			}

			private void bringDrawerToFront() {
				mDrawerList.bringToFront();
				mDrawerLayout.requestLayout();
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	/**
	 * Slide menu item click listener
	 * */
	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// display view for selected nav drawer item
			selectItem(position);
		}
	}

	/**
	 * Position 2 opens balance only for is_cc credentials and settings otherwise, matching the two
	 * menu layouts; each route clears the shared Trip first.
	 */
	private void selectItem(int position) {
		Boolean credentialsIsCc = false;
		switch (position) {
		case 0:
			clearData();
			startActivity(new Intent(this, ListTripsActivity.class));
			break;
		case 1:
			clearData();
			startActivity(new Intent(this, ListProgrammedTripsActivity.class));
			break;
		case 2:
			clearData();
			credentialsIsCc = dS.credentials().is_cc;
			if (credentialsIsCc) {
				startActivity(new Intent(this, BalanceProgramActivity.class));
			} else {
				startActivity(new Intent(this, SettingsActivity.class));
			}

			break;
		case 3:
			clearData();
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		default:
			break;
		}

		// Highlight the selected item and close the drawer
		mDrawerList.setItemChecked(position, true);
		mDrawerLayout.closeDrawer(mDrawerList);

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// The toggle is null in destination mode because initDrawerLayout is skipped there.
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		if (mDrawerToggle != null)
			mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mDrawerToggle != null)
			mDrawerToggle.onConfigurationChanged(newConfig);
	}

	// End Drawer Layout section

	@Override
	protected void onResume() {
		// The handler is reattached here because another activity may have registered in between;
		// connect is asynchronous and its result arrives in onConnected.
		super.onResume();
		// Set this activity in the messageHandles
		PassengerMessageHandler.instance().setActivity(this);
		setUpLocationClientIfNeeded();
		setUpMapIfNeeded();
		mLocationClient.connect();
		getLocation();
		startPolling();
	}

	@Override
	protected void onPause() {
		// Disconnecting and removing updates here pairs with onResume, which reconnects,
		// re-registers and restarts polling.
		super.onPause();
		if (mLocationClient != null) {
			mLocationClient.disconnect();
		}
		// getLocation in onResume asks for the updates again.
		stopListeningLocation();
		stopPolling();
	}

	/**
	 * Nothing is written to outState, and super is not called, so the framework stores no state
	 * for this activity.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	private void setUpMapIfNeeded() {
		// Map settings and the initial camera move run once, when a map is first obtained; the
		// camera listener below is set again on every call.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			MainMySupportMapFragment mFrag = ((MainMySupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map));
			mMap = mFrag.getMap();
			// Without a map there is nothing to set up; the next resume tries again.
			if (mMap == null) {
				return;
			}
			mMap.setMyLocationEnabled(true);
			mMap.getUiSettings().setZoomControlsEnabled(false);
			mMap.getUiSettings().setCompassEnabled(false);
			// A "show" intent centres on the chosen address instead of the user's position.
			if ("show".equals(this.getIntent().getAction())) {
				Address address = this.getIntent().getExtras()
						.getParcelable("address");
				goToAddress(address);
			} else {
				moveMapToCurrentLocation();
			}
		}
		// Each camera stop shows the searching text, clears the street and starts a
		// reverse-geocode of the new center.
		mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				calle.setText(getString(R.string.searching));
				mLastKnownThroughfare = "";
				xy = cameraPosition.target;
				getAddress(xy);
			}
		});
	}

	@Inject.Listener
	public void addressBackground_OnClick(View v) {
		this.addressButton_OnClick(v);
	}

	/**
	 * Addresses are shown at zoom 14, wider than the zoom 16 used for the user's own position.
	 */
	private void goToAddress(Address address) {
		LatLng addressPosition = new LatLng(address.getLatitude(),
				address.getLongitude());
		if (addressPosition != null) {
			mMap.animateCamera(
					CameraUpdateFactory.newLatLngZoom(addressPosition, 14));
		}
	}

	private void moveMapToCurrentLocation() {
		// When the controller has no last position, the camera stays where it is.
		LatLng latLng = this.getMyController().getLastPosition();
		if (latLng != null) {
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
		}
	}

	// location section

	private Location lastKnownLocation = null;
	private LocationUpdater locationListener = null;
	private LocationManager locationManager = null;
	private Context context = this;

	/**
	 * The network provider is tried first, and GPS updates are requested only when the network
	 * provider gives no cached fix. For example, network on with a cached fix means GPS is not
	 * requested; network off and GPS on means GPS is requested. With both off, a dialog offers
	 * location settings and the my-location layer is turned off. Exceptions go to the crash
	 * reporter, and the last fix seen by the listener is the final fallback.
	 */
	public Location getLocation() {
		Location getLocationReturn = null;
		// if locationListener is null then it creates a new Instance of
		// LocationUpdater
		if (locationListener == null)
			locationListener = new LocationUpdater();
		try {
			locationManager = (LocationManager) context
					.getSystemService(LOCATION_SERVICE);
			// getting GPS status
			Boolean isGPSEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			// getting network status
			Boolean isNetworkEnabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if (!isGPSEnabled && !isNetworkEnabled) {
				showChoice(getString(R.string.location_services_disabled),
						getString(R.string.location_services_disabled_yes),
						getString(R.string.location_services_disabled_no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// A which of 1 opens the system location-source settings.
								if (which == 1) {
									startActivityForResult(
											new Intent(
													Settings.ACTION_LOCATION_SOURCE_SETTINGS),
											0);

								}
							}
						});
				locationServicesDisabled();
			} else { // something is enabled
				if (isNetworkEnabled) {// if network lookup is enabled then it
										// starts to listen (updates at least
										// 1000 ms and 1 meter apart)
					locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, 1000, 1,
							locationListener);
					if (locationManager != null) { // if not null then assign
													// value to location from the
													// provider NETWORK
						getLocationReturn = locationManager
								.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					}
				}
				if (isGPSEnabled) { // if gps lookup is enabled then it starts to
									// listen (updates at least 1000 ms and
									// 1 meter apart)
					if (getLocationReturn == null) {
						locationManager.requestLocationUpdates(
								LocationManager.GPS_PROVIDER, 1000, 1,
								locationListener);
						if (locationManager != null) { // if not null then
														// assign value to
														// location from the
														// provider GPS
							getLocationReturn = locationManager
									.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						}
					}
				}
				locationServicesEnabled();
			}
		} catch (Exception e) {
			BugSenseHandler.sendException(e);
		}

		// Fall back to the last location reported by the listener
		if (getLocationReturn == null) {
			if (lastKnownLocation != null) {
				getLocationReturn = lastKnownLocation;
			}
		}
		return getLocationReturn;
	}

	/**
	 * Nulling the listener makes the next getLocation build a fresh one rather than reuse an
	 * unregistered instance.
	 */
	public void stopListeningLocation() { // This stops the location lookup
		if (locationListener != null) {
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			locationManager.removeUpdates(locationListener);
			locationListener = null;
		}
	}

	public void locationServicesDisabled() { // Turns off the my-location layer
												// when no location services
												// are enabled
		firstLocationFound = false;
		if (mMap != null)
			mMap.setMyLocationEnabled(false);
		hideSpinner();
	}

	public void locationServicesEnabled() {
	}

	/**
	 * Only the first fix after start, or after services were disabled, reveals the panel, hides
	 * the spinner and re-enables the my-location layer.
	 */
	public void locationChanged() { // On the first location update, shows the
									// address background and the my-location layer
		if (!firstLocationFound) {
			hideBackground(false);
			hideSpinner();
			firstLocationFound = true;
			mMap.setMyLocationEnabled(true);
		}
	}

	class LocationUpdater implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			// Keeps whichever of the new and stored fixes Geo.pickBest returns, then runs the
			// first-fix handling.
			lastKnownLocation = Geo.pickBest(location, lastKnownLocation, 1000,
					1);
			locationChanged();
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	// end location section

	protected void hideBackground(boolean should_hide) {
		// Acts only on a real state change, so repeated move events do not re-run
		// hideLinearLayout. The flag stores the last should_hide value.
		if (should_hide != background_is_hidden) {
			hideLinearLayout(should_hide, addressBackground);
			background_is_hidden = should_hide;
		}
	}

	public void MotionDown(MotionEvent ev) {
	}

	/**
	 * Moving a finger over the map hides the address panel and lifting it shows the panel again;
	 * the other touch phases change nothing.
	 */
	public void ActionMove(MotionEvent event) {
		hideBackground(true);
	}

	public void MotionPointerUp(MotionEvent event) {
	}

	public void MotionPointerDown(MotionEvent event) {
	}

	public void MotionUp(MotionEvent ev) {
		hideBackground(false);
	}

	@Inject.Listener
	public void addressButton_OnClick(View v) {
		// Opens the street-number dialog only when a geocoded address exists and
		// localizeAddressPrompt produced an input field.
		if (mMarkedLocation != null) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			EditText input = localizeAddressPrompt(alert);
			if (input != null) {

				// This placeholder only makes the positive button exist; after show() its listener
				// is replaced by CustomListener, so an empty entry leaves the dialog open instead
				// of the default dismiss.
				alert.setPositiveButton(
						getString(R.string.dilag_create_trip_accept),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								// Handled by CustomListener once the dialog is shown
							}
						});

				final AlertDialog dialog = alert.create();
				dialog.show();
				// Forces the soft keyboard to stay visible once the number field gains focus.
				input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							dialog.getWindow()
									.setSoftInputMode(
											WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}
					}
				});
				// getButton needs the dialog to be shown first, which is why the replacement
				// happens after show().
				Button theButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				theButton.setOnClickListener(new CustomListener(dialog, input
						.getId()));
			}
		}
	}

	/**
	 * Builds the dialog text from the marked address. For the "CO" country code the message is the
	 * street alone, under the full title. Elsewhere, street "Main St" with postal code "1234"
	 * gives "Main St 1234", and without a postal code the street alone is used; the title changes
	 * when the credentials' rtaxi value contains a set substring.
	 */
	private EditText localizeAddressPrompt(AlertDialog.Builder alert) {
		EditText input = null;
		// Returning null means no prompt is shown: this happens whenever no street is known.
		if ("CO".equals(mMarkedLocation.getCountryCode())) {
			if (mLastKnownThroughfare == null
					|| mLastKnownThroughfare.equals("")) {
				return input;
			}
			alert.setMessage(mLastKnownThroughfare);
			alert.setTitle(getString(R.string.dilag_create_trip_title_full));
		} else {
			if (mMarkedLocation != null && mLastKnownThroughfare != null
					&& !mLastKnownThroughfare.equals("")
					&& mMarkedLocation.getPostalCode() != null) {
				alert.setMessage(mLastKnownThroughfare + " "
						+ parseStreetNumber(mMarkedLocation));
			} else {
				if (mLastKnownThroughfare == null
						|| mLastKnownThroughfare.equals("")) {
					return input;
				}
				alert.setMessage(mLastKnownThroughfare);
			}
			alert.setTitle(getString(R.string.dilag_create_trip_tittle));
			if (dS.credentials().rtaxi.contains("tuvsud"))
				alert.setTitle(getString(R.string.dilag_create_trip_tittle_alternative));
		}

		input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		// CustomListener finds the field through this same TEXT_ID.
		input.setId(TEXT_ID);
		alert.setView(input);
		return input;
	}

	private static final int TEXT_ID = 0;

	class CustomListener implements View.OnClickListener {
		EditText input;
		private final AlertDialog dialog;

		public CustomListener(AlertDialog dialog, int textId) {
			this.dialog = dialog;
		}

		/**
		 * An empty entry shows a short message and keeps the dialog open; otherwise the address is
		 * saved, CreateTripActivity starts, and both the dialog and this activity close.
		 */
		@Override
		public void onClick(View v) {
			EditText input = (EditText) dialog.findViewById(TEXT_ID);

			if (input.getText().length() == 0) {
				showMessage(R.string.error_create_trip_street_number_empty,
						Toast.LENGTH_SHORT);
			} else {

				saveData(input);
				Intent intent = new Intent(MainActivity.this,
						CreateTripActivity.class);
				startActivity(intent);
				dialog.dismiss();
				finish();
			}
		}
	}

	/**
	 * The value appended after the street in the prompt is the address's postal code.
	 */
	private String parseStreetNumber(Address address) {
		return address.getPostalCode();
	}

	/*
	 * Looks up the address at the given position and shows its street
	 */
	public void getAddress(LatLng latLong) {
		// Each camera move issues its own lookup, and every result overwrites the marked address,
		// so whichever answer arrives last is kept. An empty result list leaves the searching text
		// and the previous marked address in place.
		dS
				.geocodeGoogle(String.valueOf(latLong.latitude),
                    String.valueOf(latLong.longitude),
						new Async.Observer<UserProtocol.AddressGoogleResponse>() {
							@Override
							public void onError(Throwable ex) {
								hideSpinner();
								showError(ex);
							}

							@Override
							public void onResult(
									UserProtocol.AddressGoogleResponse addresses) {
								if (addresses != null) {
									if (!addresses.retList.isEmpty()) {
										mMarkedLocation = addresses.retList
												.get(0);
										String thoroughfare = mMarkedLocation
												.getThoroughfare();
										calle.setText(thoroughfare);
										mLastKnownThroughfare = thoroughfare;
									}
								}
							}
						});
	}

	/*
	 * =============================== Google Location Services Handling
	 * ===============================
	 */

	/*
	 * Set up the location client if it is needed
	 */
	private void setUpLocationClientIfNeeded() {
		// Created once with the application context; this activity serves as both connection and
		// failure callback.
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(getApplicationContext(), this, // ConnectionCallbacks
					this); // OnConnectionFailedListener
		}
	}

	/*
	 * Callback called when disconnected from Google Play Services.
	 */
	@Override
	public void onDisconnected() {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	// ---------------------------------------------------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so that initMapMarker can collapse the search item when a new intent arrives.
		mOptionsMenu = menu;
		android.view.MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_action_bar, menu);
		this.initAddressSearcher(menu);
		if (mDrawerToggle != null)
			mDrawerToggle.syncState();
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Binds the search view to this activity's searchable configuration and starts it collapsed.
	 */
	private void initAddressSearcher(Menu menu) {
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView) MenuItemCompat
				.getActionView(searchItem);
		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(getComponentName()));
		MenuItemCompat.collapseActionView(searchItem);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Hide the how-to if cancel is pressed
		if (howToVisible) {
			// Any action-bar item dismisses a visible how-to before the drawer toggle gets to
			// handle the item.
			hideHowTo(true);
		}
		return (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) ? true
				: super.onOptionsItemSelected(item);
	}

	public void clearData() {
		// Resets the shared trip so that screens opened from the drawer start without a half-built
		// address.
		Trip.clear();
	}

	public void saveData(EditText input) {
		Trip trip = Trip.getInstance();
		// The origin also records city, country code and country name from the geocoded address,
		// while the destination stores only street, number, coordinates and the address object.
		if (!mIsChoosingDestination) {
			trip.getAddressFrom().setStreet(mLastKnownThroughfare);
			trip.getAddressFrom().setStreetNumber(input.getText().toString());
			trip.getAddressFrom().setCityCode(mMarkedLocation.getAdminArea());
			trip.getAddressFrom().setCountryCode(
					mMarkedLocation.getCountryCode());
			trip.getAddressFrom().setCountryName(
					mMarkedLocation.getCountryName());
			// TODO: Add complement
			trip.getAddressFrom().setLatitude(xy.latitude);
			trip.getAddressFrom().setLongitude(xy.longitude);
			trip.getAddressFrom().setAddress(mMarkedLocation);
		} else {
			trip.getAddressTo().setStreet(mLastKnownThroughfare);
			trip.getAddressTo().setStreetNumber(input.getText().toString());
			// TODO: This is destination !!
			// TODO: Add complement
			trip.getAddressTo().setLatitude(xy.latitude);
			trip.getAddressTo().setLongitude(xy.longitude);
			trip.getAddressTo().setAddress(mMarkedLocation);
		}
	}

	@Override
	public void onBackPressed() {
		// In origin mode, a which of 1 in the exit dialog clears the trip and moves the task to
		// the background without finishing the activity; in destination mode, back returns to
		// CreateTripActivity and closes this screen.
		if (!mIsChoosingDestination) {
			this.showChoice(getString(R.string.do_you_want_to_exit),
					getString(R.string.do_you_want_to_exit_yes),
					getString(R.string.do_you_want_to_exit_no),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 1) {
								MainActivity.this.clearData();
								// Hide this activity and move to background
								MainActivity.this.moveTaskToBack(true);
							}
						}
					});
		} else {
			Intent intent = new Intent(MainActivity.this,
					CreateTripActivity.class);
			startActivity(intent);
			this.finish();
		}
	}

	interface MENU {
		int LOGOUT = 1;
	}

	interface DIALOG {
		int TRIP = 1;
	}

	interface NOTIF {
		int NEW_TRIP = 1;
	}

	@Override
	public boolean onSearchRequested() {
		Bundle appData = new Bundle();
		// Opens search with an empty app-data bundle; returning true marks the request as handled.
		startSearch(null, false, appData, false);
		return true;
	}

	@Override
	public void onNetworkStatusChange(boolean isConnected) {
		// Shows a no-connection banner while offline and hides it once the connection returns.
		if (isConnected) {
			this.hideDropdownAlert();
		} else {
			this.showDropdownAlert(getString(R.string.error_no_connection));
		}
	}

	@Override
	public void onConnected(Bundle dataBundle) {
		// Skipped for "show" intents so that the camera move to a searched address is not
		// overridden once the client connects.
		if (!"show".equals(this.getIntent().getAction())) {
			moveMapToCurrentLocation();
		}
	}

	@Inject.Listener
	public void lytHowTo_OnClick(View v) {
		// Hides the how-to and prompts the user to move the map; clicks do nothing while it is
		// hidden.
		if (howToVisible) {
			hideHowTo(true);
			showMessage(R.string.move_the_map);
		}
	}

	public void hideHowTo(Boolean should_hide) {
		// howToVisible always holds the opposite of the last should_hide value.
		howToVisible = !should_hide;
		hideLinearLayout(should_hide, lytHowTo);
	}

	/* Registers the device with Google Cloud Messaging in the background */
	public void registerInBackground() {
		// Registration runs off the main thread; on success the id is stored through dS and the
		// session saved, and an IOException is sent to the crash reporter. The returned message is
		// discarded because onPostExecute is empty.
		new AsyncTask() {
			@Override
			protected String doInBackground(Object... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					regid = gcm
							.register("YOUR_GCM_SENDER_ID");
					msg = "Device registered, registration ID=" + regid;

					dS.setRegistration(regid);
					dS.saveSession();
				} catch (IOException ex) {
					BugSenseHandler.sendException(ex);
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(Object msg) {
			}
		}.execute(null, null, null);
	}

}
