/*
 * Lets the user estimate a trip's price by dragging a map. The activity connects a Play Services
 * location client on resume and drops it on pause. Each camera move reverse-geocodes the map
 * centre into the street label and stores it in xy. The first click on the address panel drops the
 * origin marker at xy and the second drops the destination marker. The data service then returns
 * the route, which is drawn as grey segments. The camera is framed on both points, and the price
 * comes from the route distance. TouchableWrapper forwards raw touches into MotionDown, ActionMove
 * and MotionUp, so the address panel hides while dragging and returns on release.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.graphics.Color;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.backend.price.calculator.StrategyPrice;
import com.zenvobex.backend.price.calculator.StrategyPriceAR;
import com.zenvobex.backend.service.UserProtocol;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

public class CalculatorTripActivity extends UserFragmentActivity implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationListener
{
	/**
	 * Updates are requested every 5 seconds, and are accepted as often as every 16 ms when other
	 * clients trigger them.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create().setInterval(5000) // 5
																								// seconds
			.setFastestInterval(16) // 16ms = 60fps
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

	private GoogleMap mMap;
	/**
	 * Static so TouchableWrapper can set it directly: true on the first finger down, false on the
	 * last finger up or on any extra finger lifting.
	 */
	public static boolean mMapIsTouched;

	private LocationClient mLocationClient;

	ActionMode mMode;

	@Inject.Content
	public LinearLayout addressBackground;

	@Inject.Content
	public LinearLayout statisticsMenu;

	@Inject.Content
	public TextView addressText;

	@Inject.Content
	public ImageView destinationButton;

	@Inject.Content
	public ImageView originButton;

	@Inject.Content
	public TextView priceText;

	@Inject.Content
	public TextView distanceText;

	@Inject.Content
	public TextView durationText;

	@Inject.Content
	public TextView calle;

	@Inject.Content
	public ImageView zoomInButton;

	@Inject.Content
	public ImageView zoomOutButton;

	@Inject.Content
	public Button resetButton;

	/**
	 * The current camera target, set on every camera change; the origin and destination buttons
	 * take their marker position from it.
	 */
	private LatLng xy;
	// For use in origin selection
	private LatLng origin;
	private LatLng destination;
	private Address address;
	private Location location;
	/**
	 * Starts as true so that the first hideBackground(false) call, from the first location fix,
	 * really shows the panel.
	 */
	private boolean background_is_hidden = true;
	private boolean first_location_found = false;
	private boolean origin_selected = false;
	private boolean destination_selected = false;
	private int distance;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calculator_trip);
		addressBackground.bringToFront();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		setUpMapIfNeeded();
		setUpLocationClientIfNeeded();
		// A connect on every resume pairs with the disconnect in onPause; onConnected then starts
		// the location updates.
		mLocationClient.connect();

	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (mLocationClient != null)
		{
			mLocationClient.disconnect();
		}
	}

	/**
	 * Any failure here is only reported: a null provider or no last known location, for example.
	 * The camera is still zoomed to level 16 in the finally block, so the map is never left at its
	 * default zoom.
	 */
	private void moveMapToCurrentLocation()
	{
		try
		{

			// Get LocationManager object from System Service
			// LOCATION_SERVICE
			LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

			// Create a criteria object to retrieve provider
			Criteria criteria = new Criteria();

			// Get the name of the best provider
			String provider = locationManager.getBestProvider(criteria, true);

			// Get Current Location
			location = locationManager.getLastKnownLocation(provider);
			double latitude = location.getLatitude();

			// Get longitude of the current location
			double longitude = location.getLongitude();

			// Create a LatLng object for the current location
			LatLng latLng = new LatLng(latitude, longitude);

			mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));

		} catch (Exception e)
		{
			BugSenseHandler.sendException(e);
		} finally
		{
			mMap.animateCamera(CameraUpdateFactory.zoomTo(16));
		}
	}

	private void setUpMapIfNeeded()
	{
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null)
		{
			mMap = ((SupportMapFragment) getSupportFragmentManager().
					findFragmentById(R.id.map)).getMap();
			// Without a map there is nothing to set up; the next resume tries again.
			if (mMap == null)
			{
				return;
			}
			mMap.setMyLocationEnabled(true);
			// Disable zoom buttons
			mMap.getUiSettings().setZoomControlsEnabled(false);
			// Disable compass
			mMap.getUiSettings().setCompassEnabled(false);
			// Move camera to current location

			moveMapToCurrentLocation();
		}
		// The listener is set on every resume, not only when the map is first created, and each
		// set replaces the previous one.
		mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()
		{

			@Override
			public void onCameraChange(CameraPosition arg0)
			{
				calle.setText(getString(R.string.searching));
				xy = arg0.target;
				getAddress(xy);

			}
		});
	}

	// This method is for displaying the address corresponding to the LatLong
	public void getAddress(LatLng latLong)
	{
		// Each camera change starts a separate request, so the label shows whichever response
		// arrives last. Only the first result's thoroughfare is used, and an empty result list
		// leaves the searching text in place.
		dS.geocodeGoogle(String.valueOf(latLong.latitude), String.valueOf(latLong.longitude),
				new Async.Observer<UserProtocol.AddressGoogleResponse>()
				{

					@Override
					public void onError(Throwable ex)
					{
						hideSpinner();
						showError(ex);

					}

					@Override
					public void onResult(UserProtocol.AddressGoogleResponse addrGResponse)
					{
						if (addrGResponse != null && !addrGResponse.retList.isEmpty())
						{
							address = addrGResponse.retList.get(0);
							calle.setText(address.getThoroughfare());
						}
					}
				});

	}

	/**
	 * Sets up the location client if it is not already set up
	 */
	private void setUpLocationClientIfNeeded()
	{
		if (mLocationClient == null)
		{
			mLocationClient = new LocationClient(
					getApplicationContext(),
					this, // ConnectionCallbacks
					this); // OnConnectionFailedListener
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		// Do nothing
	}

	/**
	 * On the first location update, hides the spinner, shows the address
	 * background and tells the user to move the map.
	 * */
	@Override
	public void onLocationChanged(Location arg0)
	{
		if (!first_location_found)
		{
			hideSpinner();
			hideBackground(false);
			showMessage(R.string.move_the_map);
			first_location_found = true;
		}
	}

	/**
	 * Our activity is now able to get location updates from the service, this
	 * callback tells us that the client has asynchronously connected with the
	 * service !!
	 * */
	@Override
	public void onConnected(Bundle arg0)
	{
		// When we are connected, lets request location updates from the service
		mLocationClient.requestLocationUpdates(REQUEST, this);
	}

	@Override
	public void onDisconnected()
	{
		// Let's not do anything ....
	}

	protected void hideBackground(boolean should_hide)
	{
		// Skips redundant show or hide animations, and once a destination is chosen it keeps the
		// panel in its state, whatever touches follow.
		if ((should_hide != background_is_hidden) && (!destination_selected))
		{
			hideLinearLayout(should_hide, addressBackground);
			background_is_hidden = should_hide;
		}
	}

	public void MotionDown(MotionEvent event)
	{

	}

	@Inject.Listener
	public void resetButton_OnClick(View v)
	{
		hideLinearLayout(true, statisticsMenu);
		// Removes both markers and every route segment before the user starts a new selection.
		mMap.clear();
		originButton.setVisibility(View.VISIBLE);
		destinationButton.setVisibility(View.GONE);
		addressText.setText(getString(R.string.origin_address));
		moveMapToCurrentLocation();
		showMessage(R.string.move_the_map);
		origin_selected = false;
		destination_selected = false;
		hideBackground(false);
	}

	@Inject.Listener
	public void zoomInButton_OnClick(View v)
	{
		mMap.animateCamera(CameraUpdateFactory.zoomTo(mMap.getCameraPosition().zoom + 1));
	}

	@Inject.Listener
	public void zoomOutButton_OnClick(View v)
	{
		mMap.animateCamera(CameraUpdateFactory.zoomTo(mMap.getCameraPosition().zoom - 1));
	}

	public void ActionMove(MotionEvent event)
	{
		hideBackground(true);
	}

	@Inject.Listener
	public void addressBackground_OnClick(View v)
	{
		// The same panel click selects the origin first and then the destination, depending on
		// whether an origin is already set.
		if (origin_selected)
		{
			destinationButton_OnClick(v);
		} else
		{
			originButton_OnClick(v);
		}
	}

	@Inject.Listener
	public void originButton_OnClick(View v)
	{
		try
		{
			showMessage(R.string.origin_selected);
			// If the camera has never moved, xy is still null and the marker call throws; the
			// catch reports it, and the state stays unchanged.
			mMap.addMarker(new MarkerOptions().position(xy).icon(
					BitmapDescriptorFactory.fromResource(R.drawable.origin_marker)));

			originButton.setVisibility(View.GONE);
			destinationButton.setVisibility(View.VISIBLE);
			addressText.setText(getString(R.string.destination_address));
			origin = xy;
			origin_selected = true;
		} catch (Exception e)
		{
			BugSenseHandler.sendException(e);
		}
	}

	@Inject.Listener
	public void destinationButton_OnClick(View v)
	{
		showMessage(R.string.destination_selected);
		mMap.addMarker(new MarkerOptions().position(xy).icon(
				BitmapDescriptorFactory.fromResource(R.drawable.destination_marker)));
		destinationButton.setVisibility(View.GONE);
		destination = xy;
		// The route request runs asynchronously, so the two lines after this call run before the
		// route is drawn or the price is shown.
		dS.getDirections(origin, destination, new Async.Observer<UserProtocol.AddressMarkPointGoogleResponse>()
		{

			@Override
			public void onError(Throwable arg0)
			{
				showError(arg0);
			}

			@Override
			public void onResult(UserProtocol.AddressMarkPointGoogleResponse model)
			{
				distanceText.setText(model.distanceText);
				durationText.setText(model.duration);
				distance = model.distance;
				// Draws one segment for each consecutive pair of points: 3 points give 2 segments.
				// An empty or single-point list draws nothing.
				for (int i = 0; i < model.polyz.size() - 1; i++)
				{
					LatLng src = model.polyz.get(i);
					LatLng dest = model.polyz.get(i + 1);

					// mMap is the Map Object
					mMap.addPolyline(new PolylineOptions().add(
							new LatLng(src.latitude, src.longitude),
							new LatLng(dest.latitude, dest.longitude)).width(5)
							.color(Color.GRAY).geodesic(true));
				}
				double maxLatitude = Math.max(origin.latitude, destination.latitude);
				double minLatitude = Math.min(origin.latitude, destination.latitude);
				double maxLongitude = Math.max(origin.longitude, destination.longitude);
				double minLongitude = Math.min(origin.longitude, destination.longitude);

				// Centres on the midpoint first; for example, latitudes -34.6 and -34.4 give
				// -34.5. The bounds animation below then fits both points with 30 px padding.
				mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng((maxLatitude + minLatitude) / 2, (maxLongitude + minLongitude) / 2)));
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				builder.include(origin);
				builder.include(destination);
				LatLngBounds bounds = builder.build();
				mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 30));
				// The price depends only on the route distance returned by the service.
				StrategyPrice prices = new StrategyPriceAR(distance);
				hideLinearLayout(false, statisticsMenu);
				priceText.setText(prices.calculatePrice().toString());
			}
		});
		// This must come before destination_selected is set, because hideBackground does nothing
		// once a destination is selected.
		hideBackground(true);
		destination_selected = true;
	}

	public void MotionPointerDown(MotionEvent ev)
	{

	}

	public void MotionPointerUp(MotionEvent ev)
	{

	}

	/**
	 * Shows the panel again when the finger lifts, unless a destination has already been chosen.
	 */
	public void MotionUp(MotionEvent event)
	{
		hideBackground(false);
	}
}
