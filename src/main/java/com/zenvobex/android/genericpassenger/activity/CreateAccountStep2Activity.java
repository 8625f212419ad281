/*
 * Second sign-up step. It takes the email, password and phone from the launching intent's extras,
 * asks only for first and last name, and sends the combined signup request. Both the forward
 * action-bar item and the editor action on the last-name field call createAccount.
 * mCreatingAccount blocks a second request while one is pending and is cleared on failure. On
 * success MainActivity is started with CLEAR_TOP and this screen finishes.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.Settings;
import com.zenvobex.backend.service.UserProtocol;
import com.elvavo.Format;
import com.oblania.common.users.Session;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

public class CreateAccountStep2Activity extends UserFragmentActivity {
	@Inject.Content public EditText name;
	@Inject.Content public EditText lastName;
	/**
	 * These stay null when the intent carries no extras.
	 */
	String email;
	String password;
	String phone;
	private boolean mCreatingAccount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.create_account_passager_2);
		Inject.into(this);
		Intent intent = this.getIntent();
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
			this.email = extras.getString("email");
			this.password = extras.getString("password");
			// String concatenation turns a missing phone extra into "+null".
			this.phone = "+" + extras.getString("phone");
        }
        // An optional message passed with the intent is shown on arrival when it is non-empty.
        String msg = (String)intent.getSerializableExtra("PUSH_NOTIFICATION_MESSAGE");
        if((msg != null) && (!msg.equals("")))
        	showInfo(msg);
        mActivityTitleId = R.string.sherlock_menu_registration_tittle;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.action_bar_with_next, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
		// The forward item is consumed here and never reaches the superclass.
		case R.id.action_forward:
			this.createAccount();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	private void createAccount() {
		if( !mCreatingAccount){
			String firstname = this.name.getText().toString();
			String lastname = this.lastName.getText().toString();
			// When both names are empty, one general message is shown instead of a field error.
			if ((firstname.length() == 0) && (lastname.length() == 0))
				showInfo(getString(R.string.from_error_empty_fields));
			else if (firstname.length() == 0) {
				name.setError(getString(R.string.form_error_empty_name));
				name.requestFocus();
			}else if (lastname.length() == 0) {
				lastName.setError(getString(R.string.form_error_empty_last_name));
				lastName.requestFocus();
			}else {
				UserProtocol.SignupRequest info = new UserProtocol.SignupRequest();
				info.email = this.email;
				info.phone = this.phone;
				info.password = this.password;
				info.name = this.name.getText().toString();
				info.lastName = this.lastName.getText().toString();
				info.rtaxi = Settings.COMPANY.getRtaxi(this);
				try {
					// Throws ValidationException carrying a code, which is mapped to a message
					// through ERR_MESSAGES, with the generic form error used when none is found.
					info.processAndValidate();
				} catch (Format.ValidationException e) {
					BugSenseHandler.sendException(e);
					String description =
					getString(ERR_MESSAGES.get(e.code));
					if (description == null) {
						description = getString(R.string.create_account_form_error);
					}
					showInfo(description);
					return;
				}
				showSpinner(getString(R.string.create_account_spinner));
				// Set only after local validation passes and cleared in onError, so a failed
				// attempt can be retried.
				mCreatingAccount = true;
				dS.signup(info, new Async.Observer<Session>() {
					public void onResult(Session result) {
						hideSpinner();
						Intent intent = new Intent(CreateAccountStep2Activity.this, MainActivity.class);
						// CLEAR_TOP with finish() keeps Back from returning to the sign-up steps.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
					public void onError(Throwable ex) {
						mCreatingAccount = false;
						hideSpinner();
						showError(ex);
					} });
			}
		}
	}

	@Override
	public void onBackPressed() {
		showChoice(getString(R.string.create_account_cancel_popup_tittle),
				getString(R.string.create_account_cancel_popup_message),
				getString(R.string.create_account_cancel_popup_success),
				getString(R.string.create_account_cancel_popup_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Only choice id 1 leaves the screen.
						if(id==1)
						{
							finish();
						}
					}
				});
	}
	
	@Inject.Listener
	public boolean lastName_OnEditorAction(TextView v, int actionId, KeyEvent event) {
		this.createAccount();
		// Returns false so the editor's default action handling still runs after the submit
		// attempt.
		return false;
	}
}
