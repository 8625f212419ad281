/*
 * Collects card details from the form, checks a few of them, and passes the resulting Card to a
 * ProcessCreditCardActivityController for payment. The amount and operation id come from intent
 * extras in onCreate, and both payment paths use them. Back press asks the user to confirm, and on
 * yes pays the same amount and id in cash instead. The controller is created in onCreate, with or
 * without a Trip depending on the "trip" extra, so every getMyController() call depends on
 * onCreate having run first.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.payment.Card;
import com.zenvobex.backend.activity.DTFragmentActivity;
import com.zenvobex.backend.model.passenger.Trip;

import java.util.Date;

import me.android.tools.reflect.Inject;

public class ProcessCreditCardActivity extends UserFragmentActivity {

	/**
	 * Read once from the "amount" and "opid" extras; a missing key reads as 0.
	 */
	private int mAmount;
	private int mOpid;

	@Inject.Content
	public EditText et_number;

	@Inject.Content
	public EditText et_city;

	@Inject.Content
	public EditText et_state;

	@Inject.Content
	public EditText et_country;

	@Inject.Content
	public EditText et_street;

	@Inject.Content
	public EditText et_zipcode;

	@Inject.Content
	public EditText et_cardnumber;

	@Inject.Content
	public EditText et_namecard;

	@Inject.Content
	public EditText et_exp_month;

	@Inject.Content
	public EditText et_exp_date;

	@Inject.Content
	public EditText et_ccv;

	@Inject.Content
	public Button proceed;

	@Inject.Content
	public CheckBox cb_recurring;


	/**
	 * Casts the inherited mController, which onCreate always sets to this controller type.
	 */
	private ProcessCreditCardActivityController getMyController() {
		return (ProcessCreditCardActivityController) mController;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.process_card);
		// Runs after setContentView, so the annotated view fields are filled from the inflated
		// layout.
		Inject.into(this);

		PassengerMessageHandler.instance().setActivity(this);
		// Assumes the launching intent carries an extras bundle.
		Bundle extras = getIntent().getExtras();
		mAmount = (int) extras.getDouble("amount");
		mOpid = extras.getInt("opid");
		Trip trip= extras.getParcelable("trip");
		if(trip == null)
			mController = new ProcessCreditCardActivityController(this, dS);
		else
			mController = new ProcessCreditCardActivityController(this,dS,trip);
	}

	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// set title
		builder.setTitle(getString(R.string.cancel_credit_payment));

		// set dialog message
		if (getMyController().isPrepayment())
			builder.setMessage(getString(R.string.confirm_cancel_credit_prepayment));
		else
			builder.setMessage(getString(R.string.confirm_cancel_credit_payment));
		// The dialog cannot be dismissed without choosing, so a back press always ends in yes or
		// no.
		builder.setCancelable(false);
		builder.setNeutralButton(getString(R.string.yes), new DTFragmentActivity.AlertListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Switches the same amount and opid to a cash payment, then closes the screen
				// without waiting for a result.
				getMyController().processCashPayment(mAmount, mOpid);
				finish();	
			}
		}, 1));
		builder.setNegativeButton(getString(R.string.no), new DTFragmentActivity.AlertListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// if this button is clicked, just close
				// the dialog box and do nothing
			}
		}, 0));

		// create alert dialog
		builder.create();
		builder.show();
	}

	/**
	 * Checks fields in a fixed order and stops at the first failure, so only that field gets an
	 * error and focus. Example: a 14-digit card number fails, while 15 or 16 digits pass. Expiry
	 * fields only fail when longer than 2 characters, so empty ones pass.
	 */
	private boolean validateData() {
		boolean valid = true;
		if (et_exp_month.getText().length() > 2) {
			valid = false;
			et_exp_month.setError(getString(R.string.form_error_invalid_date));
			et_exp_month.requestFocus();
		} else if (et_exp_date.getText().length() > 2) {
			valid = false;
			et_exp_date.setError(getString(R.string.form_error_invalid_date));
			et_exp_date.requestFocus();
		} else if (et_cardnumber.getText().length() > 16 || et_cardnumber.getText().length() < 15) {
			valid = false;
			et_cardnumber.setError(getString(R.string.form_error_invalid_cardnumber));
			et_cardnumber.requestFocus();
		} else if (et_namecard.getText().length() < 1) {
			valid = false;
			et_namecard.setError(getString(R.string.form_error_empty_name));
			et_namecard.requestFocus();
		}
		return valid;

	}

	@Inject.Listener
	public void proceed_OnClick(View v) {
		if (validateData()) {
			Card card = readCard();
			// Sends the recurring checkbox state with the card; the fourth argument is always null
			// here.
			getMyController().processCreditCardPayment(card, mAmount, mOpid,null, cb_recurring.isChecked());
		}
	}

	private Card readCard() {
		// The two-digit year gets "20" prepended, so "27" becomes "2027"; the builder also gets
		// the current time.
		Card.Builder builder = new Card.Builder(new Date()).number(et_cardnumber.getText().toString()).expiryMonth(et_exp_month.getText().toString())
				.expiryYear("20" + et_exp_date.getText().toString()).holderName(et_namecard.getText().toString()).street(et_street.getText().toString());
		// The CVC is set only when typed; an empty field leaves it unset.
		if (et_ccv.getText().length() != 0)
			builder.cvc(et_ccv.getText().toString());
		return builder.build();
	}

	@Override
	public void onPaymentRefused(String refusalReason, int opid, double amount, String paymentReference) {
		// Shows one generic message; the refusal reason and other arguments are ignored.
		super.showInfo(getText(R.string.payment_refused).toString());
	}
}
