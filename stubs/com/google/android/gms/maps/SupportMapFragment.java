// A stand-in for Google Maps' SupportMapFragment (com.google.android.gms.maps): a support-library
// Fragment whose view is a plain, empty FrameLayout (there is no map renderer) and whose GoogleMap
// lives in memory for the fragment's lifetime.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private final GoogleMap mMap = new GoogleMap();

	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		view.setContentDescription("Google Map");
		return view;
	}

	public GoogleMap getMap() {
		return mMap;
	}
}
