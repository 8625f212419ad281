/*
 * Drives the passenger app's map screen through the Host that JobTest provides. Each test signs up
 * a user, then moves the camera, taps views, answers dialogs or sends intents, and checks screen
 * text, toasts and the shared Trip singleton. The DeviceGeocoder shadow answers geocoding from a
 * static list that a test fills and forgetPlaces empties after each test, so the order in which
 * places are added decides what a search returns. The helpers build on one another: moveMapTo
 * waits on awaitStreet before and after the move, and confirmNumber needs the map screen so that
 * its address bar dialog exists. Some tests replace host with a new Host and relaunch the app.
 */
package com.zenvobex.android.genericpassenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.zenvobex.android.genericpassenger.activity.BalanceProgramActivity;
import com.zenvobex.android.genericpassenger.activity.ChooseAddressActivity;
import com.zenvobex.android.genericpassenger.activity.CreateTripActivity;
import com.zenvobex.android.genericpassenger.activity.InTransactionOperationActivity;
import com.zenvobex.android.genericpassenger.activity.ListProgrammedTripsActivity;
import com.zenvobex.android.genericpassenger.activity.ListTripsActivity;
import com.zenvobex.android.genericpassenger.activity.MainActivity;
import com.zenvobex.android.genericpassenger.activity.SettingsActivity;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.backend.model.passenger.Trip;
import com.zenvobex.backend.service.PassengerServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.backend.BackendStandIn;
import standin.host.Host;

/** Main map, address picking and search, drawer, push registration. */
@Config(shadows = MapTest.DeviceGeocoder.class)
public class MapTest extends JobTest {

	/**
	 * The device's own geocoding service: under SDK 35 the blocking Geocoder call goes to a system
	 * service Robolectric lacks (ShadowGeocoder answers only the listener form), so this shadow
	 * answers it from the places a test gives, up to maxResults; with none it answers null, as the
	 * device's geocoder may when nothing matches.
	 */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		/**
		 * Static, so it is shared by all instances and tests; a test adds places in the order they
		 * should come back.
		 */
		static final List<Address> places = new ArrayList<>();
		/**
		 * Records the raw name the app passed in, so a test can check what the app added to the
		 * typed query.
		 */
		static String lastQuery;

		@Implementation
		protected List<Address> getFromLocationName(String name, int maxResults) {
			lastQuery = name;
			// Null for an empty list, else a copy of at most maxResults leading entries; with two
			// places and maxResults 1 only the first returns. The copy keeps the app from changing
			// the static list.
			return places.isEmpty() ? null : new ArrayList<>(places.subList(0, Math.min(maxResults, places.size())));
		}
	}

	@After
	public void forgetPlaces() {
		DeviceGeocoder.places.clear();
	}

	/**
	 * Builds a US-locale Address with one address line and coordinates, which is all the shadow
	 * needs to return it as a search hit.
	 */
	private static Address place(String line, double lat, double lng) {
		Address a = new Address(Locale.US);
		a.setAddressLine(0, line);
		a.setLatitude(lat);
		a.setLongitude(lng);
		return a;
	}

	/**
	 * The cast fails unless the current activity is MainActivity, so this may only be called while
	 * the map is showing.
	 */
	private GoogleMap map() {
		MainActivity a = (MainActivity) host.current();
		return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/**
	 * The view found by its id name must be a TextView, or the cast fails.
	 */
	private String text(String idName) {
		return ((TextView) host.view(idName)).getText().toString();
	}

	/** Waits for the street under the pin once a camera move has been geocoded. */
	private String awaitStreet() {
		// The street is ready once calle is non-empty and no longer shows the Searching text; on
		// timeout the assertion message is the screen dump.
		assertTrue(host.screen(), host.await(() -> !text("calle").isEmpty() && !text("calle").startsWith("Searching"), 5000));
		return text("calle");
	}

	/** Moves the map as a finger would and returns the street shown under the pin. */
	private String moveMapTo(double lat, double lng) {
		// The screen's own first geocode (the device's position) answers before the finger moves.
		awaitStreet();
		host.settle(300);
		map().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
		// The camera listener runs on the main looper and shows "Searching…" until the geocode answers.
		host.idle();
		return awaitStreet();
	}

	/** Taps the address bar and confirms the street number in its dialog. */
	private void confirmNumber(String number) {
		host.click("addressButton");
		// The address bar opens its number prompt as a Dialog, and the input is found by walking
		// that dialog's view tree rather than by id.
		Dialog d = ShadowDialog.getLatestDialog();
		EditText input = findEditText(d.getWindow().getDecorView());
		input.setText(number);
		// The positive button commits the number; an empty number keeps the dialog open and shows
		// a toast, as pickOriginThenDestinationOnTheMap checks.
		host.answer(DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Depth-first search that returns the first EditText in child order, or null if the tree holds
	 * none, which makes confirmNumber fail on setText.
	 */
	private static EditText findEditText(View v) {
		if (v instanceof EditText) {
			return (EditText) v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				EditText e = findEditText(((android.view.ViewGroup) v).getChildAt(i));
				if (e != null) {
					return e;
				}
			}
		}
		return null;
	}

	/** What the action bar's SearchView hands to the searchable, singleTop map on submit. */
	private void search(String query) {
		// Started from the current activity rather than the application, so no new-task flag is
		// needed; the explicit class sends the search to the map screen.
		Intent i = new Intent(Intent.ACTION_SEARCH);
		i.setClass(host.app(), MainActivity.class);
		i.putExtra(SearchManager.QUERY, query);
		host.current().startActivity(i);
		host.idle();
	}

	private void openDrawerItem(int position) {
		ListView drawer = host.view("left_drawer");
		// Builds the row view and passes the position as both position and id, which is what the
		// drawer's item listener gets from a real tap.
		drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
		host.idle();
	}

	@Test
	public void pickOriginThenDestinationOnTheMap() {
		signUp("Olga");
		moveMapTo(-34.6000, -58.4000);
		// Tapped while the street of the moved pin is still being looked up: no prompt with the last position's data.
		map().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(-34.6090, -58.3920)));
		// Runs the camera listener so the lookup starts and the street shows Searching, the state
		// in which a tap must be ignored.
		host.idle();
		host.click("addressButton");
		// A dialog in the screen dump would mean the prompt opened with stale data.
		assertFalse(host.screen(), host.screen().contains("dialog:"));
		String from = awaitStreet();
		host.click("addressButton");
		// Confirming with the number field empty must be refused while the dialog stays up.
		host.answer(DialogInterface.BUTTON_POSITIVE);
		System.out.println("empty number: " + host.screen());
		assertEquals("Enter the street number", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Dismissed so that confirmNumber opens and reads a fresh dialog.
		ShadowDialog.getLatestDialog().dismiss();
		confirmNumber("1234");
		host.await(CreateTripActivity.class, 3000);
		System.out.println("origin " + from + " 1234: " + host.screen());
		assertEquals(from, Trip.getInstance().getAddressFrom().getStreet());
		assertEquals("1234", Trip.getInstance().getAddressFrom().getStreetNumber());
		// -34.6090 is the second camera move, not the first at -34.6000, so the origin comes from
		// where the pin finally stopped.
		assertEquals(-34.6090, Trip.getInstance().getAddressFrom().getLatitude(), 1e-6);
		// addressTo sends the user back to the map for the destination step, which the label
		// confirms.
		host.click("addressTo");
		host.await(MainActivity.class, 3000);
		assertEquals("Destination address", text("addressText"));
		String to = moveMapTo(-34.5950, -58.4100);
		confirmNumber("500");
		host.await(CreateTripActivity.class, 3000);
		System.out.println("destination " + to + " 500: " + host.screen());
		assertEquals(to, Trip.getInstance().getAddressTo().getStreet());
		assertEquals("500", Trip.getInstance().getAddressTo().getStreetNumber());
		// The origin must survive picking the destination.
		assertEquals(from, Trip.getInstance().getAddressFrom().getStreet());
	}

	@Test
	public void searchAddressNoneOneOrSeveral() {
		signUp("Pia");
		awaitStreet();
		// No places have been added yet, so the shadow answers null and the app shows its
		// no-address toast.
		search("zzqqxx");
		System.out.println("none: " + host.screen());
		assertEquals("No address was found", ShadowToast.getTextOfLatestToast());
		// The app sends the query followed by a space and more text, so only that prefix is
		// checked.
		assertTrue(DeviceGeocoder.lastQuery.startsWith("zzqqxx "));
		DeviceGeocoder.places.add(place("Avenida Corrientes 1500", -34.6040, -58.3870));
		search("Corrientes 1500");
		// Adding 34.6040 to a target of -34.6040 gives zero, so this waits until the camera sits
		// on the single hit.
		host.await(() -> Math.abs(map().getCameraPosition().target.latitude + 34.6040) < 1e-6, 3000);
		awaitStreet();
		System.out.println("one: " + host.screen());
		// A single hit keeps the user on the map instead of opening the chooser.
		assertTrue(host.current() instanceof MainActivity);
		// Several places, searched on the destination step: the choice comes back to that step.
		confirmNumber("10");
		host.await(CreateTripActivity.class, 3000);
		host.click("addressTo");
		host.await(MainActivity.class, 3000);
		// The shadow ignores the query, so with this second place the next search returns both
		// places and opens the chooser.
		DeviceGeocoder.places.add(place("Avenida Santa Fe 3000", -34.5880, -58.4100));
		search("Avenida");
		host.await(ChooseAddressActivity.class, 3000);
		System.out.println("several: " + host.screen());
		ListView list = host.view("addressList");
		assertEquals(2, list.getAdapter().getCount());
		// Row 1 is Santa Fe at -34.5880, because it was added second.
		shadowOf(list).performItemClick(1);
		host.idle();
		host.await(MainActivity.class, 3000);
		// The choice reopens the map with action show, and the destination label shows that the
		// step was kept.
		assertEquals("show", host.current().getIntent().getAction());
		assertEquals("Destination address", text("addressText"));
		host.await(() -> Math.abs(map().getCameraPosition().target.latitude + 34.5880) < 1e-6, 3000);
		String street = awaitStreet();
		System.out.println("chosen: " + host.screen());
		confirmNumber("3000");
		host.await(CreateTripActivity.class, 3000);
		assertEquals(street, Trip.getInstance().getAddressTo().getStreet());
		assertEquals(-34.5880, Trip.getInstance().getAddressTo().getLatitude(), 1e-6);
	}

	@Test
	public void howToShownOnceLocationPromptAndLeaveConfirmation() {
		signUp("Rita");
		// The how-to overlay is visible right after sign-up; tapping it hides it and shows a hint
		// toast.
		assertEquals(View.VISIBLE, host.view("lytHowTo").getVisibility());
		host.click("lytHowTo");
		System.out.println("how-to tapped: " + host.screen());
		assertEquals("Move the map to choose the address", ShadowToast.getTextOfLatestToast());
		assertFalse(host.view("lytHowTo").isShown());
		LocationManager lm = (LocationManager) host.app().getSystemService(Context.LOCATION_SERVICE);
		// of two fixes from the same moment the map keeps the tighter one, its fallback once location is off
		MainActivity map = (MainActivity) host.current();
		long now = System.currentTimeMillis();
		// Both fixes carry the same wall time. The second, at -34.7000 with accuracy 500, arrives
		// 1.1 s later, yet the map must keep -34.6037 with accuracy 5.
		shadowOf(lm).simulateLocation(fix(-34.6037, 5, now));
		host.advance(1100);
		shadowOf(lm).simulateLocation(fix(-34.7000, 500, now));
		host.idle();
		// Both providers are off, so the relaunched map must show its location prompt.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		assertEquals(-34.6037, map.getLocation().getLatitude(), 1e-6);
		// The new Host relaunches the app without a log in. The how-to stays hidden because it was
		// already tapped once.
		host = new Host();
		host.launch();
		host.await(MainActivity.class, 8000);
		System.out.println("relaunch, location off: " + host.screen());
		assertFalse(host.view("lytHowTo").isShown());
		assertTrue(host.screen().contains("Location services are off"));
		// After the location prompt is declined, back asks whether to leave the app.
		host.answer(DialogInterface.BUTTON_NEGATIVE);
		host.back();
		System.out.println("back: " + host.screen());
		assertTrue(host.screen().contains("Do you want to leave the app?"));
		// The street set just before leaving shows that a positive answer resets the origin to
		// empty.
		Trip.getInstance().getAddressFrom().setStreet("Somewhere");
		host.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("", Trip.getInstance().getAddressFrom().getStreet());
	}

	/**
	 * Builds a GPS fix at a fixed longitude. Elapsed realtime comes from the clock when the fix is
	 * built, so fixes built on either side of host.advance differ in age even when their wall time
	 * is equal.
	 */
	private static Location fix(double lat, float accuracy, long time) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(-58.3816);
		l.setAccuracy(accuracy);
		l.setTime(time);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	@Test
	public void drawerOpensTripsProgrammedSettingsAndBalance() {
		signUp("Sara");
		ListView drawer = host.view("left_drawer");
		// A plain customer gets three entries: trips, programmed trips and settings.
		assertEquals(3, drawer.getAdapter().getCount());
		openDrawerItem(0);
		host.await(ListTripsActivity.class, 3000);
		System.out.println("trips: " + host.screen());
		// The map off screen asks the device for no more fixes, and asks again on its return.
		LocationManager lm = (LocationManager) host.app().getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		host.back();
		host.await(MainActivity.class, 3000);
		assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		openDrawerItem(1);
		host.await(ListProgrammedTripsActivity.class, 3000);
		System.out.println("programmed: " + host.screen());
		host.back();
		host.await(MainActivity.class, 3000);
		openDrawerItem(2);
		host.await(SettingsActivity.class, 3000);
		// A card customer gets the balance entry before the settings.
		String email = newEmail();
		// isCc makes the user a card customer, which gives four entries with the balance entry at
		// position 2.
		BackendStandIn.addUser(email, "tinapw", "Tina", "Tester", "1155556666").isCc = true;
		// Clearing the session makes the relaunch ask for a log in.
		PassengerServiceImpl.getInstance(host.app()).clearSession();
		host = new Host();
		host.launch();
		logIn(email, "tinapw");
		assertEquals(4, ((ListView) host.view("left_drawer")).getAdapter().getCount());
		openDrawerItem(2);
		host.await(BalanceProgramActivity.class, 3000);
		// Waits for the balance screen to load before the dump.
		host.settle(2500);
		System.out.println("balance: " + host.screen());
	}

	@Test
	public void pushRegistrationIdIsStoredForBookings() throws Exception {
		signUp("Uma");
		// Calls register with the sender string and takes its result as the id the app must store.
		String expected = GoogleCloudMessaging.getInstance(host.app()).register("YOUR_GCM_SENDER_ID");
		// The app writes the id under registrationKey in PassengerServiceImpl's preferences file,
		// and not at once, hence the wait.
		assertTrue(host.await(() -> expected.equals(host.app().getSharedPreferences(PassengerServiceImpl.class.getName(),
				Context.MODE_PRIVATE).getString("registrationKey", null)), 3000));
		// restoreSession reloads the session from those preferences, so registrationKey shows the
		// stored id is read back.
		PassengerServiceImpl.getInstance(host.app()).restoreSession();
		assertEquals(expected, PassengerServiceImpl.getInstance(host.app()).registrationKey());
	}

	/**
	 * A message-only push becomes a notification, also while the live trip screen is on show or after
	 * it closed; its tap opens the map, which shows the message. A push with a status goes to the trip screen on show.
	 */
	@Test
	public void pushMessageShowsThroughItsNotification() throws Exception {
		signUp("Wen");
		long opId = LiveTripTest.book(this, -34.6210, -58.3710, "12");
		InTransactionOperationActivity live = host.await(InTransactionOperationActivity.class, 8000);
		// Waiting for the minutes estimate ensures the live screen has loaded before any push
		// arrives.
		awaitText(" MIN", 2000);
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.setPackage(host.app().getPackageName());
		push.putExtra(MainActivity.PUSH_NOTIFICATION_MESSAGE, "Promo: free ride on Sunday");
		// The device delivers it to the receiver the manifest declares (Robolectric registers none from a binary manifest).
		ActivityInfo[] receivers = host.app().getPackageManager()
				.getPackageInfo(host.app().getPackageName(), PackageManager.GET_RECEIVERS).receivers;
		// Exactly one receiver is declared; the test creates it by reflection and calls it
		// directly.
		assertEquals(1, receivers.length);
		BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receivers[0].name).newInstance();
		NotificationManager nm = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		receiver.onReceive(host.app(), push);
		host.idle();
		// Notification 1 carries the message, and the live screen stays in front.
		assertEquals("Promo: free ride on Sunday", shadowOf(shadowOf(nm).getNotification(1)).getContentText());
		assertSame(live, host.current());
		// A push with status INTRANSACTION and no message goes to the live screen, which then
		// hides arrivedAtOrigin.
		receiver.onReceive(host.app(), new Intent(push.getAction()).putExtra("status", "INTRANSACTION"));
		host.idle();
		assertFalse(host.view("arrivedAtOrigin").isShown());

		// After the company cancels and the user declines, the trips list shows. A message push
		// still posts notification 1, and tapping it opens the map, which shows the message as a
		// toast.
		BackendStandIn.cancelByCompany(opId);
		awaitText("The company cancelled your trip.", 3000);
		host.answer(DialogInterface.BUTTON_NEGATIVE);
		host.await(ListTripsActivity.class, 3000);
		receiver.onReceive(host.app(), push.putExtra(MainActivity.PUSH_NOTIFICATION_MESSAGE, "Your driver is two blocks away"));
		host.idle();
		shadowOf(nm).getNotification(1).contentIntent.send();
		host.await(MainActivity.class, 5000);
		assertEquals("Your driver is two blocks away", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void socketKeptAliveAndNoConnectionBanner() {
		signUp("Vera");
		// Disconnecting and then advancing the clock 10 s must let the handler reconnect on its
		// own.
		assertTrue(host.await(() -> PassengerMessageHandler.mConnection.isConnected(), 3000));
		PassengerMessageHandler.mConnection.disconnect();
		host.await(() -> !PassengerMessageHandler.mConnection.isConnected(), 2000);
		host.advance(10000);
		assertTrue(host.await(() -> PassengerMessageHandler.mConnection.isConnected(), 3000));
		host.advance(10000);
		host.settle(300);
		// With the network info set to null, a connectivity broadcast must show the No connection
		// banner, and restoring the saved info must hide it again.
		ConnectivityManager cm = (ConnectivityManager) host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.idle();
		System.out.println("offline: " + host.screen());
		assertTrue(host.screen().contains("No connection"));
		shadowOf(cm).setActiveNetworkInfo(online);
		host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.idle();
		assertFalse(host.screen().contains("No connection"));
	}
}
