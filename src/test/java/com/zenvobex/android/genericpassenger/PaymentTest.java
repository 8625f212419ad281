/*
 * Tests card prepayment and fare confirmation against BackendStandIn. A user flagged requiredZone
 * and mobilePayment picks origin and destination through LiveTripTest.pick and lands on the card
 * form, where field checks, the gateway answer and the trip the server stored are verified.
 * cardGatewayPays is static and is reset after each test, so a paying gateway never reaches the
 * next test. serverTrip reads server-side trip fields by reflection on BackendStandIn's trips map,
 * keyed by operation id.
 */
package com.zenvobex.android.genericpassenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.activity.CreateTripActivity;
import com.zenvobex.android.genericpassenger.activity.InTransactionOperationActivity;
import com.zenvobex.android.genericpassenger.activity.ProcessCreditCardActivity;
import com.zenvobex.android.genericpassenger.activity.WaitingForDriver;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import standin.backend.BackendStandIn;

/** Card payment and fare confirmation. */
public class PaymentTest extends JobTest {

	@After
	public void gatewayBackToUnpaid() {
		BackendStandIn.cardGatewayPays = false;
	}

	/** A user of a company with anticipated payment (destination required + mobile payment), logged in from the start. */
	private String logInPrepaidUser() {
		String email = newEmail();
		BackendStandIn.User u = BackendStandIn.addUser(email, "secret1", "Hugo", "Tester", "1155550002");
		u.requiredZone = true;
		u.mobilePayment = true;
		host.launch();
		logIn(email, "secret1");
		return email;
	}

	/** Picks origin and destination on the map and taps create; ends on the card form. */
	private ProcessCreditCardActivity bookPrepaid() {
		LiveTripTest.pick(this, -34.6090, -58.3890, "1500");
		host.await(CreateTripActivity.class, 3000);
		host.click("addressTo");
		LiveTripTest.pick(this, -34.5880, -58.4200, "2600");
		host.await(CreateTripActivity.class, 3000);
		// Waits for a fare with $ before reading it.
		awaitText("$", 3000);
		System.out.println("FORM: " + host.screen());
		String shownCost = ((TextView) host.view("costDisplay")).getText().toString();
		host.click("create");
		ProcessCreditCardActivity card = host.await(ProcessCreditCardActivity.class, 5000);
		double amount = card.getIntent().getDoubleExtra("amount", -1);
		System.out.println("CARD FORM: " + host.screen() + " amount " + amount);
		// The amount handed to the card form must be positive and appear in the shown cost with a
		// decimal comma; 350.5, for example, must appear as 350,5.
		assertTrue(shownCost + " / " + amount, amount > 0 && shownCost.contains(String.valueOf(amount).replace('.', ',')));
		return card;
	}

	private void typeCard(String number, String name, String month, String year) {
		host.type("et_cardnumber", number);
		host.type("et_namecard", name);
		host.type("et_exp_month", month);
		host.type("et_exp_date", year);
		host.type("et_ccv", "737");
		host.type("et_street", "Avenida Belgrano 1500");
	}

	/**
	 * Reads the private trips map of the current BackendStandIn, then the named private field of
	 * the entry for opId. An unknown opId gives a null entry and a NullPointerException, and an
	 * unknown field gives NoSuchFieldException.
	 */
	static Object serverTrip(long opId, String field) throws Exception {
		Field trips = BackendStandIn.class.getDeclaredField("trips");
		trips.setAccessible(true);
		Object t = ((Map<?, ?>) trips.get(BackendStandIn.current())).get(opId);
		Field f = t.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return f.get(t);
	}

	@Test
	public void prepaymentRefusedThenPaidInCash() throws Exception {
		logInPrepaidUser();
		bookPrepaid();
		// An empty number is flagged on the field itself, and the user stays on the form.
		typeCard("", "Hugo Tester", "03", "30");
		host.click("proceed");
		System.out.println("EMPTY NUMBER: " + host.screen());
		assertEquals("Enter a card number of 15 or 16 digits", ((EditText) host.view("et_cardnumber")).getError().toString());
		assertTrue(host.current() instanceof ProcessCreditCardActivity);
		typeCard("4111111111111111", "Hugo Tester", "03", "30");
		host.click("proceed");
		// The gateway refuses by default, so even a well-formed number is refused.
		awaitText("The payment was refused", 5000);
		System.out.println("REFUSED: " + host.screen());
		host.answer(DialogInterface.BUTTON_POSITIVE);
		host.back();
		System.out.println("BACK: " + host.screen());
		// The neutral answer of the dialog raised by back books the trip without card payment, and
		// the server stores NONE as its reference.
		host.answer(DialogInterface.BUTTON_NEUTRAL);
		WaitingForDriver w = host.await(WaitingForDriver.class, 5000);
		long opId = Long.parseLong(w.getIntent().getStringExtra("opId"));
		assertEquals("NONE", serverTrip(opId, "paymentReference"));
		System.out.println("CASH: " + host.screen());
	}
	@Test
	public void cardFieldChecksStopAtTheFirstBadField() {
		logInPrepaidUser();
		bookPrepaid();
		// Each row holds a number, name, month and year, plus the id expected to carry the error.
		// Month 123 fails the month, the four-digit year 2030 fails the year, 14 digits fail the
		// number, and an empty name with a 15-digit number fails the name.
		String[][] cases = {
				{"4111111111111111", "Hugo", "123", "30", "et_exp_month"},
				{"4111111111111111", "Hugo", "03", "2030", "et_exp_date"},
				{"41111111111111", "Hugo", "03", "30", "et_cardnumber"},
				{"371449635398431", "", "03", "30", "et_namecard"}};
		for (String[] c : cases) {
			for (String id : new String[] {"et_exp_month", "et_exp_date", "et_cardnumber", "et_namecard"}) {
				((EditText) host.view(id)).setError(null);
			}
			typeCard(c[0], c[1], c[2], c[3]);
			host.click("proceed");
			assertTrue(c[4] + " on " + host.screen(), ((EditText) host.view(c[4])).getError() != null);
			System.out.println("CHECK " + c[4] + ": " + ((EditText) host.view(c[4])).getError());
		}
		// No row gets past the form.
		assertEquals(ProcessCreditCardActivity.class, host.current().getClass());
	}

	@Test
	public void paidPrepaymentBooksWithItsReference() throws Exception {
		logInPrepaidUser();
		bookPrepaid();
		BackendStandIn.cardGatewayPays = true;
		typeCard("5555444433331111", "Hugo Tester", "10", "30");
		host.click("proceed");
		WaitingForDriver w = host.await(WaitingForDriver.class, 5000);
		long opId = Long.parseLong(w.getIntent().getStringExtra("opId"));
		// With the gateway paying, the server's reference starts with reference_.
		assertTrue(String.valueOf(serverTrip(opId, "paymentReference")).startsWith("reference_"));
	}

	@Test
	public void fareConfirmationIsAnsweredBothWays() throws Exception {
		String email = signUp("Ines");
		long opId = LiveTripTest.book(this, -34.6090, -58.3890, "1234");
		host.await(InTransactionOperationActivity.class, 8000);
		BackendStandIn.setAmount(opId, 350.5);
		awaitText("Do you accept it?", 3000);
		System.out.println("FARE: " + host.screen());
		host.answer(DialogInterface.BUTTON_POSITIVE);
		// Accepting sets confirmed to 1; the second amount, 420, is asked again, and declining it
		// sets confirmed to 0.
		assertTrue(host.await(() -> Integer.valueOf(1).equals(serverField(opId, "confirmed")), 3000));
		BackendStandIn.setAmount(opId, 420);
		awaitText("420", 3000);
		host.answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(host.await(() -> Integer.valueOf(0).equals(serverField(opId, "confirmed")), 3000));

		// A PaymentStarted message sent to the user over the socket must bring up the processing
		// dialog.
		BackendStandIn.sendToUser(email, "{\"action\":\"PaymentStarted\",\"opid\":" + opId + "}");
		awaitText("Processing the payment", 3000);
		System.out.println("PAYMENT STARTED: " + host.screen());
		host.answer(DialogInterface.BUTTON_POSITIVE);

		// the stored-card payment of the trip: refused by the gateway, reported to the company over the socket
		((com.zenvobex.android.genericpassenger.activity.UserFragmentActivity) host.current()).getController()
				.processRecurringPayment(420, (int) opId, "8315000000000001", "737");
		awaitText("The payment was refused", 5000);
		assertTrue(host.await(() -> "Refused".equals(serverField(opId, "paymentResult")), 3000));
		System.out.println("STORED CARD: " + host.screen());
	}

	/**
	 * Lambdas cannot throw checked exceptions, so any reflection failure is rethrown as an
	 * AssertionError.
	 */
	private static Object serverField(long opId, String field) {
		try {
			return serverTrip(opId, field);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
