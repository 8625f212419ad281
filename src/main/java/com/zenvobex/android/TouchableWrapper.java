package com.zenvobex.android;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.zenvobex.android.genericpassenger.activity.CalculatorTripActivity;

/**
 * Wraps a map view so touch gestures reach CalculatorTripActivity before the map sees them; the
 * context passed in must be that activity or every cast below throws.
 */
public class TouchableWrapper extends FrameLayout
{

	Context objcontext;

	public TouchableWrapper(Context context)
	{
		super(context);
		this.objcontext = context;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			// when the map is touched set our flag to true
			CalculatorTripActivity.mMapIsTouched = true;
			((CalculatorTripActivity) objcontext).MotionDown(event);

			break;

		case MotionEvent.ACTION_UP:

			// Once the screen is no longer touched set our flag to false
			CalculatorTripActivity.mMapIsTouched = false;
			((CalculatorTripActivity) objcontext).MotionUp(event);

			break;
		case MotionEvent.ACTION_MOVE:
			((CalculatorTripActivity) objcontext).ActionMove(event);

			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			((CalculatorTripActivity) objcontext).MotionPointerDown(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Once the screen is no longer touched set our flag to false
			CalculatorTripActivity.mMapIsTouched = false;
			((CalculatorTripActivity) objcontext).MotionPointerUp(event);
			break;

		}
		// The event is always passed on, so the map still pans and zooms normally.
		return super.dispatchTouchEvent(event);
	}
}
