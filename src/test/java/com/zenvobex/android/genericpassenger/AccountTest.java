package com.zenvobex.android.genericpassenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenvobex.android.genericpassenger.activity.BalanceProgramActivity;
import com.zenvobex.android.genericpassenger.activity.CreateAccountActivity;
import com.zenvobex.android.genericpassenger.activity.CreateAccountStep2Activity;
import com.zenvobex.android.genericpassenger.activity.LoginActivity;
import com.zenvobex.android.genericpassenger.activity.LoginStep2Activity;
import com.zenvobex.android.genericpassenger.activity.MainActivity;
import com.zenvobex.android.genericpassenger.activity.SettingsActivity;
import com.zenvobex.android.genericpassenger.activity.SplashActivity;
import com.zenvobex.backend.service.PassengerServiceImpl;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.backend.BackendStandIn;
import standin.host.Host;

/** Start, sign-up, login, password reset, silent re-login, logout. */
public class AccountTest extends JobTest {

	private SharedPreferences session() {
		return host.app().getSharedPreferences(PassengerServiceImpl.class.getName(), Context.MODE_PRIVATE);
	}

	/** The error shown on a field (an EditText, or the one inside a labelled field). */
	private String errorOf(String idName) {
		android.view.View v = host.view(idName);
		while (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			v = null;
			for (int i = 0; i < g.getChildCount() && v == null; i++) {
				if (g.getChildAt(i) instanceof android.widget.EditText || g.getChildAt(i) instanceof android.view.ViewGroup) {
					v = g.getChildAt(i);
				}
			}
		}
		CharSequence e = v == null ? null : ((android.widget.TextView) v).getError();
		return e == null ? null : e.toString();
	}

	private void openDrawerItem(int position) {
		ListView drawer = host.view("left_drawer");
		drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
		host.idle();
	}

	private void logOutFromSettings() {
		openDrawerItem(2);
		SettingsActivity settings = host.await(SettingsActivity.class, 3000);
		shadowOf(settings).clickMenuItem(R.id.action_logout);
		host.idle();
		awaitText("Do you want to log out?", 2000);
		host.answer(DialogInterface.BUTTON_POSITIVE);
		host.await(LoginActivity.class, 3000);
	}

	@Test
	public void newInstallOpensLoginEntryLeadingToBothForms() {
		host.launch();
		host.await(LoginActivity.class, 5000);
		host.click("createAccount");
		host.await(CreateAccountActivity.class, 2000);
		host.back();
		awaitText("[", 1000);
		host.answer(DialogInterface.BUTTON_POSITIVE);
		host.await(LoginActivity.class, 2000);
		host.click("logIn");
		host.await(LoginStep2Activity.class, 2000);
	}

	@Test
	public void signUpRejectsTakenEmailPicksCountryAndOpensMap() {
		String taken = signUp("Ana");
		System.out.println("ANA signed up: " + host.screen());
		logOutFromSettings();
		host.click("createAccount");
		CreateAccountActivity form = host.await(CreateAccountActivity.class, 2000);
		host.click("flagArea");
		AlertDialog countries = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = countries.getListView();
		System.out.println("countries: " + list.getAdapter().getCount() + " first=" + list.getAdapter().getItem(0));
		shadowOf(list).performItemClick(2);
		host.idle();
		assertNotNull(((ImageView) host.view("flagArea")).getDrawable());
		host.type("name", "Dora");
		host.type("lastName", "Tester");
		host.type("mEmail", taken);
		host.type("password", "secret2");
		host.type("phone", "123");
		host.click("signUp");
		assertEquals("The phone number is too short", errorOf("phone"));
		host.type("phone", "1155551111");
		host.click("signUp");
		host.await(() -> errorOf("mEmail") != null, 5000);
		System.out.println("taken email: " + host.screen());
		assertEquals("This email is already registered", errorOf("mEmail"));
		String email = newEmail();
		host.type("mEmail", email);
		host.click("signUp");
		host.await(MainActivity.class, 8000);
		System.out.println("DORA signed up: " + host.screen());
		assertEquals(email, session().getString("email", null));
		// the phone goes with the picked country's area (Brazil, +55)
		assertEquals("+551155551111", BackendStandIn.user(email).phone);
	}

	@Test
	public void logInChecksFieldsShowsServerErrorThenOpensMap() {
		String email = newEmail();
		BackendStandIn.addUser(email, "brunopw", "Bruno", "Tester", "1155552222");
		host.launch();
		host.await(LoginActivity.class, 5000);
		host.click("logIn");
		host.await(LoginStep2Activity.class, 2000);
		host.type("mEmail", "");
		host.type("mPassword", "brunopw");
		host.click("login");
		System.out.println("empty email: " + host.screen());
		assertEquals("Enter your email", errorOf("mEmail"));
		host.type("mEmail", "bruno@");
		host.click("login");
		System.out.println("bad email: " + host.screen());
		host.type("mEmail", email);
		host.type("mPassword", "abc");
		host.click("login");
		System.out.println("short password: " + host.screen());
		assertNotNull(errorOf("mPassword"));
		host.type("mPassword", "wrongpw");
		host.click("login");
		awaitText("status 102", 5000);
		System.out.println("wrong password: " + host.screen());
		assertTrue(host.current() instanceof LoginStep2Activity);
		ShadowDialog.getLatestDialog().dismiss();
		host.type("mPassword", "brunopw");
		host.click("login");
		host.await(MainActivity.class, 8000);
		System.out.println("logged in: " + host.screen());
		assertEquals(email, session().getString("email", null));
		assertNotNull(session().getString("token", null));
	}

	@Test
	public void forgotPasswordConfirmsAndShowsServerAnswer() {
		String email = newEmail();
		BackendStandIn.addUser(email, "carlapw", "Carla", "Tester", "1155553333");
		host.launch();
		host.await(LoginActivity.class, 5000);
		host.click("logIn");
		host.await(LoginStep2Activity.class, 2000);
		host.type("mEmail", email);
		host.click("forgotPassword");
		awaitText("We will send a new password to " + email, 1000);
		host.answer(DialogInterface.BUTTON_POSITIVE);
		awaitText("A new password was sent to your email.", 5000);
		System.out.println("reset: " + host.screen());
		ShadowDialog.getLatestDialog().dismiss();
		host.type("mEmail", "");
		host.click("forgotPassword");
		host.answer(DialogInterface.BUTTON_POSITIVE);
		awaitText("status", 5000);
		System.out.println("reset empty: " + host.screen());
	}

	@Test
	public void savedSessionRelogsAndOpensMapWithForwardedExtras() {
		String email = signUp("Eva");
		host = new Host();
		Intent start = host.app().getPackageManager().getLaunchIntentForPackage(host.app().getPackageName());
		start.putExtra("programmedTrip", true);
		start.putExtra("pendingAction", "driver/AcceptTrip");
		start.putExtra("pendingActionParameters", "{\"opid\":7}");
		host.start(start);
		MainActivity main = host.await(MainActivity.class, 8000);
		System.out.println("restored: " + host.screen());
		assertEquals("driver/AcceptTrip", main.getIntent().getStringExtra("pendingAction"));
		assertEquals("{\"opid\":7}", main.getIntent().getStringExtra("pendingActionParameters"));
		assertEquals("7", main.getIntent().getStringExtra("opId"));
		assertTrue(main.getIntent().getBooleanExtra("programmedTrip", false));
		assertEquals(email, session().getString("email", null));
		// The server refuses the saved password (changed elsewhere): the login entry instead.
		BackendStandIn.user(email).password = "changed";
		host = new Host();
		host.launch();
		host.await(LoginActivity.class, 8000);
	}

	@Test
	public void liveTripResumesThroughSocketOnRestart() {
		signUp("Ines");
		MainActivity main = (MainActivity) host.current();
		((com.google.android.gms.maps.SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMap()
				.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(new com.google.android.gms.maps.model.LatLng(-34.6090, -58.3920)));
		host.settle(1500);
		host.click("addressButton");
		host.type("0", "742");
		host.answer(DialogInterface.BUTTON_POSITIVE);
		host.await(com.zenvobex.android.genericpassenger.activity.CreateTripActivity.class, 3000);
		host.click("create");
		host.await(() -> !(host.current() instanceof com.zenvobex.android.genericpassenger.activity.CreateTripActivity), 8000);
		System.out.println("booked: " + host.screen());
		com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler.mConnection.disconnect();
		host = new Host();
		host.launch();
		host.await(() -> host.current() != null && !(host.current() instanceof SplashActivity) && !(host.current() instanceof MainActivity), 8000);
		System.out.println("restarted: " + host.screen());
		assertTrue(host.current() instanceof com.zenvobex.android.genericpassenger.activity.WaitingForDriver
				|| host.current() instanceof com.zenvobex.android.genericpassenger.activity.InTransactionOperationActivity);
	}

	@Test
	public void expiredSessionLogsInAgainSilentlyAndRetries() throws Exception {
		String email = newEmail();
		BackendStandIn.addUser(email, "fedepw", "Fede", "Tester", "1155554444").isCc = true;
		host.launch();
		logIn(email, "fedepw");
		String before = session().getString("token", null);
		BackendStandIn.expireSessions();
		openDrawerItem(2);
		host.await(BalanceProgramActivity.class, 3000);
		host.settle(3000);
		System.out.println("balance: " + host.screen());
		assertFalse(before.equals(session().getString("token", null)));
		// a new process keeps the company location the login stored through its next save
		float lat = session().getFloat("lat", 0);
		assertTrue(lat != 0);
		newProcess();
		PassengerServiceImpl.getInstance(host.app()).saveSession();
		assertEquals(lat, session().getFloat("lat", 0), 0);
	}

	@Test
	public void logOutClearsSessionAndOpensLoginEntry() {
		signUp("Gus");
		logOutFromSettings();
		assertNull(session().getString("email", null));
		assertNull(session().getString("token", null));
		host = new Host();
		host.launch();
		host.await(LoginActivity.class, 5000);
	}

	@Test
	public void signUpStepTwoByIntentChecksNamesThenOpensMap() {
		String email = newEmail();
		Intent i = new Intent(host.app(), CreateAccountStep2Activity.class);
		i.putExtra("email", email);
		i.putExtra("password", "hugopw1");
		i.putExtra("phone", "541155555555");
		host.start(i);
		CreateAccountStep2Activity step2 = host.await(CreateAccountStep2Activity.class, 2000);
		shadowOf(step2).clickMenuItem(R.id.action_forward);
		host.idle();
		System.out.println("step2 empty: " + host.screen());
		awaitText("Please fill in all the fields", 1000);
		ShadowDialog.getLatestDialog().dismiss();
		host.type("name", "Hugo");
		host.type("lastName", "Tester");
		shadowOf(step2).clickMenuItem(R.id.action_forward);
		host.await(MainActivity.class, 8000);
		System.out.println("step2 done: " + host.screen());
		assertEquals("+541155555555", BackendStandIn.user(email).phone);
	}
}
