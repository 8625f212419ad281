/*
 * Part of the backend stand-in (see BackendStandIn): a stand-in for the socket host's WebSocket /passenger and
 * for the drivers behind it. A trip booked over HTTP is driven by a stand-in driver, one step every
 * standin.driver.stepMillis: PullingTrips, AcceptTrip, PullInTransaction towards the pickup, HoldingUser; after the
 * passenger's InTransactionTrip it drives to the destination and sends FinishTrip (or at once on the passenger's
 * FinishTrip). A step falls due only while the passenger is connected; other messages are kept until they connect.
 */
package standin.backend;

import com.google.gson.JsonObject;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Comparator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.backend.BackendStandIn.Trip;
import standin.backend.BackendStandIn.User;

/**
 * onOpen admits a connection only when its path starts with /passenger and its token is a key of
 * backend.sessions; it then attaches the User and replays that user's kept messages. send delivers
 * to every open socket of the user. dispatch schedules tick on backend.timer. Each tick holds the
 * trip's monitor, as most message handlers do, and then advances the status, moves the taxi by a
 * 1/stepsLeft share of the way left to its target, and cancels its schedule once the trip is no
 * longer live.
 */
final class PassengerSocket extends WebSocketServer {

	/** The stand-in company's drivers: firstName, lastName, driverNumber, plate. */
	static final String[][] FLEET = {
			{"Juan", "Perez", "15", "AB 123 CD"}, {"Lucia", "Gomez", "23", "AC 456 EF"}, {"Marcos", "Diaz", "31", "AD 789 GH"}};
	static final int APPROACH_STEPS = 3, RIDE_STEPS = 4;
	static final double KMH = 24; // city speed for the time estimates

	private final BackendStandIn backend;
	private final Map<String, Set<WebSocket>> sockets = new ConcurrentHashMap<>(); // by user id
	private final Map<String, Queue<String>> outbox = new ConcurrentHashMap<>();    // by user id, while offline
	private final CountDownLatch started = new CountDownLatch(1);
	private volatile Exception startError;

	PassengerSocket(BackendStandIn backend, int port) {
		super(new InetSocketAddress("127.0.0.1", port));
		this.backend = backend;
		setReuseAddr(true);
		setDaemon(true);
	}

	void startAndWait() throws IOException {
		start();
		try {
			if (!started.await(10, TimeUnit.SECONDS)) throw new IOException("WebSocket server did not start");
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		if (startError != null) throw new IOException(startError);
	}

	/*---------------------------------------------[ Connections ]----------------------------------------------------*/

	@Override
	public void onStart() { started.countDown(); }

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		URI uri = URI.create(handshake.getResourceDescriptor());
		Map<String, String> q = BackendStandIn.form(uri.getRawQuery());
		User u = uri.getPath().startsWith("/passenger") ? backend.sessions.get(q.getOrDefault("token", "")) : null;
		if (u == null) {
			BackendStandIn.log("WS refused " + uri.getPath() + " for " + q.get("email") + ": unknown token");
			conn.close(CloseFrame.POLICY_VALIDATION, "session expired");
			return;
		}
		conn.setAttachment(u);
		sockets.computeIfAbsent(u.id, k -> ConcurrentHashMap.newKeySet()).add(conn);
		BackendStandIn.log("WS open " + u.email);
		Queue<String> kept = outbox.remove(u.id);
		if (kept != null) for (String m : kept) send(u, Maps.lenient(m));
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		User u = conn.getAttachment();
		if (u == null) return;
		Set<WebSocket> set = sockets.get(u.id);
		if (set != null) set.remove(conn);
		BackendStandIn.log("WS closed " + u.email + " (" + code + ")");
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		if (conn == null) { startError = ex; started.countDown(); }
		BackendStandIn.log("WS error: " + ex);
	}

	boolean online(User u) {
		Set<WebSocket> set = sockets.get(u.id);
		return set != null && set.stream().anyMatch(WebSocket::isOpen);
	}

	/** Sends to the user's open sockets, or keeps the message until they connect. */
	void send(User u, JsonObject m) {
		String text = m.toString(), action = Maps.str(m, "action");
		Set<WebSocket> set = sockets.get(u.id);
		boolean sent = false;
		if (set != null) for (WebSocket s : set) {
			try {
				if (s.isOpen()) { s.send(text); sent = true; }
			} catch (org.java_websocket.exceptions.WebsocketNotConnectedException e) {
				// closed meanwhile: kept for the next connection, as when offline
			}
		}
		if (!sent) outbox.computeIfAbsent(u.id, k -> new ConcurrentLinkedQueue<>()).add(text);
		BackendStandIn.log("WS " + u.email + (sent ? " <- " : " (offline, kept) ") + action + (m.has("opid") ? " " + m.get("opid") : ""));
	}

	/*---------------------------------------------[ The passenger's messages ]---------------------------------------*/

	@Override
	public void onMessage(WebSocket conn, String text) {
		User u = conn.getAttachment();
		if (u == null) return; // refused, closing
		JsonObject m = Maps.lenient(text);
		String action = String.valueOf(Maps.str(m, "action"));
		Trip t = m.has("opid") ? backend.trip(u, Maps.str(m, "opid")) : null;
		BackendStandIn.log("WS " + u.email + " -> " + action + (m.has("opid") ? " " + Maps.str(m, "opid") + (t == null ? " (not theirs)" : "") : ""));
		switch (action) {
		case "getOperation": {
			JsonObject r = msg("getOperation", null);
			backend.trips.values().stream().filter(x -> x.user == u && x.live()).max(Comparator.comparingLong(x -> x.id))
					.ifPresent(live -> { r.addProperty("status", live.status); r.addProperty("id", live.id); });
			conn.send(r.toString());
			BackendStandIn.log("WS " + u.email + " <- getOperation " + (r.has("status") ? r.get("status").getAsString() + " " + r.get("id") : "(no live trip)"));
			return;
		}
		case "passenger/CancelTrip":
			if (t == null) return;
			synchronized (t) {
				if (t.live()) { t.status = "CANCELED"; stopDriver(t); }
			}
			send(u, msg("passenger/CancelTrip", t));
			return;
		case "passenger/InTransactionTrip":
			if (t == null) return;
			synchronized (t) {
				if ("ASSIGNEDTAXI".equals(t.status) || "HOLDINGUSER".equals(t.status)) {
					t.status = "INTRANSACTION";
					t.taxiLat = t.fromLat;
					t.taxiLng = t.fromLng;
					t.stepsLeft = RIDE_STEPS;
				}
				if ("INTRANSACTION".equals(t.status)) send(u, msg("driver/InTransactionTrip", t));
			}
			return;
		case "passenger/FinishTrip":
			if (t == null) return;
			synchronized (t) {
				if (t.live() && t.driver != null) finish(t);
				else if (t.done()) send(u, msg("driver/FinishTrip", t));
			}
			return;
		case "sendSms":
			if (t == null || t.driver == null) return;
			JsonObject r = msg("driver/sendSms", t);
			r.addProperty("SMS_code", smsAnswer(Maps.str(m, "SMS_code"), t));
			send(u, r);
			return;
		case "CreditTransactionFinished":
			if (t != null) t.paymentResult = Maps.str(m, "result");
			return;
		case "ResetAmount":
			if (t != null) t.amount = null;
			return;
		default: // passenger/Ping, PaymentStarted, ackMessageReceived: nothing to answer
		}
	}

	/** The driver's quick answer: OK to "wait" or "on my way", else where the driver is. */
	private static String smsAnswer(String passenger, Trip t) {
		if ("WAIT".equals(passenger) || "ON_MY_WAY".equals(passenger)) return "OK";
		return "HOLDINGUSER".equals(t.status) ? "WAITING" : "ON_MY_WAY";
	}

	/*---------------------------------------------[ The stand-in driver ]--------------------------------------------*/

	void dispatch(Trip t) {
		synchronized (t) {
			double[] start = Maps.offset(t.fromLat, t.fromLng, 0.8 + t.id % 5 * 0.2, t.id * 67 % 360);
			t.taxiLat = start[0];
			t.taxiLng = start[1];
			t.ticks = backend.timer.scheduleWithFixedDelay(() -> tick(t), backend.stepMillis, backend.stepMillis, TimeUnit.MILLISECONDS);
		}
	}

	private void tick(Trip t) {
		try {
			synchronized (t) {
				if (!t.live()) { stopDriver(t); return; }
				if (!online(t.user)) return; // the step waits until the passenger is connected again
				switch (t.status) {
				case "PENDING":
					if (!t.sighted) { t.sighted = true; send(t.user, position("driver/PullingTrips", t, FLEET[(int) (t.id % FLEET.length)])); }
					else accept(t);
					break;
				case "ASSIGNEDTAXI":
					if (t.stepsLeft > 0) move(t, t.fromLat, t.fromLng);
					else { t.status = "HOLDINGUSER"; send(t.user, msg("driver/HoldingUser", t)); }
					break;
				case "INTRANSACTION":
					if (t.stepsLeft > 0) move(t, t.endLat, t.endLng);
					else finish(t);
					break;
				default: // HOLDINGUSER: waits for the passenger's InTransactionTrip
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	private void accept(Trip t) {
		t.driver = FLEET[(int) (t.id % FLEET.length)];
		t.status = "ASSIGNEDTAXI";
		t.stepsLeft = APPROACH_STEPS;
		JsonObject m = msg("driver/AcceptTrip", t);
		m.addProperty("firstName", t.driver[0]);
		m.addProperty("lastName", t.driver[1]);
		m.addProperty("driverNumber", t.driver[2]);
		m.addProperty("plate", t.driver[3]);
		m.addProperty("timeEstimated", minutesTo(t));
		m.addProperty("taxiLat", t.taxiLat);
		m.addProperty("taxiLng", t.taxiLng);
		m.addProperty("email", email(t.driver));
		send(t.user, m);
	}

	private void move(Trip t, double lat, double lng) {
		t.taxiLat += (lat - t.taxiLat) / t.stepsLeft;
		t.taxiLng += (lng - t.taxiLng) / t.stepsLeft;
		t.stepsLeft--;
		send(t.user, position("driver/PullInTransaction", t, t.driver));
	}

	private void finish(Trip t) {
		t.status = "COMPLETED";
		stopDriver(t);
		send(t.user, msg("driver/FinishTrip", t));
	}

	private static void stopDriver(Trip t) {
		if (t.ticks != null) t.ticks.cancel(false);
	}

	boolean companyCancel(Trip t) {
		if (t == null) return false;
		synchronized (t) {
			if (!t.live()) return false;
			t.status = "CANCELED_EMP";
			stopDriver(t);
		}
		send(t.user, msg("company/CancelTrip", t));
		return true;
	}

	boolean setAmount(Trip t, double amount) {
		if (t == null) return false;
		t.amount = amount;
		JsonObject m = msg("driver/SetAmount", t);
		m.addProperty("amount", amount);
		send(t.user, m);
		return true;
	}

	/*---------------------------------------------[ Helpers ]--------------------------------------------------------*/

	private static JsonObject msg(String action, Trip t) {
		JsonObject m = new JsonObject();
		m.addProperty("action", action);
		if (t != null) m.addProperty("opid", t.id);
		return m;
	}

	private static JsonObject position(String action, Trip t, String[] driver) {
		JsonObject m = msg(action, t);
		m.addProperty("lat", t.taxiLat);
		m.addProperty("lng", t.taxiLng);
		m.addProperty("driverNumber", driver[2]);
		return m;
	}

	/** Minutes from the taxi to the pickup, at least 1, as the string the app shows with " MIN". */
	static String minutesTo(Trip t) {
		return String.valueOf(Math.max(1, Math.round(Maps.roadKm(t.taxiLat, t.taxiLng, t.fromLat, t.fromLng) / KMH * 60)));
	}

	static String email(String[] driver) {
		return (driver[0] + "." + driver[1]).toLowerCase() + "@drivers.standin.example";
	}

	static String[] driverByEmail(String email) {
		for (String[] d : FLEET) if (email(d).equalsIgnoreCase(String.valueOf(email).trim())) return d;
		return null;
	}
}
