package com.zenvobex.android;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenvobex.android.genericpassenger.activity.CalculatorTripActivity;
import com.zenvobex.android.genericpassenger.activity.MainActivity;
import com.google.android.gms.maps.SupportMapFragment;

/**
 * Map fragment whose view passes touch gestures to its screen before the map sees them: in
 * CalculatorTripActivity through TouchableWrapper, in MainActivity through MainTouchWrapper, which
 * does the same for MainActivity. The map still receives every event.
 */
public class MainMySupportMapFragment extends SupportMapFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mapView = super.onCreateView(inflater, container, savedInstanceState);
		FrameLayout wrapper;
		if (getActivity() instanceof CalculatorTripActivity) {
			wrapper = new TouchableWrapper(getActivity());
		} else {
			wrapper = new MainTouchWrapper(getActivity());
		}
		if (mapView != null) {
			wrapper.addView(mapView);
		}
		return wrapper;
	}

	/**
	 * TouchableWrapper's counterpart for MainActivity; outside a MainActivity it only passes the
	 * events on.
	 */
	static class MainTouchWrapper extends FrameLayout {

		MainTouchWrapper(Context context) {
			super(context);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			if (getContext() instanceof MainActivity) {
				MainActivity activity = (MainActivity) getContext();
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					MainActivity.mMapIsTouched = true;
					activity.MotionDown(event);
					break;
				case MotionEvent.ACTION_UP:
					MainActivity.mMapIsTouched = false;
					activity.MotionUp(event);
					break;
				case MotionEvent.ACTION_MOVE:
					activity.ActionMove(event);
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					activity.MotionPointerDown(event);
					break;
				case MotionEvent.ACTION_POINTER_UP:
					MainActivity.mMapIsTouched = false;
					activity.MotionPointerUp(event);
					break;
				}
			}
			return super.dispatchTouchEvent(event);
		}
	}
}
