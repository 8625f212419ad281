/*
 * Second step of rating a trip. The previous screen passes an experience value and an operation
 * id. A bad experience (value 1) shows one layout, and any other value shows another and may
 * prompt an app rating. The chosen radio button is turned into a score, sent to the data service,
 * and the user is returned to the main screen whatever the outcome.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.notifications.AppRater;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

public class CalificationStep2Activity extends UserFragmentActivity
{
	private RadioGroup options;
	private Integer exp;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		// Always keep setting the activity
		PassengerMessageHandler.instance().setActivity(this);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// getInt gives 0 when the key is absent, which counts as a good experience here.
		exp = extras.getInt("experience");
		mOpId = extras.getLong("opId");

		// Si la experiencia es mala
		if (exp == 1)
		{
			setContentView(R.layout.bad_experience);
		} else
		{
			setContentView(R.layout.good_experience);
			AppRater.attemptShowingRater(CalificationStep2Activity.this);
		}
		options = (RadioGroup) findViewById(R.id.options);
		// Called after setContentView, so the chosen layout's views already exist.
		Inject.into(this);
		mActivityTitleId = R.string.sherlock__calification;
	}

	public void sendRating(View view)
	{
		// If no button is checked, no branch matches and nothing is sent.
		int selectedId = options.getCheckedRadioButtonId();
		if (selectedId == R.id.radio1)
		{
			this.calificate(1);
		} else if (selectedId == R.id.radio2)
		{
			this.calificate(2);
		} else if (selectedId == R.id.radio3)
		{
			this.calificate(3);
		} else if (selectedId == R.id.radio4)
		{
			this.calificate(4);
		}
	}

	private void calificate(Integer stars)
	{
		if (exp == 1)
		{
			this.experienceReview(mOpId, stars);
		} else
		{
			// Bad ratings map to 1–4 and good ones to 5–8; for example, radio3 on the good layout
			// sends 7.
			this.experienceReview(mOpId, stars + 4);
		}
	}

	/*
	 * Sends the rating for the trip and then returns to the main screen.
	 */
	public void experienceReview(Long opId, Integer calification)
	{
		showSpinner();
		dS.calificateUser(opId, calification, new Async.Observer<Void>()
		{
			@Override
			public void onResult(Void model)
			{
				hideSpinner();
				showMessage(getString(R.string.thanks_for_rating));
				goToMyMain();
			}

			@Override
			public void onError(Throwable ex)
			{
				hideSpinner();
				// A failed send still leaves the screen, just without the thank-you message.
				goToMyMain();
			}
		});
	}

	private void goToMyMain()
	{
		// Set before MainActivity starts, so the trip list reloads and reflects the new rating.
		ListTripsActivity.refresh = true;
		// Launch main activity
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
