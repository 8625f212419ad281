/*
 * Robolectric tests that drive the passenger app screen by screen through the Host from JobTest,
 * then check the trip history, the detail screen for each trip status, the service-provider
 * screen, programmed trips and their alarm reminder, and the city and trip SQLite stores. The
 * helpers book, program, finishAndRate and reopen chain taps, and each waits for the activity it
 * expects before the next step, so a test only works in the order written. Tests check three
 * things together: what the screen shows, what the app's SQLite stores hold (read through
 * TripFormTest), and what BackendStandIn reports. The static drawer, row and tap helpers take a
 * Host so other tests in the package can reuse them.
 */
package com.zenvobex.android.genericpassenger;

import static com.zenvobex.android.genericpassenger.TripFormTest.DEST;
import static com.zenvobex.android.genericpassenger.TripFormTest.ORIGIN;
import static com.zenvobex.android.genericpassenger.TripFormTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.activity.CalificationActivity;
import com.zenvobex.android.genericpassenger.activity.CalificationStep2Activity;
import com.zenvobex.android.genericpassenger.activity.CreateTripActivity;
import com.zenvobex.android.genericpassenger.activity.CreateTripOptionsActivity;
import com.zenvobex.android.genericpassenger.activity.DetailCalificatedTripActivity;
import com.zenvobex.android.genericpassenger.activity.DetailCanceledTripActivity;
import com.zenvobex.android.genericpassenger.activity.DetailCompletedTripActivity;
import com.zenvobex.android.genericpassenger.activity.DetailInTransactionTripActivity;
import com.zenvobex.android.genericpassenger.activity.DetailProgrammedTripActivity;
import com.zenvobex.android.genericpassenger.activity.InTransactionOperationActivity;
import com.zenvobex.android.genericpassenger.activity.ListProgrammedTripsActivity;
import com.zenvobex.android.genericpassenger.activity.ListTripsActivity;
import com.zenvobex.android.genericpassenger.activity.MainActivity;
import com.zenvobex.android.genericpassenger.activity.ProgrammedTripActivity;
import com.zenvobex.android.genericpassenger.activity.ServiceProviderActivity;
import com.zenvobex.android.genericpassenger.activity.WaitingForDriver;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.sqlite.city.CityDataSource;
import com.zenvobex.android.genericpassenger.sqlite.city.CityDto;
import com.zenvobex.android.genericpassenger.sqlite.trip.ProgrammedTripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDto;
import com.zenvobex.backend.model.passenger.Trip;
import com.zenvobex.backend.service.UserProtocol;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.backend.BackendStandIn;
import standin.host.Host;

/** Trip history, trip details, programmed trips and their reminder, the city cache. */
public class HistoryTest extends JobTest {

	/** Jobs 1-3: the empty list, then a cancelled and a completed trip, their details and their driver. */
	@Test
	public void historyShowsStoredTripsTheirDetailsAndDriver() {
		signUp("Hana");
		// signUp returns as soon as MainActivity appears, so the map gets time to settle before
		// its drawer is used.
		host.settle(1000);
		drawer(host, 0);
		host.await(ListTripsActivity.class, 3000);
		// A user who has just signed up has no trips yet, so the history shows its empty message.
		awaitText(host.app().getString(R.string.operation_list_empty_message), 1000);
		host.back();
		// trip A: air conditioning and VIP, cancelled while waiting
		book(new String[] {"airConditioning", "vip"}, "1");
		host.await(WaitingForDriver.class, 5000);
		host.click("btnCancel");
		// Accepts the confirmation dialog that the cancel button opens.
		host.answer(DialogInterface.BUTTON_POSITIVE);
		host.await(MainActivity.class, 5000);
		// trip B: pet and luggage, driven to the end and rated good
		long b = book(new String[] {"pet", "luggage"}, "2");
		finishAndRate();
		drawer(host, 0);
		host.await(ListTripsActivity.class, 3000);
		ListView list = host.view("operations");
		// Both trips are listed, the cancelled one as well as the completed one.
		assertEquals(2, list.getAdapter().getCount());
		TripDto rowB = TripFormTest.storedTrip(host, b);
		assertEquals("COMPLETED", rowB.getStatus());
		// The first ten characters of "dd/MM/yyyy - HH:mm" are only the day, so a minute that
		// passes between booking and this check does not change the result.
		String date = new SimpleDateFormat("dd/MM/yyyy - HH:mm", Locale.US).format(new java.util.Date()).substring(0, 10);
		// the newest first: B, completed
		row(host, 0);
		host.await(DetailCompletedTripActivity.class, 3000);
		assertEquals(rowB.getPlaceFrom() + " 2", text("address"));
		assertEquals(rowB.getPlaceTo() + " 2", text("addressTo"));
		assertTrue(text("date").startsWith(date));
		assertEquals(host.app().getString(R.string.detail_calification_good), text("rating"));
		assertEquals(host.app().getString(R.string.detail_trip_price_not_calculated), text("cost"));
		// B's two options show as img1 and img3. The other six icons must be GONE, not just
		// INVISIBLE.
		assertIcons(new int[] {R.id.img1, R.id.img3}, new int[] {R.id.img2, R.id.img4, R.id.img5, R.id.img6, R.id.img7, R.id.img8});
		tap(host, R.string.detail_service_provider);
		ServiceProviderActivity sp = host.await(ServiceProviderActivity.class, 3000);
		assertEquals(rowB.getDriverName(), text("driverName"));
		assertEquals(rowB.getCarNumber(), text("carNumber"));
		assertEquals(rowB.getPlateNumber(), text("plateNumber"));
		// The driver photo loads after the screen opens, so this waits up to 5 s for a
		// BitmapDrawable.
		assertTrue(host.await(() -> ((ImageView) sp.findViewById(R.id.provider_photo)).getDrawable() instanceof BitmapDrawable, 5000));
		host.back();
		host.await(DetailCompletedTripActivity.class, 3000);
		host.back();
		host.await(ListTripsActivity.class, 3000);
		// A, cancelled: not rated, its options, no driver
		row(host, 1);
		host.await(DetailCanceledTripActivity.class, 3000);
		assertTrue(text("address").endsWith(" 1"));
		assertEquals(host.app().getString(R.string.detail_calification_none), text("rating"));
		assertIcons(new int[] {R.id.img2, R.id.img8}, new int[] {R.id.img1, R.id.img3, R.id.img4, R.id.img5, R.id.img6, R.id.img7});
		tap(host, R.string.detail_service_provider);
		host.await(ServiceProviderActivity.class, 3000);
		// Trip A was cancelled before any driver took it, so the provider fields show the "---"
		// placeholder.
		assertEquals("---", text("driverName"));
		assertEquals("---", text("plateNumber"));
		host.back();
		host.await(DetailCanceledTripActivity.class, 3000);
		// order again from the completed one
		host.back();
		// After going back to the list, row 0 is B again.
		row(host, 0);
		host.await(DetailCompletedTripActivity.class, 3000);
		tap(host, R.string.detail_order_again);
		host.await(CreateTripActivity.class, 3000);
		assertEquals(rowB.getPlaceFrom() + " 2", text("addressFrom"));
		assertEquals(rowB.getPlaceTo() + " 2", text("addressTo"));
		// Ordering again copies B's options into the Trip singleton as well as its addresses.
		assertTrue(Trip.getInstance().getPet() && Trip.getInstance().getLuggage());
	}

	/** Job 2 (in progress): the app ends while the driver comes and the company cancels meanwhile; the row stays assigned. */
	@Test
	public void inTransactionDetailOfATripLeftAssigned() {
		signUp("Ines");
		host.settle(1000);
		// With no options, book skips the options screen. Number "5" marks this trip's addresses.
		long id = book(new String[0], "5");
		host.await(InTransactionOperationActivity.class, 8000);
		// The connection is cut after the kill, so the company's cancel that follows never reaches
		// the device and the stored row keeps its old status.
		host.kill();
		PassengerMessageHandler.mConnection.disconnect();
		// cancelByCompany answers true here, so the backend really marked the trip cancelled.
		assertTrue(BackendStandIn.cancelByCompany(id));
		host.launch();
		host.await(MainActivity.class, 8000);
		host.settle(500);
		drawer(host, 0);
		host.await(ListTripsActivity.class, 3000);
		row(host, 0);
		host.await(DetailInTransactionTripActivity.class, 3000);
		TripDto stored = TripFormTest.storedTrip(host, id);
		assertEquals(stored.getPlaceFrom() + " 5", text("address"));
		assertEquals(stored.getPlaceTo() + " 5", text("addressTo"));
		// The date is shown exactly as the stored creationDate string, not reformatted.
		assertEquals(stored.getCreationDate(), text("date"));
		host.click("orderAgain");
		host.await(CreateTripActivity.class, 3000);
		assertEquals(stored.getPlaceFrom() + " 5", text("addressFrom"));
		// Back from the order-again form lands on the map, so the list has to be opened again
		// through the drawer.
		host.back();
		host.await(MainActivity.class, 3000);
		drawer(host, 0);
		host.await(ListTripsActivity.class, 3000);
		row(host, 0);
		host.await(DetailInTransactionTripActivity.class, 3000);
		tap(host, R.string.detail_service_provider);
		host.await(ServiceProviderActivity.class, 3000);
		assertEquals("---", text("driverName"));
		assertEquals("---", text("carNumber"));
	}

	/** Jobs 4 and 5: two programmed trips listed; one cancelled from its detail, the other answered through the reminder. */
	@Test
	public void programmedTripsAreListedCancelledAndReminded() {
		// The e-mail is kept so this user's backend password can be changed later in the test.
		String email = signUp("Paco");
		host.settle(1000);
		drawer(host, 1);
		host.await(ListProgrammedTripsActivity.class, 3000);
		awaitText(host.app().getString(R.string.operation_list_programmed_empty_message), 1000);
		host.back();
		// One day ahead at 10:05, with street number "1". The returned Calendar is used later to
		// check the displayed date.
		Calendar first = program(1, 10, 5, "1");
		// program ends on the programmed list, so the second booking has to start from the map
		// again.
		reopen();
		Calendar second = program(2, 11, 30, "2");
		List<TripDto> stored = TripFormTest.programmed(host);
		assertEquals(2, stored.size());
		// The test takes index 0 as the first trip scheduled and index 1 as the second.
		long p1 = stored.get(0).getId(), p2 = stored.get(1).getId();
		awaitText(new SimpleDateFormat("dd/MM/yyyy - HH:mm", Locale.US).format(first.getTime()), 1000);
		awaitText(new SimpleDateFormat("dd/MM/yyyy - HH:mm", Locale.US).format(second.getTime()), 1000);
		// the first one's detail, cancelled
		row(host, 0);
		host.await(DetailProgrammedTripActivity.class, 3000);
		assertEquals(new SimpleDateFormat("dd/MM/yyyy - HH:mm", Locale.US).format(first.getTime()), text("date"));
		assertEquals(stored.get(0).getPlaceFrom() + " 1", text("addressFrom"));
		assertEquals(stored.get(0).getPlaceTo() + " 1", text("addressTo"));
		// a cancel the server refuses (the session's renewal is refused): the error shows, the trip stays
		BackendStandIn.user(email).password = "changed";
		BackendStandIn.expireSessions();
		host.click("cancel");
		host.answer(DialogInterface.BUTTON_POSITIVE);
		awaitText("status 102", 5000);
		assertTrue(host.current() instanceof DetailProgrammedTripActivity);
		// Neither the backend nor the local store changed after the refused cancel.
		assertEquals("PROGRAMMED", BackendStandIn.tripStatus(p1));
		assertEquals(Arrays.asList(p1, p2), ids(TripFormTest.programmed(host)));
		// Closes the error dialog so the cancel button can be used again.
		host.answer(DialogInterface.BUTTON_POSITIVE);
		// Puts back the password signUp used, so the next session renewal succeeds.
		BackendStandIn.user(email).password = "secret1";
		host.click("cancel");
		host.answer(DialogInterface.BUTTON_POSITIVE);
		host.await(ListProgrammedTripsActivity.class, 3000);
		assertEquals(1, ((ListView) host.view("operations")).getAdapter().getCount());
		// The backend's status may change after the list opens, so this polls for up to 5 s.
		assertTrue(host.await(() -> "CANCELED".equals(BackendStandIn.tripStatus(p1)), 5000));
		assertEquals(Arrays.asList(p2), ids(TripFormTest.programmed(host)));
		// the reminder, as the device fires it: the app opens at the splash, then the map asks
		fireReminder();
		// The reminder asks about the remaining trip p2, naming its pickup followed by " 2?".
		awaitText(stored.get(1).getPlaceFrom() + " 2?", 1000);
		host.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(host.app().getString(R.string.programmed_trip_alert_toast), ShadowToast.getTextOfLatestToast());
		// Answering yes moves the trip out of the programmed store into the trip store, with
		// status PROGRAMMED.
		assertEquals("PROGRAMMED", TripFormTest.storedTrip(host, p2).getStatus());
		assertTrue(TripFormTest.programmed(host).isEmpty());
		// it is now in the history, shown as scheduled
		host.settle(500);
		drawer(host, 0);
		host.await(ListTripsActivity.class, 3000);
		row(host, 0);
		host.await(DetailCompletedTripActivity.class, 3000);
		assertEquals(host.app().getString(R.string.detail_trip_status_programmed), text("status_text"));
		// Trips of this kind show no driver block. It is INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, host.view("provider_data").getVisibility());
	}

	/** The reminder answered no deletes the programmed trip; a programmed trip whose time has passed is purged. */
	@Test
	public void reminderNoDeletesAndPastProgrammedTripsArePurged() {
		signUp("Remo");
		host.settle(1000);
		// One day ahead at 08:00, with street number "3".
		program(1, 8, 0, "3");
		long id = TripFormTest.programmed(host).get(0).getId();
		fireReminder();
		// Answers no to the reminder question.
		host.answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(TripFormTest.programmed(host).isEmpty());
		// Answering no also removes the trip from the trip store, not only from the programmed
		// list.
		assertNull(TripFormTest.storedTrip(host, id));
		host.settle(500);
		// A second programmed trip ("4") is the one the list must keep.
		program(1, 9, 0, "4");
		// one booked earlier whose time has passed (as the store holds it two days on): the list purges it
		ProgrammedTripDataSource ds = new ProgrammedTripDataSource(host.app());
		ds.open();
		UserProtocol.IdResponse old = new UserProtocol.IdResponse();
		old.opId = "7";
		Trip past = new Trip();
		past.getAddressFrom().setStreet("Calle Vieja");
		ds.createTrip(old, past, "2020-01-02 10:00:00");
		ds.close();
		// Both rows are in the store before the list has been opened.
		assertEquals(2, TripFormTest.programmed(host).size());
		// The purge happens when the programmed list is shown, so the list is opened again from
		// the map.
		reopen();
		drawer(host, 1);
		host.await(ListProgrammedTripsActivity.class, 3000);
		assertEquals(1, ((ListView) host.view("operations")).getAdapter().getCount());
		// Only the future trip, with number 4, is left on screen.
		assertTrue(!host.screen().contains("Calle Vieja") && host.screen().contains("Avenida de Mayo 4"));
		assertEquals(1, TripFormTest.programmed(host).size());
	}

	/** Job 6: DetailCalificatedTripActivity, started by its intent with a stored trip, shows it and orders it again. */
	@Test
	public void calificatedDetailShowsAStoredTripAndOrdersAgain() {
		signUp("Cleo");
		host.settle(1000);
		// Origin with number 8, then floor "4" and apartment "C" on the trip form.
		pick(host, ORIGIN, "8");
		host.type("piso", "4");
		host.type("dto", "C");
		host.click("addressTo");
		pick(host, DEST, "9");
		host.click("create");
		WaitingForDriver w = host.await(WaitingForDriver.class, 5000);
		// The opId extra is kept as a String because getTripById takes the id in that form.
		String id = w.getIntent().getStringExtra("opId");
		host.click("btnCancel");
		host.answer(DialogInterface.BUTTON_POSITIVE);
		host.await(MainActivity.class, 5000);
		TripDataSource ds = new TripDataSource(host.app());
		ds.open();
		UserProtocol.TripResponse trip = ds.getTripById(id);
		ds.close();
		// The stored TripResponse goes straight into the "tripObject" extra, so the detail screen
		// opens without going through the list.
		host.start(new Intent(host.app(), DetailCalificatedTripActivity.class).putExtra("tripObject", trip));
		host.await(DetailCalificatedTripActivity.class, 3000);
		// The trip was cancelled while waiting, so the detail shows the cancelled title and
		// message.
		assertEquals(host.app().getString(R.string.detail_trip_canceled_status_tittle), text("status"));
		assertEquals(host.app().getString(R.string.detail_trip_canceled_status_message), text("message"));
		// The detail shows placeFrom as stored, without the number. The form opened by order again
		// appends " 8".
		assertEquals(trip.placeFrom, text("address"));
		// The detail's view ids are pso and dpto. The form uses piso and dto.
		assertEquals("4", text("pso"));
		assertEquals("C", text("dpto"));
		assertEquals(trip.placeTo, text("destination"));
		host.click("create");
		host.await(CreateTripActivity.class, 3000);
		assertEquals(trip.placeFrom + " 8", text("addressFrom"));
		assertEquals("4", text("piso"));
		assertEquals("C", text("dto"));
		assertEquals(trip.placeTo + " 9", text("addressTo"));
	}

	/** Job 7: the city cache stores, updates, lists, replaces and deletes cities, and answers an unknown id. */
	@Test
	public void cityCacheStoresAndReadsCities() {
		CityDataSource cities = new CityDataSource(host.app());
		cities.open();
		// Emptying the table first means the store holds only the cities this test creates.
		cities.removeAll();
		CityDto ba = cities.createCity(city("1", "Buenos Aires", "BA"));
		// The returned DTO's numeric id comes from the response's "1".
		assertEquals(Long.valueOf(1), ba.getId());
		assertEquals("Buenos Aires", ba.getName());
		cities.createCity(city("2", "Rosario", "RO"));
		ba.setValue("CABA");
		cities.updateCity(ba);
		UserProtocol.CityResponse read = cities.getCityById("1");
		assertEquals("1", read.id);
		assertEquals("CABA", read.value);
		assertEquals(2, cities.getAllCitys().size());
		// An unknown id gives a response whose id is null, not a null response.
		assertNull(cities.getCityById("99").id);
		// Deletes the second city that getAllCitys returns.
		cities.deleteCity(cities.getAllCitys().get(1));
		assertEquals(1, cities.getAllCitys().size());
		cities.syncronizeCitys(Arrays.asList(city("3", "Cordoba", "CB"), city("4", "Mendoza", "MZ")));
		// After the sync, the first two cities read back are the synced ones, in the given order.
		assertEquals(Arrays.asList("Cordoba", "Mendoza"), Arrays.asList(cities.getAllCitys().get(0).getName(), cities.getAllCitys().get(1).getName()));
		cities.close();
	}

	/** The trip store: a trip synced from the server is dated as the device dates its own, so it is rescued; a full update rewrites its row. */
	@Test
	public void tripStoreSyncsRescuesAndUpdatesTrips() {
		TripDataSource trips = new TripDataSource(host.app());
		trips.open();
		// A minimal server trip: only the origin coordinates are filled, while addressTo and
		// options are empty objects.
		UserProtocol.TripApiResponse api = new UserProtocol.TripApiResponse();
		api.id = "501";
		api.status = "PENDING";
		api.addressFrom = new UserProtocol.AddressApiResponse();
		api.addressFrom.lat = ORIGIN[0];
		api.addressFrom.lng = ORIGIN[1];
		api.addressTo = new UserProtocol.AddressApiResponse();
		api.options = new UserProtocol.OptionsApiResponse();
		UserProtocol.TripsResponse synced = new UserProtocol.TripsResponse();
		synced.operations.add(api);
		trips.syncronizeTrips(synced);
		// The synced PENDING trip is the one rescueOperation returns.
		assertEquals("501", trips.rescueOperation().id);
		TripDto row = trips.getTripDtoById("501");
		row.setStatus("ASSIGNEDTAXI");
		// updateTrip rewrites the row found by the DTO's id, so the new status reads back.
		trips.updateTrip(row);
		assertEquals("ASSIGNEDTAXI", trips.getTripDtoById("501").getStatus());
		trips.close();
	}

	// ------------------------------------------------------------------------------------------------------------

	/** From the map: origin and destination with the given street number, the options ticked, then Request. */
	private long book(String[] options, String number) {
		host.await(MainActivity.class, 5000);
		// The map needs time after opening before the camera is moved.
		host.settle(500);
		pick(host, ORIGIN, number);
		host.click("addressTo");
		pick(host, DEST, number);
		// The options screen is used only when options are given. Its create button returns to the
		// trip form, and the create at the end books the trip.
		if (options.length > 0) {
			host.click("optionsText");
			host.await(CreateTripOptionsActivity.class, 3000);
			for (String o : options) {
				host.click(o);
			}
			host.click("create");
			host.await(CreateTripActivity.class, 3000);
		}
		host.click("create");
		WaitingForDriver w = host.await(WaitingForDriver.class, 5000);
		// The trip id is read from WaitingForDriver's "opId" extra and parsed as a long.
		return Long.parseLong(w.getIntent().getStringExtra("opId"));
	}

	/** The driver takes the trip; the passenger boards, rides and rates it good; ends on the map. */
	private void finishAndRate() {
		host.await(InTransactionOperationActivity.class, 8000);
		String waiting = host.app().getString(R.string.holding_user);
		// The holding_user toast shows the driver is at the pickup, and only then is boarding
		// tapped.
		assertTrue(host.await(() -> waiting.equals(ShadowToast.getTextOfLatestToast()), 8000));
		host.click("arrivedAtOrigin");
		host.await(CalificationActivity.class, 8000);
		host.click("goodExperience");
		host.await(CalificationStep2Activity.class, 3000);
		// Picks the fourth choice on the second rating step before sending.
		host.click("radio4");
		tap(host, R.string.send_rating);
		host.await(MainActivity.class, 5000);
		host.settle(500);
	}

	/** Programs a trip days ahead at hh:mm from the map; ends on the programmed list. */
	private Calendar program(int days, int hour, int minute, String number) {
		host.await(MainActivity.class, 5000);
		host.settle(500);
		pick(host, ORIGIN, number);
		host.click("addressTo");
		pick(host, DEST, number);
		// bookingText opens the scheduling screen. TripFormTest.schedule sets the date and time
		// and returns the Calendar it used.
		host.click("bookingText");
		host.await(ProgrammedTripActivity.class, 3000);
		Calendar c = TripFormTest.schedule(host, days, hour, minute);
		host.await(CreateTripActivity.class, 3000);
		host.click("create");
		host.await(ListProgrammedTripsActivity.class, 5000);
		return c;
	}

	/** Leaves the screen on top and opens the app again from the launcher; ends on the map. */
	private void reopen() {
		// Goes back until the map is on top or no activity is left. If none is left, the app is
		// launched again from the launcher.
		while (host.current() != null && !(host.current() instanceof MainActivity)) {
			host.back();
		}
		if (host.current() == null) {
			host.launch();
		}
		host.await(MainActivity.class, 8000);
		host.settle(500);
	}

	/** Sends the PendingIntent of the next alarm the app scheduled, as the device does when it is due. */
	private void fireReminder() {
		AlarmManager am = (AlarmManager) host.app().getSystemService(Context.ALARM_SERVICE);
		try {
			// The next alarm's PendingIntent is sent the way the device would send it. A cancelled
			// intent becomes an AssertionError so the test fails with the cause.
			shadowOf(am).getNextScheduledAlarm().operation.send();
		} catch (android.app.PendingIntent.CanceledException e) {
			throw new AssertionError(e);
		}
		// Runs the queued work that the sent intent started.
		host.idle();
		// Waits up to 8 s for the map to be on top with a dialog showing.
		assertTrue(host.await(() -> host.current() instanceof MainActivity
				&& ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 8000));
		awaitText(host.app().getString(R.string.programmed_trip_alert_message), 1000);
	}

	/**
	 * Icons in shown must be VISIBLE and those in gone must be GONE, all looked up on the current
	 * activity.
	 */
	private void assertIcons(int[] shown, int[] gone) {
		for (int id : shown) {
			assertEquals(View.VISIBLE, host.current().findViewById(id).getVisibility());
		}
		for (int id : gone) {
			assertEquals(View.GONE, host.current().findViewById(id).getVisibility());
		}
	}

	/**
	 * Keeps the list order so the result can be compared with Arrays.asList.
	 */
	private static List<Long> ids(List<TripDto> trips) {
		Long[] ids = new Long[trips.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = trips.get(i).getId();
		}
		return Arrays.asList(ids);
	}

	private static UserProtocol.CityResponse city(String id, String name, String value) {
		UserProtocol.CityResponse c = new UserProtocol.CityResponse();
		c.id = id;
		c.name = name;
		c.value = value;
		return c;
	}

	/**
	 * Fails with ClassCastException if the view with this id is not a TextView.
	 */
	private String text(String id) {
		return ((TextView) host.view(id)).getText().toString();
	}

	/** Taps item n of the map's drawer (0 history, 1 programmed trips). */
	static void drawer(Host host, int item) {
		host.await(MainActivity.class, 5000);
		ListView lv = host.view("left_drawer");
		// item is the position clicked. Passing a null view and id 0 is enough for the drawer's
		// item listener.
		lv.performItemClick(null, item, 0);
		host.idle();
	}

	/** Taps the icon of row i in the list on screen. */
	static void row(Host host, int i) {
		ListView lv = host.view("operations");
		// Builds a fresh row view for position i instead of taking the child on screen, so it
		// works even before the list is laid out. The click reaches the listener the adapter puts
		// on lightbox.
		View row = lv.getAdapter().getView(i, null, lv);
		row.findViewById(R.id.lightbox).performClick();
		host.idle();
	}

	/** Taps the button showing the given text. */
	static void tap(Host host, int text) {
		// The text is resolved with the current activity's resources, then the view showing it is
		// clicked.
		host.clickText(host.current().getString(text));
	}
}
