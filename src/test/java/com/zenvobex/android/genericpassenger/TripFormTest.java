/*
 * Drives the trip form from a map pick to a booking: pick moves MainActivity's camera, waits for
 * the street, confirms a number and lands on CreateTripActivity. The form's fields and the Trip
 * singleton are then checked together. Each test starts from a fresh sign-up or login and covers
 * options, the programmed date, booking now and for later, order again or the form's errors.
 * Results are read from the screen, Trip.getInstance(), the app's SQLite data sources and
 * BackendStandIn's trip status. Its static helpers take the Host as an argument so other test
 * classes can reuse them.
 */
package com.zenvobex.android.genericpassenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.zenvobex.android.genericpassenger.activity.CreateTripActivity;
import com.zenvobex.android.genericpassenger.activity.CreateTripOptionsActivity;
import com.zenvobex.android.genericpassenger.activity.DetailCanceledTripActivity;
import com.zenvobex.android.genericpassenger.activity.ListProgrammedTripsActivity;
import com.zenvobex.android.genericpassenger.activity.ListTripsActivity;
import com.zenvobex.android.genericpassenger.activity.MainActivity;
import com.zenvobex.android.genericpassenger.activity.ProgrammedTripActivity;
import com.zenvobex.android.genericpassenger.activity.SplashActivity;
import com.zenvobex.android.genericpassenger.activity.WaitingForDriver;
import com.zenvobex.android.genericpassenger.payment.CurrencyLocalizer;
import com.zenvobex.android.genericpassenger.sqlite.trip.ProgrammedTripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDto;
import com.zenvobex.backend.model.passenger.AddressRequestInfo;
import com.zenvobex.backend.model.passenger.Trip;
import com.zenvobex.backend.model.passenger.TripAddress;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.backend.BackendStandIn;
import standin.host.Host;

/** Trip form, fare estimate, options, programmed date, booking now and for later, order again. */
public class TripFormTest extends JobTest {

	/**
	 * Each point is {latitude, longitude}.
	 */
	static final double[] ORIGIN = {-34.6090, -58.3850}, DEST = {-34.5900, -58.4000};

	/** Job 1 and 2: both rows go back to the map for their step; floor, apartment, comments kept; fare shown. */
	@Test
	public void formKeepsItsFieldsAndShowsTheFare() {
		signUp("Tom");
		// Settling lets the map finish opening before the first camera move.
		host.settle(1000);
		pick(host, ORIGIN, "123");
		// Without a destination no fare is shown and the destination field shows only its hint.
		assertEquals("", text("costDisplay"));
		assertEquals("", text("addressTo"));
		assertEquals(host.app().getString(R.string.insert_your_destination), ((TextView) host.view("addressTo")).getHint().toString());
		// Keeps the street name without its number, to check that picking again changes only the
		// number.
		String street = text("addressFrom").replace(" 123", "");
		host.type("piso", "3");
		host.type("dto", "B");
		host.type("comments", "ring twice");
		// origin row: back to the map's origin step, camera on the origin
		host.click("addressFrom");
		MainActivity map = host.await(MainActivity.class, 3000);
		assertEquals(host.app().getString(R.string.origin_address), text("addressText"));
		// The camera returns to the origin, within 1e-6 degrees of latitude.
		assertEquals(ORIGIN[0], map(map).getCameraPosition().target.latitude, 1e-6);
		pick(host, ORIGIN, "125");
		// destination row: the map's destination step
		host.click("addressToArrow");
		host.await(MainActivity.class, 3000);
		assertEquals(host.app().getString(R.string.destination_address), text("addressText"));
		pick(host, DEST, "456");
		// The form writes into the same Trip instance read here.
		Trip trip = Trip.getInstance();
		assertEquals(street + " 125", text("addressFrom"));
		assertEquals("456", trip.getAddressTo().getStreetNumber());
		assertEquals("3", text("piso"));
		assertEquals("B", text("dto"));
		assertEquals("ring twice", text("comments"));
		assertEquals("3", trip.getAddressFrom().getFloor());
		assertEquals("B", trip.getAddressFrom().getApartment());
		assertEquals("ring twice", trip.getComments());
		// the fare estimate from the socket host's costCalculator
		assertTrue(host.await(() -> Trip.getInstance().getAmount() != null, 5000));
		awaitText(fare(Trip.getInstance().getAmount()), 2000);
		assertTrue(trip.getAmount() > 40);
	}

	/** Job 3: the nine options go into Trip; messaging excludes the others; back to the form. */
	@Test
	public void optionsAreSavedAndMessagingExcludesTheOthers() {
		signUp("Olga");
		host.settle(1000);
		pick(host, ORIGIN, "10");
		// Messaging is at index 0; the loops from 1 touch only the other eight.
		String[] all = {"messaging", "pet", "airConditioning", "smoker", "specialAssistant", "luggage", "airport", "invoice", "vip"};
		host.click("optionsText");
		host.await(CreateTripOptionsActivity.class, 3000);
		for (int i = 1; i < all.length; i++) {
			host.click(all[i]);
		}
		host.click("create");
		host.await(CreateTripActivity.class, 3000);
		Trip t = Trip.getInstance();
		assertTrue(!t.getMessaging() && t.getPet() && t.getAirConditioning() && t.getSmoker() && t.getSpecialAssistant()
				&& t.getLuggage() && t.getAirport() && t.getInvoice() && t.getVIP());
		// again: the screen shows what Trip holds; messaging clears the rest and refuses new ones
		host.click("optionsArrow");
		host.await(CreateTripOptionsActivity.class, 3000);
		assertTrue(((CheckBox) host.view("vip")).isChecked());
		// Tapping the label toggles messaging, which clears every other option.
		host.click("textMessaging");
		for (int i = 1; i < all.length; i++) {
			assertFalse(all[i], ((CheckBox) host.view(all[i])).isChecked());
		}
		// With messaging on, a new option is refused with a toast and its box stays clear.
		host.click("pet");
		assertFalse(((CheckBox) host.view("pet")).isChecked());
		assertEquals(host.app().getString(R.string.invalid_option_for_messaging), ShadowToast.getTextOfLatestToast());
		// Leaving with Back still stores the screen's choices in Trip.
		host.back();
		host.await(CreateTripActivity.class, 3000);
		t = Trip.getInstance();
		assertTrue(t.getMessaging() && !t.getPet() && !t.getVIP());
	}

	/** Job 4: a past day and a too-soon time are refused with their messages; a later one is set; reset clears. */
	@Test
	public void programmedDateIsCheckedSetAndReset() {
		signUp("Pia");
		host.settle(1000);
		pick(host, ORIGIN, "20");
		host.click("bookingText");
		host.await(ProgrammedTripActivity.class, 3000);
		Calendar day = Calendar.getInstance();
		// Yesterday, which the date picker must refuse.
		day.add(Calendar.DAY_OF_MONTH, -1);
		pickDate(day);
		assertEquals("", text("date"));
		assertTrue(host.screen().contains(host.app().getString(R.string.must_insert_greater_date)));
		Calendar soon = Calendar.getInstance();
		soon.add(Calendar.MINUTE, 5);
		// Today's date is accepted, but a time only 5 minutes ahead is refused.
		pickDate(Calendar.getInstance());
		pickTime(soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE));
		assertEquals("", text("time"));
		assertTrue(host.screen().contains(host.app().getString(R.string.must_insert_greater_time)));
		// Programming with no date or time set shows its own message.
		host.click("program");
		assertTrue(host.screen().contains(host.app().getString(R.string.must_insert_date_and_time)));
		// a time refused after an accepted one leaves the accepted one (none is left today in the last 20 minutes)
		Calendar fine = Calendar.getInstance();
		fine.add(Calendar.MINUTE, 20);
		// Only run when 20 minutes later is still today; otherwise the date would have to change
		// too.
		if (fine.get(Calendar.DAY_OF_MONTH) == Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) {
			pickTime(fine.get(Calendar.HOUR_OF_DAY), fine.get(Calendar.MINUTE));
			pickTime(soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE));
			host.click("program");
			host.await(CreateTripActivity.class, 3000);
			// Milliseconds divided by 60000 compare whole minutes, since the seconds differ.
			assertEquals(fine.getTime().getTime() / 60000, Trip.getInstance().getProgrammedDate().getTime() / 60000);
			host.click("bookingIcon");
			host.await(ProgrammedTripActivity.class, 3000);
		}
		// One day ahead at 10:05.
		Calendar later = schedule(host, 1, 10, 5);
		host.await(CreateTripActivity.class, 3000);
		assertEquals(later.getTime().getTime() / 60000, Trip.getInstance().getProgrammedDate().getTime() / 60000);
		// The form shows the programmed date as dd/MM/yyyy HH:mm.
		assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(later.getTime()), text("bookingText"));
		host.click("bookingIcon");
		host.await(ProgrammedTripActivity.class, 3000);
		assertEquals("10:05", text("time"));
		// programmed again without the pickers, then after a refused day: the date stays
		host.click("program");
		host.await(CreateTripActivity.class, 3000);
		assertEquals(later.getTime().getTime() / 60000, Trip.getInstance().getProgrammedDate().getTime() / 60000);
		host.click("bookingIcon");
		host.await(ProgrammedTripActivity.class, 3000);
		pickDate(day);
		host.click("program");
		host.await(CreateTripActivity.class, 3000);
		assertEquals(later.getTime().getTime() / 60000, Trip.getInstance().getProgrammedDate().getTime() / 60000);
		host.click("bookingIcon");
		host.await(ProgrammedTripActivity.class, 3000);
		// Reset clears the date in Trip at once, before leaving the screen.
		host.click("reset");
		assertNull(Trip.getInstance().getProgrammedDate());
		host.back();
		host.await(CreateTripActivity.class, 3000);
		// The booking row goes back to its default label.
		assertEquals(host.app().getString(R.string.create_trip_booking), text("bookingText"));
	}

	/** Job 5: booking now stores the server's trip id as a PENDING row and opens the waiting screen with it. */
	@Test
	public void bookingNowOpensWaitingForDriverWithTheServersTrip() throws Exception {
		signUp("Nico");
		host.settle(1000);
		pick(host, ORIGIN, "30");
		host.click("addressTo");
		pick(host, DEST, "40");
		host.type("comments", "gate 2");
		host.click("create");
		WaitingForDriver w = host.await(WaitingForDriver.class, 5000);
		// The trip id comes from the waiting screen's opId extra.
		long opId = Long.parseLong(w.getIntent().getStringExtra("opId"));
		assertEquals("PENDING", BackendStandIn.tripStatus(opId));
		// The local row holds the server's id, status and addresses.
		TripDto row = storedTrip(host, opId);
		assertEquals("PENDING", row.getStatus());
		assertEquals("30", row.getPlaceFromStreetNumber());
		assertEquals("40", row.getPlaceToStreetNumber());
		assertEquals("gate 2", row.getComments());
		assertNull("the form's trip is cleared", Trip.getInstance().getProgrammedDate());
		assertEquals("", Trip.getInstance().getComments());
		// a street with a quote in its name is sent whole
		AddressRequestInfo quoted = new AddressRequestInfo(new TripAddress("Calle O'Higgins", "5", ORIGIN[0], ORIGIN[1]));
		// The street is read back from the JSON sent to the server.
		assertEquals("Calle O'Higgins", new JSONObject(quoted.jsonAddressToServer).getString("street"));
	}

	/** Job 6: booking for later stores a programmed trip, sets its reminder and opens the programmed list. */
	@Test
	public void bookingForLaterStoresItSetsTheReminderAndListsIt() {
		signUp("Lea");
		host.settle(1000);
		pick(host, ORIGIN, "50");
		host.click("addressTo");
		pick(host, DEST, "60");
		host.click("bookingText");
		host.await(ProgrammedTripActivity.class, 3000);
		// Two days ahead at 09:30.
		Calendar when = schedule(host, 2, 9, 30);
		host.await(CreateTripActivity.class, 3000);
		host.click("create");
		host.await(ListProgrammedTripsActivity.class, 5000);
		// The programmed list shows the date as dd/MM/yyyy - HH:mm.
		awaitText(new SimpleDateFormat("dd/MM/yyyy - HH:mm", Locale.US).format(when.getTime()), 1000);
		List<TripDto> stored = programmed(host);
		assertEquals(1, stored.size());
		TripDto p = stored.get(0);
		assertEquals("PROGRAMMED", BackendStandIn.tripStatus(p.getId()));
		// The stored creation date starts with the programmed time, to the minute.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(when.getTime()), p.getCreationDate().substring(0, 16));
		assertEquals("60", p.getPlaceToStreetNumber());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) host.app().getSystemService(Context.ALARM_SERVICE))
				.peekNextScheduledAlarm();
		// The reminder fires 14 minutes before the programmed time, compared in whole minutes.
		assertEquals(when.getTimeInMillis() / 60000 - 14, alarm.triggerAtTime / 60000);
		// The alarm's intent opens SplashActivity with programmedTrip set.
		Intent reminder = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(SplashActivity.class.getName(), reminder.getComponent().getClassName());
		assertTrue(reminder.getBooleanExtra("programmedTrip", false));
		// the map and the form are closed: Back gives way to the map, not to the login entry screen
		host.back();
		host.await(MainActivity.class, 3000);
	}

	/** Job 7: order again from a past trip's detail opens the form filled from that trip. */
	@Test
	public void orderAgainFillsTheFormFromAPastTrip() {
		signUp("Ugo");
		host.settle(1000);
		pick(host, ORIGIN, "70");
		host.type("piso", "7");
		host.click("addressTo");
		pick(host, DEST, "80");
		host.click("optionsText");
		host.await(CreateTripOptionsActivity.class, 3000);
		host.click("pet");
		host.click("create");
		host.await(CreateTripActivity.class, 3000);
		host.type("comments", "blue door");
		host.click("create");
		host.await(WaitingForDriver.class, 5000);
		// Cancel and confirm, so the trip reaches the history as cancelled.
		host.click("btnCancel");
		host.answer(DialogInterface.BUTTON_POSITIVE);
		host.await(MainActivity.class, 5000);
		host.settle(500);
		HistoryTest.drawer(host, 0);
		host.await(ListTripsActivity.class, 3000);
		// The first row is the trip just cancelled.
		HistoryTest.row(host, 0);
		host.await(DetailCanceledTripActivity.class, 3000);
		HistoryTest.tap(host, R.string.detail_order_again);
		host.await(CreateTripActivity.class, 3000);
		Trip t = Trip.getInstance();
		assertTrue(text("addressFrom").endsWith(" 70"));
		assertTrue(text("addressTo").endsWith(" 80"));
		assertEquals("7", text("piso"));
		assertEquals("blue door", text("comments"));
		assertTrue(t.getPet() && !t.getMessaging());
		assertEquals(DEST[0], t.getAddressTo().getLatitude(), 1e-6);
		assertTrue(host.await(() -> Trip.getInstance().getAmount() != null, 5000));
		awaitText(fare(Trip.getInstance().getAmount()), 2000);
		// the origin row hands the trip's address to the map, parcelled as the device does between screens
		host.click("addressFrom");
		// Writing the intent to a parcel throws if any extra cannot be parcelled, so this checks
		// the address can cross screens.
		Parcel parcel = Parcel.obtain();
		host.await(MainActivity.class, 3000).getIntent().writeToParcel(parcel, 0);
		parcel.recycle();
	}

	/** The form's checks: messaging needs a destination and comments; a required destination; no origin. */
	@Test
	public void formChecksShowTheirErrors() {
		// The "req" prefix keeps the email unique; requiredZone makes the destination required.
		String email = "req" + newEmail();
		BackendStandIn.addUser(email, "secret1", "Rita", "Req", "1155550001").requiredZone = true;
		host.launch();
		logIn(email, "secret1");
		host.settle(1000);
		pick(host, ORIGIN, "90");
		// Without a destination the form refuses and marks the destination field.
		host.click("create");
		assertEquals(host.app().getString(R.string.form_error_empty_address_to), error("addressTo"));
		host.click("optionsText");
		host.await(CreateTripOptionsActivity.class, 3000);
		host.click("messaging");
		host.click("create");
		host.await(CreateTripActivity.class, 3000);
		host.click("create");
		assertEquals(host.app().getString(R.string.form_error_empty_address_to_with_messaging), error("addressTo"));
		host.click("addressTo");
		pick(host, DEST, "91");
		host.click("create");
		// With a destination, messaging still needs comments.
		assertEquals(host.app().getString(R.string.form_error_empty_comments_to_with_messaging), error("comments"));
		assertTrue(host.current() instanceof CreateTripActivity);
	}

	/** A booking the server refuses shows its error; the form stays, with the trip cleared (origin asked again). */
	@Test
	public void refusedBookingShowsAnError() {
		String email = signUp("Ivo");
		host.settle(1000);
		pick(host, ORIGIN, "11");
		host.click("addressTo");
		pick(host, DEST, "12");
		// the account's password was changed elsewhere: the session is gone and the silent re-login is refused
		BackendStandIn.user(email).password = "changed";
		BackendStandIn.expireSessions();
		host.click("create");
		assertTrue(host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
		// The dialog shows the server's status.
		awaitText("status 102", 1000);
		assertTrue(host.current() instanceof CreateTripActivity);
		host.answer(DialogInterface.BUTTON_POSITIVE);
		// the cleared trip: choosing a destination again leaves the origin empty, which the form asks for
		BackendStandIn.user(email).password = "secret1";
		host.click("addressTo");
		pick(host, DEST, "13");
		host.click("create");
		assertEquals(host.app().getString(R.string.form_error_empty_address_from), error("addressFrom"));
	}

	// ------------------------------------------------------------------------------------------------------------

	/** On the map: moves the camera, waits for the street, confirms the number; ends on the trip form. */
	static void pick(Host host, double[] at, String number) {
		MainActivity m = host.await(MainActivity.class, 5000);
		// Settling first lets earlier camera moves finish.
		host.settle(300);
		map(m).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(at[0], at[1])));
		String searching = m.getString(R.string.searching);
		// Waits for a street that is neither empty nor the searching text.
		assertTrue(host.await(() -> {
			String s = ((TextView) host.view("calle")).getText().toString();
			return !s.isEmpty() && !s.equals(searching);
		}, 5000));
		host.click("addressButton");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(0)).setText(number);
		host.answer(DialogInterface.BUTTON_POSITIVE);
		host.await(CreateTripActivity.class, 3000);
	}

	static GoogleMap map(MainActivity m) {
		return ((SupportMapFragment) m.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** On ProgrammedTripActivity: picks the day in days from today at hh:mm and programs it. */
	static Calendar schedule(Host host, int days, int hour, int minute) {
		// Seconds are left at the current time, so callers compare whole minutes.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		pickDate(host, c);
		pickTime(host, hour, minute);
		host.click("program");
		return c;
	}

	private void pickDate(Calendar c) {
		pickDate(host, c);
	}

	private void pickTime(int hour, int minute) {
		pickTime(host, hour, minute);
	}

	static void pickDate(Host host, Calendar c) {
		host.click("date");
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
	}

	static void pickTime(Host host, int hour, int minute) {
		host.click("time");
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		d.updateTime(hour, minute);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
	}

	static TripDto storedTrip(Host host, long id) {
		TripDataSource ds = new TripDataSource(host.app());
		ds.open();
		try {
			// Rows are looked up by the id as a string; the source is closed even when the lookup
			// throws.
			return ds.getTripDtoById(String.valueOf(id));
		} finally {
			ds.close();
		}
	}

	static List<TripDto> programmed(Host host) {
		ProgrammedTripDataSource ds = new ProgrammedTripDataSource(host.app());
		ds.open();
		try {
			// All programmed rows; the source is closed in finally.
			return ds.getAllTrips();
		} finally {
			ds.close();
		}
	}

	private String text(String id) {
		return ((TextView) host.view(id)).getText().toString();
	}

	private String error(String id) {
		// No error set means getError is null, which fails with the screen dump.
		CharSequence e = ((TextView) host.view(id)).getError();
		assertNotNull("no error on " + id + ": " + host.screen(), e);
		return e.toString();
	}

	private String fare(double amount) {
		// Formats the amount as currency in the locale that CurrencyLocalizer gives for the app's
		// currency string.
		return NumberFormat.getCurrencyInstance(CurrencyLocalizer.getLocale(host.app().getString(R.string.currency))).format(amount);
	}
}
