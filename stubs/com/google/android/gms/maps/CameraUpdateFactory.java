// A stand-in for Google Maps' CameraUpdateFactory (com.google.android.gms.maps).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	static final float MIN_ZOOM = 2f;
	static final float MAX_ZOOM = 21f;

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLng(final LatLng target) {
		return new CameraUpdate() {
			@Override
			CameraPosition applyTo(CameraPosition current) {
				return new CameraPosition(target, current.zoom);
			}
		};
	}

	public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
		return new CameraUpdate() {
			@Override
			CameraPosition applyTo(CameraPosition current) {
				return new CameraPosition(target, clampZoom(zoom));
			}
		};
	}

	/**
	 * Centres on the bounds and picks the zoom at which their larger span fills a 256 px tile (the
	 * padding in pixels is not modelled, there is no rendered map).
	 */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, int padding) {
		return new CameraUpdate() {
			@Override
			CameraPosition applyTo(CameraPosition current) {
				double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
						bounds.northeast.longitude - bounds.southwest.longitude);
				float zoom = span > 0 ? (float) (Math.log(360.0 / span) / Math.log(2)) : MAX_ZOOM;
				return new CameraPosition(bounds.getCenter(), clampZoom(zoom));
			}
		};
	}

	public static CameraUpdate zoomTo(final float zoom) {
		return new CameraUpdate() {
			@Override
			CameraPosition applyTo(CameraPosition current) {
				return new CameraPosition(current.target, clampZoom(zoom));
			}
		};
	}

	static float clampZoom(float zoom) {
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}
}
