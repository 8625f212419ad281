// A stand-in for Google Maps' PolylineOptions (com.google.android.gms.maps.model): the description
// of a line to draw on a GoogleMap.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PolylineOptions {

	private final List<LatLng> mPoints = new ArrayList<LatLng>();
	private float mWidth = 10f;
	private int mColor = 0xff000000;
	private boolean mGeodesic;

	public PolylineOptions add(LatLng... points) {
		Collections.addAll(mPoints, points);
		return this;
	}

	public PolylineOptions width(float width) {
		mWidth = width;
		return this;
	}

	public PolylineOptions color(int color) {
		mColor = color;
		return this;
	}

	public PolylineOptions geodesic(boolean geodesic) {
		mGeodesic = geodesic;
		return this;
	}

	public List<LatLng> getPoints() {
		return mPoints;
	}

	public float getWidth() {
		return mWidth;
	}

	public int getColor() {
		return mColor;
	}

	public boolean isGeodesic() {
		return mGeodesic;
	}
}
