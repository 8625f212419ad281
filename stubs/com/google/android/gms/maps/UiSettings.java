// A stand-in for Google Maps' UiSettings (com.google.android.gms.maps): the map's on-screen
// controls, kept as flags.
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean mZoomControlsEnabled = true;
	private boolean mCompassEnabled = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControlsEnabled = enabled;
	}

	public boolean isZoomControlsEnabled() {
		return mZoomControlsEnabled;
	}

	public void setCompassEnabled(boolean enabled) {
		mCompassEnabled = enabled;
	}

	public boolean isCompassEnabled() {
		return mCompassEnabled;
	}
}
