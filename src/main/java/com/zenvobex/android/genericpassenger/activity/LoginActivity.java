/*
 * Entry screen for a user who is not logged in: it leads either to the login form or to the
 * sign-up form, and stays below them so Back returns here until a login or sign-up stores a
 * session; then it gives way to the map.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.backend.model.passenger.Credentials;

import me.android.tools.reflect.Inject;

public class LoginActivity extends UserFragmentActivity {

	@Inject.Content
	public Button logIn;
	@Inject.Content
	public Button createAccount;

	/** Credentials stored when this screen opened: a silent login the server refused. */
	private Credentials refused;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		refused = dS.credentials();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (dS.credentials() != null && dS.credentials() != refused) {
			startMainActivity();
			finish();
		}
	}

	@Inject.Listener
	public void logIn_OnClick(View v) {
		startActivity(new Intent(this, LoginStep2Activity.class));
	}

	@Inject.Listener
	public void createAccount_OnClick(View v) {
		startActivity(new Intent(this, CreateAccountActivity.class));
	}
}
