/*
 * Drives the passenger app's profile form, profile photo, balance counter, mileage screen and fare
 * calculator through a Host that runs the activities, with BackendStandIn holding the server's
 * users and trips. Each test signs up or logs in from the app's start and reaches its screen
 * through the drawer helper. It then checks the result on screen and against PassengerServiceImpl
 * or BackendStandIn, so both sides must agree. restartApp swaps the host field and resets the
 * service singleton and Trip, so steps after it must go through host again rather than a saved
 * activity. answerPhoto registers MediaStoreStandIn under the "media" authority before every photo
 * request, so the gallery URI resolves to the file it wrote.
 */
package com.zenvobex.android.genericpassenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.oblania.common.view.EditTextWithTextView;
import com.zenvobex.android.TouchableWrapper;
import com.zenvobex.android.genericpassenger.activity.BalanceProgramActivity;
import com.zenvobex.android.genericpassenger.activity.CalculatorTripActivity;
import com.zenvobex.android.genericpassenger.activity.CalificationActivity;
import com.zenvobex.android.genericpassenger.activity.CreateTripActivity;
import com.zenvobex.android.genericpassenger.activity.InTransactionOperationActivity;
import com.zenvobex.android.genericpassenger.activity.MainActivity;
import com.zenvobex.android.genericpassenger.activity.MileageProgramActivity;
import com.zenvobex.android.genericpassenger.activity.SettingsActivity;
import com.zenvobex.android.genericpassenger.activity.WaitingForDriver;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.backend.model.passenger.Trip;
import com.zenvobex.backend.service.PassengerServiceImpl;
import com.zenvobex.backend.service.UserProtocol;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.backend.BackendStandIn;
import standin.host.Host;

/** Profile, balance, mileage and fare calculator, each from the app's start. */
public class ProfileTest extends JobTest {

	/**
	 * Row positions in the photo source dialog. answerPhoto also uses them to pick the intent
	 * action it expects and where it writes the picture.
	 */
	static final int CAMERA = 0, GALLERY = 1;

	@Test
	public void profileEditsAreSavedAndKeptAfterRestart() throws Exception {
		// The returned email is the key into BackendStandIn.user for reading what the server
		// stored.
		String email = signUp("Ana");
		openSettings();
		assertForm("Ana", "Tester", "+541155550000", email);
		// the picture from usersApi/getPhoto
		assertTrue(host.await(() -> host.view("rotate").getVisibility() == View.VISIBLE, 3000));
		// shown() is null unless the ImageView holds a BitmapDrawable, so this proves the fetched
		// photo was set as a bitmap.
		assertNotNull(shown());
		System.out.println("PROFILE OPENED: " + host.screen());

		host.type("mFirstName", "Anabel");
		host.type("mLastName", "Gomez");
		// save waits for MainActivity, so the server reads below run only after the settings
		// screen has closed.
		save();
		assertEquals("Anabel", BackendStandIn.user(email).firstName);
		assertEquals("Gomez", BackendStandIn.user(email).lastName);
		openSettings();
		assertForm("Anabel", "Gomez", "+541155550000", email);
		System.out.println("EDIT 1 SAVED: " + host.screen());

		// An empty last name must be sent and stored as "", not skipped as unchanged.
		host.type("mLastName", "");
		save();
		assertEquals("", BackendStandIn.user(email).lastName);
		// After the restart nothing in memory survives, so the form below must be filled from
		// stored data or the server.
		restartApp();
		openSettings();
		assertForm("Anabel", "", "+541155550000", email);
		System.out.println("EDIT 2 (empty last name) AFTER RESTART: " + host.screen());
	}

	@Test
	public void photoFromCameraAndGalleryIsShownRotatedAndUploaded() throws Exception {
		signUp("Pia");
		openSettings();
		// camera: a 600x400 picture, red above its diagonal, blue below -> 300x300 as taken
		answerPhoto(CAMERA, Activity.RESULT_OK, 600, 400);
		// The upload is only visible on the server, so this polls getPhoto until its width
		// matches.
		awaitServerPhoto(300);
		assertEquals(300, shown().getWidth());
		// The steps are found in order in the bitmap's recorded description, so scaling must come
		// after loading temp.jpg.
		assertMade(shown(), "temp.jpg", "scaled to 300 x 300");
		// Sampling at 80% width and 20% height lands above the diagonal; in a 300x300 bitmap that
		// is pixel (240, 60), which must still read red after scaling.
		assertEquals(Color.RED, color(shown(), 0.8, 0.2));
		assertEquals(Color.BLUE, color(shown(), 0.2, 0.8));
		assertEquals(View.VISIBLE, host.view("rotate").getVisibility());
		// gallery: 900x1200 -> 200x200, turned a quarter left (the host's bitmaps record the turns, not their pixels)
		answerPhoto(GALLERY, Activity.RESULT_OK, 900, 1200);
		awaitServerPhoto(200);
		assertEquals(200, shown().getWidth());
		// The gallery picture is scaled first, then turned by -90.
		assertMade(shown(), "picked.jpg", "scaled to 200 x 200", "rotate -90");
		// rotate: what is shown, a quarter right, then saved with the profile
		host.click("rotate");
		Bitmap turned = shown();
		// The rotated bitmap takes the width of the profilePic view.
		assertEquals(host.view("profilePic").getWidth(), turned.getWidth());
		// "rotate 90" must follow "rotate -90" in the same description, so Rotate turned the
		// bitmap on screen rather than reloading the file.
		assertMade(turned, "rotate -90", "rotate 90");
		save();
		// Saving sends the turned bitmap, so the server's width becomes the turned width.
		awaitServerPhoto(turned.getWidth());

		// the server keeps the last one: a new start fetches it with getPhoto
		restartApp();
		openSettings();
		assertTrue(host.await(() -> host.view("rotate").getVisibility() == View.VISIBLE, 3000));
		// After the restart the picture can only come from getPhoto, so matching widths show the
		// turned one was kept.
		Bitmap fetched = shown();
		assertEquals(turned.getWidth(), fetched.getWidth());
		System.out.println("PHOTO AFTER RESTART: " + fetched.getWidth() + "x" + fetched.getHeight());

		// another account on this device saves its profile: its own picture stays, none of Pia's is sent
		shadowOf(host.current()).clickMenuItem(R.id.action_logout);
		host.idle();
		host.answer(DialogInterface.BUTTON_POSITIVE);
		signUp("Teo");
		openSettings();
		save();
		assertEquals(128, service().getPhoto(null).getWidth());
	}

	@Test
	public void profileErrorPaths() throws Exception {
		String email = signUp("Rosa");
		openSettings();
		// Before the cancel, keep both the bitmap object on screen and the server's picture, so
		// they can be compared afterwards.
		assertTrue(host.await(() -> host.view("rotate").getVisibility() == View.VISIBLE, 3000));
		Bitmap before = shown();
		Bitmap onServer = service().getPhoto(null);
		// the camera app is closed without a picture: nothing changes, nothing is sent
		answerPhoto(CAMERA, Activity.RESULT_CANCELED, 10, 10);
		// settle gives a stray upload time to reach the server before the comparison.
		host.settle(300);
		// Reference equality: the ImageView must still hold the very same Bitmap object, not an
		// equal copy.
		assertTrue(before == shown());
		// sameAs compares pixels, so any upload, even of an identical-sized picture, would show
		// here.
		assertTrue(onServer.sameAs(service().getPhoto(null)));

		// an expired session is renewed and the edit goes through
		BackendStandIn.expireSessions();
		host.type("mFirstName", "Rosalia");
		save();
		assertEquals("Rosalia", BackendStandIn.user(email).firstName);

		// the renewal is refused: the screen stays with the error, the typed name kept
		openSettings();
		// With the session expired and the password changed, the silent renewal with the stored
		// password is refused.
		BackendStandIn.expireSessions();
		BackendStandIn.user(email).password = "changed";
		host.type("mFirstName", "Rosa Maria");
		// Clicks Save directly because save() would wait for MainActivity, which never comes on
		// this path.
		host.clickText("Save");
		// The refused save shows the settings_add_photo_error string, even though only the name
		// changed.
		awaitText(host.app().getString(R.string.settings_add_photo_error), 3000);
		assertTrue(host.current() instanceof SettingsActivity);
		assertEquals("Rosalia", BackendStandIn.user(email).firstName);
		// The app's local settings keep the typed name while the server keeps the last accepted
		// one.
		assertEquals("Rosa Maria", service().settings().firstName);
		System.out.println("SAVE REFUSED: " + host.screen());
	}

	@Test
	public void balanceCountsUpToTheServersBalance() throws Exception {
		// true sets the user's isCc flag before login.
		logInNewUser(true);
		completeTrip(-34.6090, -58.3890, "1234");
		// countBalance records every value the counter shows, starting with its first nonzero one.
		List<Integer> counted = countBalance();
		int balance = Integer.parseInt(service().getBalance(null).balance);
		// A balance above 1 makes the count have at least two steps to check.
		assertTrue(balance > 1);
		assertEquals(String.valueOf(balance), text("balanceAmount"));
		// Each recorded value must equal its index plus one, so the count starts at 1 and steps by
		// exactly one.
		for (int i = 0; i < counted.size(); i++) {
			assertEquals(i + 1, (int) counted.get(i));
		}
		// The number of recorded values equals the balance, so no value was skipped or shown
		// twice.
		assertEquals(balance, counted.size());
		System.out.println("BALANCE: " + host.screen() + " (counted 1.." + balance + ")");
	}

	@Test
	public void balanceRules() throws Exception {
		// no trips: the balance stays 0, nothing counts
		logInNewUser(true);
		drawer(host.app().getString(R.string.sherlock_menu_balance));
		// Without trips the screen opens and the clock runs a further second, so a count, if any,
		// would have had time to tick.
		host.await(BalanceProgramActivity.class, 3000);
		host.settle(1000);
		host.advance(1000);
		assertEquals("0", text("balanceAmount"));
		// Back to the map, where completeTrip expects to start.
		host.back();

		// a large balance skips from 800 to 30 below the total
		long opId = completeTrip(-34.6100, -58.3900, "55");
		// Changing the trip's amount to 950 makes the app ask the passenger to accept the new
		// amount before the trip ends.
		BackendStandIn.setAmount(opId, 950);
		awaitText("Do you accept it?", 3000);
		host.answer(DialogInterface.BUTTON_POSITIVE);
		List<Integer> large = countBalance();
		assertEquals("950", text("balanceAmount"));
		// Indices 0 to 798 hold 1 to 799; the next value, at index 799, is 920, which is 950 minus
		// 30, and the last is 950.
		assertEquals(799, (int) large.get(798));
		assertEquals(920, (int) large.get(799));
		assertEquals(950, (int) large.get(large.size() - 1));
	}

	@Test
	public void mileageShowsTheServersMilesOnceTheyArrive() throws Exception {
		signUp("Mia");
		completeTrip(-34.5990, -58.3950, "500");
		// Opened by intent directly rather than through the drawer.
		host.start(new Intent(host.app(), MileageProgramActivity.class));
		String miles = service().getMiles(null).miles;
		assertTrue(Integer.parseInt(miles) > 0);
		// The bars around the number keep the wait from passing on it as part of a longer value.
		awaitText("| " + miles + " |", 3000);
		assertEquals(miles, text("mileage_qty"));
		System.out.println("MILEAGE: " + host.screen());
	}

	@Test
	public void calculatorShowsRouteDistanceDurationAndPrice() throws Exception {
		signUp("Lia");
		CalculatorTripActivity calc = (CalculatorTripActivity) host.start(new Intent(host.app(), CalculatorTripActivity.class));
		// move_the_map appears once the calculator is ready for dragging.
		awaitText(host.app().getString(R.string.move_the_map), 3000);
		route(calc, new LatLng(-34.6037, -58.3816), new LatLng(-34.5875, -58.4200));
		System.out.println("ROUTE 1: " + host.screen());
		// Reset must clear both markers and the route lines, show the origin button again and hide
		// the figures.
		host.click("resetButton");
		assertEquals(0, map(calc).getMarkers().size());
		assertEquals(0, map(calc).getPolylines().size());
		assertEquals(View.VISIBLE, host.view("originButton").getVisibility());
		assertTrue(host.view("statisticsMenu").getVisibility() != View.VISIBLE);
		// A second route after Reset checks that the calculator works again from its first step.
		route(calc, new LatLng(-34.6200, -58.3700), new LatLng(-34.6180, -58.3650));
		System.out.println("ROUTE 2: " + host.screen());
	}

	@Test
	public void calculatorRouteFailureShowsTheErrorAndStartsAgain() throws Exception {
		signUp("Noa");
		CalculatorTripActivity calc = (CalculatorTripActivity) host.start(new Intent(host.app(), CalculatorTripActivity.class));
		LatLng a = new LatLng(-34.6037, -58.3816), b = new LatLng(-34.6100, -58.3900);
		// The screen's own geocode on opening must finish before the camera moves, or its answer
		// could overwrite the street for a.
		awaitOwnGeocode();
		map(calc).moveCamera(CameraUpdateFactory.newLatLng(a));
		awaitStreet(a);
		host.click("originButton");
		map(calc).moveCamera(CameraUpdateFactory.newLatLng(b));
		awaitStreet(b);
		// the directions service cannot be reached
		String port = System.getProperty("http.proxyPort");
		// Points the HTTP proxy port at port 1 so the directions request cannot connect while the
		// click runs.
		System.setProperty("http.proxyPort", "1");
		try {
			host.click("destinationButton");
			assertTrue(host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
		} finally {
			// Restored in finally so later requests in this JVM use the earlier port even when the
			// wait fails.
			System.setProperty("http.proxyPort", port);
		}
		System.out.println("ROUTE FAILED: " + host.screen());
		// After the failure neither the figures nor any route line are shown.
		assertTrue(host.view("statisticsMenu").getVisibility() != View.VISIBLE);
		assertEquals(0, map(calc).getPolylines().size());
		// Dismiss the error, reset, and a full route between the same points must then succeed.
		host.answer(DialogInterface.BUTTON_POSITIVE);
		host.click("resetButton");
		route(calc, a, b);
	}

	/*---------------------------------------------[ Steps ]-------------------------------------------------------*/

	/** Drags the map through its TouchableWrapper onto a, sets the origin, then b as destination; checks the figures. */
	private void route(CalculatorTripActivity calc, LatLng a, LatLng b) {
		GoogleMap map = map(calc);
		View panel = host.view("addressBackground");
		// The map fragment's root view must be a TouchableWrapper, which receives the drag events
		// below.
		View wrapper = calc.getSupportFragmentManager().findFragmentById(R.id.map).getView();
		assertTrue(wrapper instanceof TouchableWrapper);
		awaitOwnGeocode();
		// Down and move count as a drag in progress, which hides the address panel.
		touch(wrapper, MotionEvent.ACTION_DOWN);
		touch(wrapper, MotionEvent.ACTION_MOVE);
		assertEquals(View.INVISIBLE, panel.getVisibility());
		map.moveCamera(CameraUpdateFactory.newLatLng(a));
		// Lifting the finger shows the panel again and lets the screen look up the street at the
		// new camera target.
		touch(wrapper, MotionEvent.ACTION_UP);
		assertEquals(View.VISIBLE, panel.getVisibility());
		awaitStreet(a);
		host.click("originButton");
		map.moveCamera(CameraUpdateFactory.newLatLng(b));
		awaitStreet(b);
		host.click("destinationButton");
		assertTrue(host.await(() -> host.view("statisticsMenu").getVisibility() == View.VISIBLE, 3000));
		// The same directions are fetched through the service to get the expected figures.
		UserProtocol.AddressMarkPointGoogleResponse directions = service().getDirections(a, b, null);
		assertEquals(directions.distanceText, text("distanceText"));
		assertEquals(directions.duration, text("durationText"));
		// The price is 7.0 plus distance divided by 100; for a distance of 2500 that is 7.0 + 25,
		// shown as "32.0".
		assertEquals(String.valueOf(7.0 + directions.distance / 100), text("priceText"));
		assertEquals(2, map.getMarkers().size());
		// One polyline is drawn per pair of consecutive points, so 5 points give 4 lines.
		assertEquals(directions.polyz.size() - 1, map.getPolylines().size());
	}

	/** Waits for the geocodes the screen starts itself (its camera moves and zooms), on opening and after Reset, so none answers after a move. */
	private void awaitOwnGeocode() {
		// The screen dump is the failure message, so a timeout shows what the street field held.
		assertTrue(host.screen(), host.await(() -> !text("calle").equals(host.app().getString(R.string.searching)), 5000));
		// A second geocode started by the screen's zoom can still be pending; settling lets it
		// land before the caller moves the camera.
		host.settle(300);
	}

	private void awaitStreet(LatLng at) {
		// The expected street is the first result's thoroughfare for the same coordinates; get(0)
		// throws if the geocode returns no result.
		String street = service().geocodeGoogle(String.valueOf(at.latitude), String.valueOf(at.longitude), null).retList.get(0).getThoroughfare();
		assertTrue(host.await(() -> street.equals(text("calle")), 3000));
	}

	private void touch(View v, int action) {
		long now = SystemClock.uptimeMillis();
		// A single-pointer event at the view's centre with no meta state.
		MotionEvent e = MotionEvent.obtain(now, now, action, v.getWidth() / 2f, v.getHeight() / 2f, 0);
		v.dispatchTouchEvent(e);
		// Recycling returns the event to the pool; idle then runs work posted by the handler so
		// visibility changes can be checked.
		e.recycle();
		host.idle();
	}

	private static GoogleMap map(Activity a) {
		// Reads the map from the fragment in R.id.map on any FragmentActivity.
		return ((SupportMapFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** A user the company knows, with the is_cc flag as given; logs in from the app's start. */
	private String logInNewUser(boolean isCc) {
		String email = newEmail();
		// isCc is set on the user record before launch, so the login already sees it.
		BackendStandIn.addUser(email, "secret1", "Bruno", "Tester", "1155550001").isCc = isCc;
		host.launch();
		logIn(email, "secret1");
		return email;
	}

	/** Books from the map and rides to the end with the stand-in driver; back on the map. */
	private long completeTrip(double lat, double lng, String number) {
		MainActivity main = host.await(MainActivity.class, 5000);
		map(main).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
		// Waits until no field shows the searching text, so the street for this point has arrived.
		assertTrue(host.await(() -> !host.screen().contains(host.app().getString(R.string.searching)), 5000));
		host.click("addressButton");
		((EditText) ShadowDialog.getLatestDialog().findViewById(0)).setText(number);
		host.answer(DialogInterface.BUTTON_POSITIVE);
		host.await(CreateTripActivity.class, 3000);
		host.click("create");
		// The trip id travels as a string extra named opId.
		long opId = Long.parseLong(host.await(WaitingForDriver.class, 5000).getIntent().getStringExtra("opId"));
		host.await(InTransactionOperationActivity.class, 8000);
		// The driver takes the trip before the passenger marks arrival at the origin; the status
		// then moves to INTRANSACTION.
		assertTrue(host.await(() -> "HOLDINGUSER".equals(BackendStandIn.tripStatus(opId)), 8000));
		host.click("arrivedAtOrigin");
		assertTrue(host.await(() -> "INTRANSACTION".equals(BackendStandIn.tripStatus(opId)), 3000));
		host.click("arrivedAtDestination");
		host.await(CalificationActivity.class, 8000);
		host.click("goodExperience");
		// Launching again after rating brings the app back to the map.
		host.launch();
		host.await(MainActivity.class, 8000);
		return opId;
	}

	/** Opens the balance from the drawer and records each value the count shows, from its first. */
	private List<Integer> countBalance() {
		drawer(host.app().getString(R.string.sherlock_menu_balance));
		BalanceProgramActivity b = host.await(BalanceProgramActivity.class, 3000);
		List<Integer> counted = new ArrayList<>();
		// Waits past the initial "0" so the first counted value is seen.
		assertTrue(host.await(() -> !"0".equals(text("balanceAmount")), 3000));
		// The first value is recorded before the watcher is attached; otherwise it would be
		// missed.
		counted.add(Integer.valueOf(text("balanceAmount")));
		b.balanceAmount.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
			// Each later text change adds one entry, parsed as an integer.
			@Override public void afterTextChanged(Editable s) { counted.add(Integer.valueOf(s.toString())); }
		});
		// the device clock runs on until the count stops
		for (int last = -1; last != counted.size(); ) {
			last = counted.size();
			host.advance(1000);
		}
		return counted;
	}

	private SettingsActivity openSettings() {
		drawer(host.app().getString(R.string.sherlock_menu_name_settings));
		return host.await(SettingsActivity.class, 3000);
	}

	/** Opens the drawer (without animation) and taps the row with that title. */
	private void drawer(String title) {
		host.await(MainActivity.class, 3000);
		DrawerLayout drawer = host.view("drawer_layout");
		// false opens the drawer without animation, so it is open after idle.
		drawer.openDrawer(GravityCompat.START, false);
		host.idle();
		ListView list = host.view("left_drawer");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (title.equals(list.getAdapter().getItem(i))) {
				// A fresh row view is built for the click, and the position is passed as the item
				// id.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				host.idle();
				return;
			}
		}
		// Names the missing title and dumps the screen on failure.
		throw new AssertionError("no drawer item " + title + " on " + host.screen());
	}

	private void save() {
		host.clickText("Save");
		// Settings close back to the map on a successful save.
		host.await(MainActivity.class, 5000);
	}

	private void assertForm(String first, String last, String phone, String email) {
		assertEquals(first, field("mFirstName"));
		assertEquals(last, field("mLastName"));
		assertEquals(phone, field("mPhone"));
		assertEquals(email, field("mEmail"));
	}

	private String field(String id) {
		return ((EditTextWithTextView) host.view(id)).getText().toString();
	}

	private String text(String id) {
		return ((TextView) host.view(id)).getText().toString();
	}

	/** Starts the app again as after a reboot: stored preferences stay, the process state is new. */
	private void restartApp() throws Exception {
		// Tears down from the top of the stack; an activity already past pause, stop or destroy
		// throws, and that is skipped.
		for (int i = host.stack.size() - 1; i >= 0; i--) {
			try {
				host.stack.get(i).pause().stop().destroy();
			} catch (RuntimeException e) {
				// already past that state
			}
		}
		// Drops the message handler's static connection so the new start opens its own.
		PassengerMessageHandler.mConnection.disconnect();
		// Clearing the private static instance makes getInstance build a new service, as in a new
		// process.
		Field f = PassengerServiceImpl.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		// Trip is a singleton too and would otherwise carry the form's state across the restart.
		Trip.clear();
		// Replaces the host field; activities from the old host must not be used after this.
		host = new Host();
		host.launch();
		host.await(MainActivity.class, 8000);
	}

	private PassengerServiceImpl service() {
		// After restartApp this returns the newly built instance.
		return PassengerServiceImpl.getInstance(host.app());
	}

	/*---------------------------------------------[ The device's camera and gallery ]----------------------------*/

	/** The upload shows no sign on screen: asks the server for the picture it now holds. */
	private void awaitServerPhoto(int width) {
		// Polls until the server's picture has the expected width.
		assertTrue(host.await(() -> service().getPhoto(null).getWidth() == width, 3000));
	}

	/** Taps the photo, picks the camera or the gallery, and answers as that app would, with a w x h picture. */
	private void answerPhoto(int item, int result, int w, int h) throws Exception {
		// Registered on every call so the content URI below resolves to the file written this
		// time.
		Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media");
		host.click("profilePic");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// Clicks the dialog's list row at the CAMERA or GALLERY position.
		d.getListView().performItemClick(null, item, item);
		Activity a = host.current();
		// the request goes to another app, not one of ours: take it off the host's list
		Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(item == CAMERA ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_CHOOSER, asked.getAction());
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				// x*h > y*w is x/w > y/h without division: red above the diagonal from top left to
				// bottom right. In 600x400, (300, 100) gives 120000 > 60000, so red.
				img.setRGB(x, y, x * h > y * w ? 0xff0000 : 0x0000ff);
			}
		}
		Intent answer = null;
		// The camera answer is the file temp.jpg in external storage with no result intent.
		if (result == Activity.RESULT_OK && item == CAMERA) {
			ImageIO.write(img, "jpg", new File(Environment.getExternalStorageDirectory(), "temp.jpg"));
		} else if (result == Activity.RESULT_OK) {
			// The gallery answer is DCIM/picked.jpg, whose path the provider returns for the
			// content URI; on a cancel no file is written and the intent stays null.
			File f = new File(Environment.getExternalStorageDirectory(), "DCIM/picked.jpg");
			f.getParentFile().mkdirs();
			ImageIO.write(img, "jpg", f);
			MediaStoreStandIn.file = f.getAbsolutePath();
			answer = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
		}
		// The result goes to the activity that was current when the dialog was answered.
		shadowOf(a).receiveResult(asked, result, answer);
		host.idle();
	}

	/** The steps the bitmap went through, in order, as the host's bitmaps record them. */
	private static void assertMade(Bitmap b, String... steps) {
		String made = shadowOf(b).getDescription();
		int at = 0;
		for (String step : steps) {
			// Each search starts at the previous match, so steps must appear in order; two
			// identical steps can match the same occurrence.
			at = made.indexOf(step, at);
			assertTrue("no " + step + " in " + made, at >= 0);
		}
	}

	private Bitmap shown() {
		ImageView v = host.view("profilePic");
		// Null when the view shows no bitmap, such as a resource drawable.
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
	}

	/** Color.RED or Color.BLUE, whichever channel leads at that point (fractions of width and height). */
	private static int color(Bitmap b, double x, double y) {
		// Fractions are scaled and truncated to pixel indices, so they must be below 1.0.
		int p = b.getPixel((int) (x * b.getWidth()), (int) (y * b.getHeight()));
		// JPEG changes exact colours, so only which channel is larger is compared.
		return Color.red(p) > Color.blue(p) ? Color.RED : Color.BLUE;
	}

	/** The device's media store: the gallery's content URI resolves to the picked file; file scans find nothing new. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Static so the test can set the path while the provider instance is created separately.
		 */
		static String file;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query, whatever its URI or projection, returns one row whose DATA column holds
			// the set path.
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
			c.addRow(new Object[] {file});
			return c;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Answers every call with an empty Bundle.
			return new Bundle();
		}

		@Override
		public String getType(Uri uri) {
			// Every URI is reported as a JPEG image.
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Inserts store nothing and return no URI.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Deletes affect no rows.
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Updates affect no rows.
			return 0;
		}
	}
}
