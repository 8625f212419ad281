/*
 * Shows the user's balance as a number that counts up on screen. onCreate asks the data service
 * for the balance and stores it in amount; a balance of at least 1 starts a Runnable that reposts
 * itself on the main-thread Handler with a 1 ms delay. Each run adds one to counter and shows it,
 * until counter reaches amount. onDestroy removes the pending Runnable so it stops updating the
 * view.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.backend.service.UserProtocol;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

public class BalanceProgramActivity extends UserFragmentActivity
{
	@Inject.Content
	public TextView balanceAmount;

	private Integer counter = 0;
	private Integer amount;
	Handler mH = new Handler();
	boolean mPolling = false;
	boolean fixCounter = false;
	Runnable mPollRunnable = new Runnable()
	{

		@Override
		public void run()
		{
			// Stops once counter reaches amount, so the last value shown is amount.
			if (counter >= amount)
			{
				stopPolling();
			} else
			{

				counter++;
				// Skip ahead so the count-up animation does not take too long
				if (counter == 800 && !fixCounter)
				{
					// For example, with amount 5000 the display counts 1 to 800, jumps to 4970 and
					// counts on to 5000; fixCounter makes the jump happen only once.
					counter = amount - 30;
					fixCounter = true;
				}
				balanceAmount.setText(String.valueOf(counter));

				// Reposting itself keeps the count going one step at a time; stopPolling breaks
				// the chain by removing the pending post.
				mH.postDelayed(this, 1);
			}

		}
	};

	// Start counting up
	private void startPolling()
	{
		// Posting only when not already polling keeps a second call from starting a second chain
		// that would count twice as fast.
		if (!mPolling)
		{
			mH.post(mPollRunnable);
		}
		mPolling = true;
	}

	// Stop counting up
	private void stopPolling()
	{
		mPolling = false;
		mH.removeCallbacks(mPollRunnable);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance_program);

		// Always keep setting the activity
		PassengerMessageHandler.instance().setActivity(this);

		dS.getBalance(new Async.Observer<UserProtocol.BalanceResponse>()
		{

			@Override
			public void onResult(UserProtocol.BalanceResponse result)
			{
				amount = Integer.valueOf(result.balance);
				// A zero or negative balance never starts the count, so the TextView keeps its
				// layout text.
				if (amount >= 1)
				{
					startPolling();
				}

			}

			@Override
			public void onError(Throwable ex)
			{
				showError(ex);
			}
		});

		mActivityTitleId = R.string.sherlock__profile_balance_program;
	}

	@Override
	protected void onDestroy()
	{
		stopPolling();
		super.onDestroy();
	}

}
