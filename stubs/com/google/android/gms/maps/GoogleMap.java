// A stand-in for Google Maps' GoogleMap (com.google.android.gms.maps). There is no map renderer:
// the camera, markers, polylines, settings and listeners are kept in memory. A camera move takes
// effect at once and the camera-change listener hears of it on the main looper, as after a real
// move, so the app's own reactions (its geocoding of the map centre) run.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GoogleMap {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final UiSettings mUiSettings = new UiSettings();
	private final List<Marker> mMarkers = new CopyOnWriteArrayList<Marker>();
	private final List<Polyline> mPolylines = new CopyOnWriteArrayList<Polyline>();

	private volatile CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), CameraUpdateFactory.MIN_ZOOM);
	private volatile OnCameraChangeListener mCameraListener;
	private boolean mMyLocationEnabled;

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		mMarkers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		mPolylines.add(polyline);
		return polyline;
	}

	/** Removes every marker and polyline. */
	public void clear() {
		mMarkers.clear();
		mPolylines.clear();
	}

	public void moveCamera(CameraUpdate update) {
		changeCamera(update);
	}

	/** Without a renderer there is no animation: the camera ends where the animation would. */
	public void animateCamera(CameraUpdate update) {
		changeCamera(update);
	}

	private void changeCamera(CameraUpdate update) {
		final CameraPosition position = update.applyTo(mCamera);
		mCamera = position;
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				OnCameraChangeListener listener = mCameraListener;
				if (listener != null) {
					listener.onCameraChange(position);
				}
			}
		});
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return mMyLocationEnabled;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mCameraListener = listener;
	}

	/** What the app has drawn: the markers on the map now (not part of the real API; for tests). */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(mMarkers);
	}

	/** What the app has drawn: the polylines on the map now (not part of the real API; for tests). */
	public List<Polyline> getPolylines() {
		return new ArrayList<Polyline>(mPolylines);
	}
}
