package com.zenvobex.android.genericpassenger;

import static org.junit.Assert.assertTrue;

import com.zenvobex.android.genericpassenger.activity.CreateAccountActivity;
import com.zenvobex.android.genericpassenger.activity.LoginActivity;
import com.zenvobex.android.genericpassenger.activity.LoginStep2Activity;
import com.zenvobex.android.genericpassenger.activity.MainActivity;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.backend.model.passenger.Trip;
import com.zenvobex.backend.service.PassengerServiceImpl;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.backend.BackendStandIn;
import standin.host.Host;
import standin.host.StartApp;

/** Runs the app from its launcher against the backend stand-in, as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

	static final AtomicInteger users = new AtomicInteger();
	protected Host host;

	@Before
	public void startApp() throws Exception {
		System.setProperty("standin.driver.stepMillis", "500");
		StartApp.startServers();
		// A new install: the app's singletons start empty, as in a fresh process.
		newProcess();
		host = new Host();
		StartApp.placeDevice(host, -34.6037, -58.3816);
	}

	/** The app's singletons start empty, as when the device starts the app in a new process. */
	protected static void newProcess() throws Exception {
		Field f = PassengerServiceImpl.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		Trip.clear();
	}

	@After
	public void stopApp() {
		PassengerMessageHandler.mConnection.disconnect();
	}

	protected static String newEmail() {
		return "user" + System.nanoTime() % 100000000 + "_" + users.incrementAndGet() + "@example.com";
	}

	/** Signs up a new user from the app's start and returns the e-mail; ends on the map. */
	protected String signUp(String name) {
		String email = newEmail();
		host.launch();
		host.await(LoginActivity.class, 5000);
		host.click("createAccount");
		host.await(CreateAccountActivity.class, 2000);
		host.type("name", name);
		host.type("lastName", "Tester");
		host.type("mEmail", email);
		host.type("password", "secret1");
		host.type("phone", "1155550000");
		host.click("signUp");
		host.await(MainActivity.class, 8000);
		return email;
	}

	/** Logs in from the app's login entry screen; ends on the map. */
	protected void logIn(String email, String password) {
		host.await(LoginActivity.class, 5000);
		host.click("logIn");
		host.await(LoginStep2Activity.class, 2000);
		host.type("mEmail", email);
		host.type("mPassword", password);
		host.click("login");
		host.await(MainActivity.class, 8000);
	}

	protected void awaitText(String text, long millis) {
		assertTrue("expected \"" + text + "\" on " + host.screen(), host.await(() -> host.screen().contains(text), millis));
	}
}
