// A stand-in for Google Maps' Marker (com.google.android.gms.maps.model): a marker on a GoogleMap,
// kept in memory.
package com.google.android.gms.maps.model;

public final class Marker {

	private volatile LatLng mPosition;
	private final BitmapDescriptor mIcon;

	public Marker(MarkerOptions options) {
		if (options.getPosition() == null) {
			throw new IllegalArgumentException("no position is set for the marker");
		}
		mPosition = options.getPosition();
		mIcon = options.getIcon();
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng position) {
		if (position == null) {
			throw new IllegalArgumentException("latlng cannot be null");
		}
		mPosition = position;
	}

	public BitmapDescriptor getIcon() {
		return mIcon;
	}
}
