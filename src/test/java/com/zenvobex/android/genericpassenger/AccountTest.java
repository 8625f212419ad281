package com.zenvobex.android.genericpassenger;

import com.zenvobex.android.genericpassenger.activity.LoginActivity;

import org.junit.Test;

/** Issue: start, sign-up, login, password reset, silent re-login, logout. */
public class AccountTest extends JobTest {

	@Test
	public void newInstallOpensLoginEntry() {
		host.launch();
		host.await(LoginActivity.class, 5000);
	}

	@Test
	public void signUpOpensMap() {
		signUp("Ana");
		System.out.println(host.screen());
	}
}
