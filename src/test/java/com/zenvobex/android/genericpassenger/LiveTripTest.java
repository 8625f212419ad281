/*
 * Robolectric tests of a booked trip from WaitingForDriver to the rating: driver assignment,
 * boarding, quick messages, calls, cancellation by the passenger or the company, lost connections,
 * and notifications while the app is in the background. They move the real GoogleMap camera,
 * inject server messages through BackendStandIn.sendToUser or straight into
 * PassengerMessageHandler, and compare the local trip status from TripDataSource with the
 * backend's status. The static helpers book, pick, map and marker take a JobTest or an Activity,
 * so other tests can reuse them. The println calls print the screen at each stage.
 */
package com.zenvobex.android.genericpassenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zenvobex.android.genericpassenger.activity.CalificationActivity;
import com.zenvobex.android.genericpassenger.activity.CalificationStep2Activity;
import com.zenvobex.android.genericpassenger.activity.CreateTripActivity;
import com.zenvobex.android.genericpassenger.activity.InTransactionOperationActivity;
import com.zenvobex.android.genericpassenger.activity.ListTripsActivity;
import com.zenvobex.android.genericpassenger.activity.MainActivity;
import com.zenvobex.android.genericpassenger.activity.WaitingForDriver;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.backend.BackendStandIn;

/** The live trip, from waiting for a driver to the rating. */
public class LiveTripTest extends JobTest {

	/** From the map: picks the street at the point, types the number and books; returns the trip id on WaitingForDriver. */
	static long book(JobTest t, double lat, double lng, String number) {
		// Picking the street leads to the trip form, where create books the trip.
		pick(t, lat, lng, number);
		t.host.await(CreateTripActivity.class, 3000);
		t.host.click("create");
		WaitingForDriver w = t.host.await(WaitingForDriver.class, 5000);
		return Long.parseLong(w.getIntent().getStringExtra("opId"));
	}

	/** On the map: moves the camera, waits for the street, taps the address bar and accepts the number. */
	static void pick(JobTest t, double lat, double lng, String number) {
		MainActivity main = t.host.await(MainActivity.class, 5000);
		// Moving the camera starts the street lookup. The screen shows "Searching" until it ends,
		// and the assertion message prints the screen if it never does.
		map(main).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
		t.host.idle();
		assertTrue(t.host.screen(), t.host.await(() -> !t.host.screen().contains("Searching"), 5000));
		t.host.click("addressButton");
		// The dialog opened by the address button is the latest one. Its EditText is found by id 0
		// and gets the number before being accepted.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(0)).setText(number);
		t.host.answer(DialogInterface.BUTTON_POSITIVE);
	}

	static GoogleMap map(Activity a) {
		// The map is taken from the activity's SupportMapFragment, so the activity must be a
		// FragmentActivity with a fragment at R.id.map.
		return ((SupportMapFragment) ((android.support.v4.app.FragmentActivity) a).getSupportFragmentManager()
				.findFragmentById(R.id.map)).getMap();
	}

	static Marker marker(Activity a, int icon) {
		return marker(map(a), icon);
	}

	/**
	 * Returns the first marker whose icon resource id matches, or null when none does.
	 */
	static Marker marker(GoogleMap map, int icon) {
		for (Marker m : map.getMarkers()) {
			if (m.getIcon().getResourceId() == icon) {
				return m;
			}
		}
		return null;
	}

	private String localStatus(long opId) {
		TripDataSource ds = new TripDataSource(host.app());
		ds.open();
		try {
			// The DataSource is closed in finally, even when reading the row throws.
			return ds.getTripById(String.valueOf(opId)).status;
		} finally {
			ds.close();
		}
	}

	private InTransactionOperationActivity awaitDriver() {
		InTransactionOperationActivity live = host.await(InTransactionOperationActivity.class, 8000);
		// Once the driver screen opens, the test also waits for " MIN" to appear before treating
		// it as filled in.
		awaitText(" MIN", 2000);
		return live;
	}

	private void rate(String experience, String radio) {
		host.await(CalificationActivity.class, 8000);
		System.out.println("RATE: " + host.screen());
		host.click(experience);
		host.await(CalificationStep2Activity.class, 3000);
		System.out.println("RATE2: " + host.screen());
		((RadioButton) host.view(radio)).setChecked(true);
		host.clickText("Send rating");
		host.await(MainActivity.class, 5000);
	}

	@Test
	public void tripRunsFromBookingToGoodRating() {
		signUp("Ana");
		long opId = book(this, -34.6090, -58.3890, "1234");
		WaitingForDriver waiting = (WaitingForDriver) host.current();
		System.out.println("WAIT: " + host.screen());
		// the pickup marker, then a nearby taxi from PullingTrips
		GoogleMap waitingMap = map(waiting);
		LatLng pickup = marker(waitingMap, R.drawable.ic_map_user).getPosition();
		// The pickup marker is at the booked latitude, within 1e-4.
		assertEquals(-34.6090, pickup.latitude, 1e-4);

		InTransactionOperationActivity live = awaitDriver();
		// The waiting map also drew a driver marker before the trip was accepted.
		assertNotNull("no nearby taxi shown while waiting", marker(waitingMap, R.drawable.ic_map_driver));
		System.out.println("LIVE: " + host.screen());
		assertEquals("ASSIGNEDTAXI", localStatus(opId));
		assertTrue(host.await(() -> ((ImageView) host.view("driverPhoto")).getDrawable() instanceof BitmapDrawable, 3000));
		// the driver comes to the pickup and waits there
		host.await(() -> marker(live, R.drawable.ic_map_driver) != null, 3000);
		// The first driver position is compared with the position when the holding toast appears.
		// The marker must have moved in between.
		LatLng first = marker(live, R.drawable.ic_map_driver).getPosition();
		assertTrue(host.await(() -> "Your driver is waiting for you".equals(ShadowToast.getTextOfLatestToast()), 5000));
		LatLng last = marker(live, R.drawable.ic_map_driver).getPosition();
		assertTrue("taxi marker did not move", !first.equals(last));
		System.out.println("HOLDING: " + host.screen());

		host.click("arrivedAtOrigin");
		// The boarding button hides after the tap, and the local status becomes INTRANSACTION.
		assertTrue(host.await(() -> !host.view("arrivedAtOrigin").isShown(), 3000));
		assertEquals("INTRANSACTION", localStatus(opId));
		System.out.println("ON BOARD: " + host.screen() + " server " + BackendStandIn.tripStatus(opId));

		rate("goodExperience", "radio3");
		assertEquals("COMPLETED", localStatus(opId));
		assertEquals("Thanks for your rating", ShadowToast.getTextOfLatestToast());
		// After rating, the local row says COMPLETED while the backend says CALIFICATED.
		assertEquals("CALIFICATED", BackendStandIn.tripStatus(opId));
		System.out.println("END: " + host.screen());
	}

	/** A user the company knows: logs in from the app's start, so the company phone is stored. */
	private String logInNewUser() {
		String email = newEmail();
		// The backend knows the user before login, so logging in stores the company phone that the
		// call tests dial.
		BackendStandIn.addUser(email, "secret1", "Bruno", "Tester", "1155550001");
		host.launch();
		logIn(email, "secret1");
		return email;
	}

	@Test
	public void tripWithQuickMessagesIsRatedBad() {
		logInNewUser();
		long opId = book(this, -34.5990, -58.3950, "500");
		awaitDriver();
		// the passenger asks the driver to wait; the driver answers OK, and the passenger may answer back
		host.click("smsButton");
		System.out.println("SMS DIALOG: " + host.screen());
		// The quick "wait" message gets a reply from the driver, shown in a dialog that is then
		// accepted.
		host.click("smsWait");
		awaitText("Message from the driver", 3000);
		awaitText("OK, see you soon", 100);
		System.out.println("DRIVER SAYS: " + host.screen());
		host.answer(DialogInterface.BUTTON_POSITIVE);
		// callCompany must dial the company phone stored at login.
		assertEquals("tel:+541140000000", dialed(() -> host.view("callCompany").performClick()));

		assertTrue(host.await(() -> "Your driver is waiting for you".equals(ShadowToast.getTextOfLatestToast()), 5000));
		host.click("arrivedAtOrigin");
		// The backend has to reach INTRANSACTION before the ride is ended at the destination.
		host.await(() -> "INTRANSACTION".equals(BackendStandIn.tripStatus(opId)), 3000);
		// arrived early: the passenger ends the ride
		host.click("arrivedAtDestination");
		rate("badExperience", "radio2");
		assertEquals("CALIFICATED", BackendStandIn.tripStatus(opId));
		assertEquals("Thanks for your rating", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelWhileWaitingReturnsToMapOnceServerEchoes() {
		signUp("Carla");
		long opId = book(this, -34.6150, -58.4000, "77");
		// Back on the waiting screen asks whether to cancel the trip.
		host.back();
		System.out.println("CANCEL ASKED: " + host.screen());
		awaitText("Do you want to cancel this trip?", 100);
		host.answer(DialogInterface.BUTTON_POSITIVE);
		// The local row is CANCELED right after the answer, and the map opens afterwards.
		assertEquals("CANCELED", localStatus(opId));
		host.await(MainActivity.class, 3000);
		assertEquals("CANCELED", BackendStandIn.tripStatus(opId));
		System.out.println("CANCELLED: " + host.screen());
	}

	@Test
	public void companyCancelShowsAlertWithCallAndTripList() {
		String email = logInNewUser();
		long opId = book(this, -34.6200, -58.3700, "10");
		// the company cancels another trip: this one keeps waiting (a taxi sent after it shows the message was read)
		BackendStandIn.sendToUser(email, "{\"action\":\"company/CancelTrip\",\"opid\":" + (opId + 1000) + "}");
		BackendStandIn.sendToUser(email, "{\"action\":\"driver/PullingTrips\",\"lat\":-34.625,\"lng\":-58.375,\"driverNumber\":\"77\"}");
		GoogleMap waitingMap = map(host.current());
		// The exact double compare works because the marker gets the same literal value sent in
		// the message.
		assertTrue(host.await(() -> waitingMap.getMarkers().stream().anyMatch(m -> m.getPosition().latitude == -34.625), 3000));
		assertTrue(host.screen(), host.current() instanceof WaitingForDriver && !host.screen().contains("The company cancelled your trip."));
		BackendStandIn.cancelByCompany(opId);
		awaitText("The company cancelled your trip.", 3000);
		System.out.println("WAITING, COMPANY CANCELLED: " + host.screen());
		assertEquals("CANCELED", localStatus(opId));
		// The negative button of the company-cancel alert opens the trip list.
		host.answer(DialogInterface.BUTTON_NEGATIVE);
		host.await(ListTripsActivity.class, 3000);

		// cancelled after a driver took it: the same alert on the live screen; Accept calls the company
		host.launch();
		long second = book(this, -34.6210, -58.3710, "12");
		InTransactionOperationActivity live = awaitDriver();
		BackendStandIn.sendToUser(email, "{\"action\":\"company/CancelTrip\",\"opid\":" + (second + 1000) + "}");
		// The driver message reuses the live screen's car number so the app matches it to this
		// trip's driver.
		String car = ((android.widget.TextView) host.view("carNumber")).getText().toString();
		BackendStandIn.sendToUser(email, "{\"action\":\"driver/PullInTransaction\",\"lat\":-34.626,\"lng\":-58.376,\"driverNumber\":\"" + car + "\"}");
		GoogleMap liveMap = map(live);
		assertTrue(host.await(() -> liveMap.getMarkers().stream().anyMatch(m -> m.getPosition().latitude == -34.626), 3000));
		assertTrue(host.screen(), host.current() == live && !host.screen().contains("The company cancelled your trip."));
		assertEquals("ASSIGNEDTAXI", localStatus(second));
		BackendStandIn.cancelByCompany(second);
		awaitText("The company cancelled your trip.", 3000);
		System.out.println("LIVE, COMPANY CANCELLED: " + host.screen());
		assertEquals("CANCELED", localStatus(second));
		// On the live screen, the alert's positive button dials the company and finishes the
		// activity.
		assertEquals("tel:+541140000000", dialed(() -> ((android.app.AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
		assertTrue(live.isFinishing());
	}

	@Test
	public void liveTripBackFromHomeKeepsPollingAndCancelsOffline() {
		signUp("Hana");
		book(this, -34.6120, -58.3650, "55");
		awaitDriver();
		// home pressed, then back to the trip: the poll still brings a lost connection back
		host.stack.get(host.stack.size() - 1).pause().stop();
		host.stack.get(host.stack.size() - 1).restart().resume();
		PassengerMessageHandler.mConnection.disconnect();
		host.await(() -> !PassengerMessageHandler.mConnection.isConnected(), 2000);
		// Moving the clock 10 s forward lets the reconnect poll run.
		host.advance(10000);
		assertTrue(host.await(() -> PassengerMessageHandler.mConnection.isConnected(), 3000));
		// getOperation answers the live trip on the new connection, which opens its screen again
		host.await(() -> host.stack.stream().filter(c -> c.get() instanceof InTransactionOperationActivity).count() > 1, 3000);
		awaitDriver();
		// no connection when the cancel is confirmed: the call offer, with no spinner left over the screen
		PassengerMessageHandler.mConnection.disconnect();
		host.await(() -> !PassengerMessageHandler.mConnection.isConnected(), 2000);
		host.back();
		// Confirming the cancel with no connection shows "No connection".
		host.answer(DialogInterface.BUTTON_POSITIVE);
		awaitText("No connection", 100);
		System.out.println("CANCEL OFFLINE: " + host.screen());
		// No ProgressDialog may still be showing after the offline answer.
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof android.app.ProgressDialog && d.isShowing()));
	}

	@Test
	public void acceptMissedWhileWaitingIsFetchedFromTheServer() throws Exception {
		signUp("Eva");
		long opId = book(this, -34.6000, -58.4100, "900");
		// the driver takes the trip; its InTransactionTrip reaches the waiting screen before the AcceptTrip
		while (!"ASSIGNEDTAXI".equals(BackendStandIn.tripStatus(opId))) {
			Thread.sleep(20);
		}
		// Injects InTransactionTrip straight into the handler without AcceptTrip, so the app has
		// to fetch the trip from the server to open the live screen.
		PassengerMessageHandler.instance().onTextMessage("{\"action\":\"driver/InTransactionTrip\",\"opid\":" + opId + "}");
		host.await(InTransactionOperationActivity.class, 3000);
		awaitText(" MIN", 2000);
		assertEquals("ASSIGNEDTAXI", localStatus(opId));
		System.out.println("FALLBACK: " + host.screen());
	}

	@Test
	public void reconnectReopensTheTripByItsStatus() {
		signUp("Flor");
		long opId = book(this, -34.6050, -58.3600, "321");
		// connection lost while waiting: the driver waits too; the poll reconnects and getOperation answers PENDING
		PassengerMessageHandler.mConnection.disconnect();
		host.idle();
		assertEquals("PENDING", BackendStandIn.tripStatus(opId));
		host.advance(10000);
		boolean[] reopened = {false};
		// The |= keeps the result once a second waiting screen has been seen, even if the driver
		// screen replaces it before the next check. The wait also ends once the live screen is on
		// top.
		host.await(() -> (reopened[0] |= host.stack.stream().filter(c -> c.get() instanceof WaitingForDriver).count() > 1)
				|| host.current() instanceof InTransactionOperationActivity, 3000);
		assertTrue("getOperation PENDING did not reopen the waiting screen", reopened[0]);
		System.out.println("RECONNECT WAITING: " + host.screen() + " stack " + host.stack.size());
		awaitDriver();
		assertTrue(host.await(() -> "Your driver is waiting for you".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// the app is started again while the driver waits at the pickup
		PassengerMessageHandler.mConnection.disconnect();
		// Launching again while the driver waits at the pickup must open the live screen directly.
		host.launch();
		host.await(InTransactionOperationActivity.class, 5000);
		awaitText(" MIN", 2000);
		System.out.println("RELAUNCH LIVE: " + host.screen());
	}

	@Test
	public void messageInBackgroundBecomesNotificationThatReopensTrip() {
		signUp("Gina");
		long opId = book(this, -34.6080, -58.3720, "44");
		// home pressed while waiting
		host.stack.get(host.stack.size() - 1).pause().stop();
		host.await(() -> "ASSIGNEDTAXI".equals(BackendStandIn.tripStatus(opId)), 3000);
		host.settle(300);
		NotificationManager nm = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The test reads the first notification posted.
		android.app.Notification n = shadowOf(nm).getAllNotifications().get(0);
		System.out.println("NOTIFICATION: " + shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText());
		assertEquals("A driver accepted your trip and is on the way.", shadowOf(n).getContentText());
		assertTrue(host.current() instanceof WaitingForDriver);
		// The intent the notification opens when tapped.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		// the notification's intent is the app's launcher intent: the device brings the app's task back to the front
		Intent launcher = host.app().getPackageManager().getLaunchIntentForPackage(host.app().getPackageName());
		assertEquals(launcher.getComponent().getClassName(), tap.getComponent().getClassName());
		assertTrue(tap.hasCategory(Intent.CATEGORY_LAUNCHER));
		// Bringing the stopped activity back shows the live trip screen.
		host.stack.get(host.stack.size() - 1).restart().resume();
		host.await(InTransactionOperationActivity.class, 5000);
		awaitText(" MIN", 2000);
		System.out.println("FROM NOTIFICATION: " + host.screen());
	}

	/** Runs the tap and returns the number the app dialled (the call leaves the app for the phone's dialler). */
	private String dialed(Runnable tap) {
		tap.run();
		// The main looper is run so the tap's work finishes before the started intent is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The next started activity must be ACTION_CALL. Its data string, the tel: URI, is
		// returned.
		Intent call = shadowOf((android.app.Application) host.app()).getNextStartedActivity();
		assertNotNull("nothing dialled on " + host.screen(), call);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		return call.getDataString();
	}
}
