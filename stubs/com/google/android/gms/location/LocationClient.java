// A stand-in for Google Play services' LocationClient (com.google.android.gms.location). Instead of
// the Play services host program it asks the device's own android.location.LocationManager: the
// last location comes from the GPS provider, then the network provider, and requested updates are
// forwarded from both. Callbacks arrive on the main looper, as the real client delivers them.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {

	private static final String TAG = "LocationClient";
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final Context mContext;
	private final ConnectionCallbacks mCallbacks;
	private final OnConnectionFailedListener mFailedListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Map<LocationListener, android.location.LocationListener> mListeners =
			new HashMap<LocationListener, android.location.LocationListener>();

	private boolean mConnecting;
	private boolean mConnected;

	public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		mContext = context;
		mCallbacks = callbacks;
		mFailedListener = failedListener;
	}

	/** Connects in the background; onConnected (or onConnectionFailed) follows on the main looper. */
	@Override
	public void connect() {
		if (mConnected || mConnecting) {
			return;
		}
		mConnecting = true;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mConnecting) {
					return; // disconnected before the connection came up
				}
				mConnecting = false;
				if (getLocationManager() == null) {
					if (mFailedListener != null) {
						mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
					}
					return;
				}
				mConnected = true;
				if (mCallbacks != null) {
					mCallbacks.onConnected(null);
				}
			}
		});
	}

	/** Drops every update request; like the real client it does not call onDisconnected. */
	@Override
	public void disconnect() {
		mConnecting = false;
		mConnected = false;
		LocationManager manager = getLocationManager();
		for (android.location.LocationListener listener : mListeners.values()) {
			if (manager != null) {
				manager.removeUpdates(listener);
			}
		}
		mListeners.clear();
	}

	@Override
	public boolean isConnected() {
		return mConnected;
	}

	/** The device's last known location (GPS first, then network), or null when none is known. */
	public Location getLastLocation() {
		checkConnected();
		LocationManager manager = getLocationManager();
		for (String provider : PROVIDERS) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null) {
					return location;
				}
			} catch (SecurityException | IllegalArgumentException e) {
				Log.w(TAG, "no last location from " + provider + ": " + e);
			}
		}
		return null;
	}

	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		checkConnected();
		removeLocationUpdates(listener);
		LocationManager manager = getLocationManager();
		android.location.LocationListener forwarder = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				if (mConnected && mListeners.containsKey(listener)) {
					listener.onLocationChanged(location);
				}
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		mListeners.put(listener, forwarder);
		long minTime = Math.max(request.getFastestInterval(), 0);
		for (String provider : PROVIDERS) {
			try {
				if (manager.getProvider(provider) != null) {
					manager.requestLocationUpdates(provider, minTime, 0f, forwarder, Looper.getMainLooper());
				}
			} catch (SecurityException | IllegalArgumentException e) {
				Log.w(TAG, "no updates from " + provider + ": " + e);
			}
		}
		// Like the fused provider, hand over the current fix at once when the device has one.
		final Location last = getLastLocation();
		if (last != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mConnected && mListeners.containsKey(listener)) {
						listener.onLocationChanged(last);
					}
				}
			});
		}
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener forwarder = mListeners.remove(listener);
		LocationManager manager = getLocationManager();
		if (forwarder != null && manager != null) {
			manager.removeUpdates(forwarder);
		}
	}

	private void checkConnected() {
		if (!mConnected) {
			throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
		}
	}

	private LocationManager getLocationManager() {
		return (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}
}
