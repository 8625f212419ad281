/*
 * First rating step after a finished trip: the passenger says whether the experience was good or
 * bad. The answer is kept as the local rating of the trip ("GOOD" or "BAD", which the detail
 * screens show) and CalificationStep2Activity asks for the detail.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.bugsense.trace.BugSenseHandler;
import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;

import me.android.tools.reflect.Inject;

public class CalificationActivity extends UserFragmentActivity {

	/**
	 * Values of the "experience" extra that CalificationStep2Activity reads.
	 */
	private static final int GOOD_EXPERIENCE = 0;
	private static final int BAD_EXPERIENCE = 1;

	@Inject.Content
	public Button goodExperience;
	@Inject.Content
	public Button badExperience;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PassengerMessageHandler.instance().setActivity(this);
		setContentView(R.layout.calification);
		mActivityTitleId = R.string.sherlock__calification;

		// The trip id arrives as a Long; a String or another number is accepted too.
		Object opId = getIntent().getExtras() == null ? null : getIntent().getExtras().get("opId");
		if (opId instanceof Number) {
			mOpId = ((Number) opId).longValue();
		} else if (opId != null) {
			try {
				mOpId = Long.valueOf(opId.toString());
			} catch (NumberFormatException e) {
				BugSenseHandler.sendException(e);
			}
		}
	}

	@Inject.Listener
	public void goodExperience_OnClick(View v) {
		rate(GOOD_EXPERIENCE, "GOOD");
	}

	@Inject.Listener
	public void badExperience_OnClick(View v) {
		rate(BAD_EXPERIENCE, "BAD");
	}

	private void rate(int experience, String rating) {
		long opId = mOpId == null ? 0 : mOpId;
		TripDataSource datasource = new TripDataSource(this);
		datasource.open();
		datasource.updateRating(String.valueOf(opId), rating);
		datasource.close();

		Intent intent = new Intent(this, CalificationStep2Activity.class);
		intent.putExtra("experience", experience);
		intent.putExtra("opId", opId);
		startActivity(intent);
		finish();
	}
}
