/*
 * A process-wide first-in, first-out queue of backend action messages. Each message is tagged with
 * one of three codes, looked up from its action name. Callers push messages as they arrive and pop
 * them in arrival order, checking isEmpty first.
 */
package com.zenvobex.backend.activity;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class PendingActions {

	public final static int ACCEPTED = 0;
	public final static int CANCELLED = 1;
	public final static int FINALIZED = 2;

	private static PendingActions instance = null;

	private Queue<PendingAction> pendingActions;

	/**
	 * Driver and company cancellations share CANCELLED, and both finish actions share FINALIZED.
	 */
	Map<String, Integer> actionTypeMap = new HashMap<String, Integer>() {

		private static final long serialVersionUID = -5372599327159846601L;
		{
			put("driver/AcceptTrip", ACCEPTED);
			put("driver/CancelTrip", CANCELLED);
			put("company/CancelTrip", CANCELLED);
			put("driver/FinishTrip", FINALIZED);
			put("company/FinishTrip", FINALIZED);

		}
	};

	protected PendingActions() {
		pendingActions = new LinkedList<PendingAction>();
	}

	/**
	 * Creates the single instance lazily, on the first call.
	 */
	public static PendingActions getInstance() {
		if (instance == null) {
			instance = new PendingActions();
		}
		return instance;
	}

	public void push(JSONObject json) throws JSONException {
		// A missing "action" key throws JSONException. An action name that is not in the map makes
		// get return null, and unboxing that null throws NullPointerException.
		int type = actionTypeMap.get(json.getString("action"));
		pendingActions.add(new PendingAction(type, json));
	}

	public void push(String action, JSONObject json) throws JSONException {
		int type = actionTypeMap.get(action);
		pendingActions.add(new PendingAction(type, json));
	}

	public PendingAction pop() {
		// Removes and returns the oldest action, and throws NoSuchElementException when the queue
		// is empty.
		return pendingActions.remove();
	}

	public boolean isEmpty() {
		return pendingActions.isEmpty();
	}

	public class PendingAction {
		public Integer type;
		public JSONObject payload;

		public PendingAction(Integer type, JSONObject payload) {
			this.type = type;
			this.payload = payload;
		}
	}
}
