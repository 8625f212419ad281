/*
 * Shows the pickup point and nearby drivers on a map while a requested trip waits for a driver,
 * and reacts to socket messages about that trip. onCreate reads the trip id from the intent
 * extras, makes this activity the target of PassengerMessageHandler, and starts a runnable on mH
 * that either reconnects the socket or pings with the pickup coordinates from the local trip
 * store. An accepted trip leads to InTransactionOperationActivity. A cancelled trip is marked
 * CANCELED locally, and then the screen either leaves or asks the user what to do. Accepted and
 * company-cancelled messages that arrive while the activity is in the background are queued in
 * PendingActions and replayed by execPendingActions on create and on resume.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.bugsense.trace.BugSenseHandler;
import com.oblania.common.application.CommonSettings;
import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.socket.PassengerSocketMessageSender;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDto;
import com.zenvobex.backend.activity.DTFragmentActivity;
import com.zenvobex.backend.activity.PendingActions;
import com.zenvobex.backend.service.UserProtocol;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class WaitingForDriver extends UserFragmentActivity  implements LocationListener {

    public static boolean running = false;
    private GoogleMap mMap;

    public final String TAG = WaitingForDriver.class.getSimpleName();

    /**
     * Set by the first location fix so that the spinner is hidden only once.
     */
    private boolean first_location_found;

    /**
     * Pickup coordinates loaded from the local trip by getUserCoordinates. They stay null until a
     * trip loads, and a failed reload keeps the earlier values.
     */
    private LatLng mUserLatLng;
    private Double mUserLatitude;
    private Double mUserLongitude;

    /**
     * mH runs mPollRunnable on the thread that created the activity. mPolling stops
     * startSendingMessages from posting the runnable twice.
     */
    Handler mH = new Handler();
    boolean mPolling = false;

    Integer code = 2021;

    @Inject.Content
    public Button btnCancel;
    public static boolean showing = false;
    @Inject.Content
    public Button btnCall;

    /**
     * Opened and closed around each use rather than held open. The cancel methods replace it with
     * a new instance.
     */
    private TripDataSource datasource = new TripDataSource(this);
    /**
     * Parsed from the "opId" string extra and left null when that extra is absent. Incoming
     * messages are matched by comparing their "opid" with String.valueOf(opId), so a null id
     * compares as the text "null".
     */
    Long opId = null;
    /**
     * Keyed by driver number, so each driver has a single marker that is moved instead of added
     * again.
     */
    private final Map<String, Marker> mMarkers = new ConcurrentHashMap<String, Marker>();
    boolean result = false;

    interface MENU {
        int LOGOUT = 1;
    }

    interface DIALOG {
        int TRIP = 1;
    }

    interface NOTIF {
        int NEW_TRIP = 1;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers this activity for PassengerMessageHandler callbacks. The poll runnable stops
        // itself once another activity takes its place there.
        PassengerMessageHandler.instance().setActivity(this);
        connectSocket();
        // The launching intent must carry extras, because a null getExtras() would throw here and
        // again at the pendingAction lookup.
        if(getIntent().getExtras().getString("opId")!=null) {
            opId = Long.valueOf(getIntent().getExtras().getString("opId"));
        }
        setContentView(R.layout.waiting_for_driver);
        Inject.into(this);
        // Replays messages queued while no screen was in the foreground, before polling starts.
        execPendingActions();

        String pendingAction = getIntent().getExtras().getString("pendingAction");
        // When launched to replay an accepted trip, no polling starts. Any other value, or no
        // value, starts it.
        if (pendingAction == null || !pendingAction.equals("inTransactionTrip")) {
            startSendingMessages();
        }

        mActivityTitleId = R.string.sherlock__profile_menu_waiting_trip;
        // The controller handles taxi position messages and moves driver markers through
        // refreshDriverMarker.
        mController = new WaitingForDriverController(this, dS);
    }

    /**
     * Coordinates are reloaded on every call, but the map is fetched and configured only once.
     */
    private void setUpMapIfNeeded() throws JSONException {
        getUserCoordinates();
        if (mMap == null) {
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
            // Without a map there is nothing to set up; the next resume tries again.
            if (mMap == null) return;
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setZoomControlsEnabled(false);
        }
        // A latitude or longitude of exactly 0.0 counts as unknown, so no user marker is placed
        // for it.
        if (mUserLatitude != null && mUserLatitude!=0.0  && mUserLongitude!= 0.0) {

            mUserLatLng = new LatLng(mUserLatitude, mUserLongitude);
            addUserMarker("user", mUserLatLng);

        }

        // mUserLatLng survives from earlier calls, so the camera still centres at zoom 14 if this
        // reload failed.
        if (mUserLatLng != null) {
            mMap.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(mUserLatLng, 14));
        }
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
            }

        });
    }

    /**
     * markerId is not used. The user marker is added on every call and is not stored, so each
     * onResume adds another one.
     */
    public void addUserMarker(String markerId, LatLng l) {
        // The anchor of 0.5, 0.5 centres the icon on the position rather than pinning its bottom
        // edge.
        final MarkerOptions marker = new MarkerOptions()
                .position(l)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_user))
                .anchor(0.5f, 0.5f);
        // Options are built on the calling thread, but the marker is added on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMap.addMarker(marker);
            }
        });

    }


    /**
     * Called by WaitingForDriverController with a driver number and position. The arguments are
     * copied into final locals so the Runnable can use them.
     */
    public void refreshDriverMarker(String driverNumber, LatLng l) {
        final LatLng ll = l;
        final String name = driverNumber;
        final MarkerOptions markerData = new MarkerOptions()
                .position(l)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_driver))
                .anchor(0.5f, 0.5f);


        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The first update for a driver adds a marker and stores it. Later updates only
                // move it: driver "12" reported at A gets a new marker, and reported again at B
                // the same marker moves to B.
                Marker taxiMarker = mMarkers.get(name);
                if (taxiMarker == null) {
                    taxiMarker = mMap.addMarker(markerData);
                    mMarkers.put(name, taxiMarker);
                } else {
                    taxiMarker.setPosition(ll);

                }
            }
        });
    }



    /**
     * Any failure is reported to BugSense and the previous coordinates are kept. This covers a
     * closed database, a missing trip (null dereference) or unparsable text. The finally block
     * always closes the store.
     */
    protected void getUserCoordinates() {
        try {
            String opid = getIntent().getExtras().getString("opId");
            datasource.open();
            UserProtocol.TripResponse trip = datasource.getTripById(opid);
            mUserLatitude = Double.valueOf(trip.placeFromLat);
            mUserLongitude = Double.valueOf(trip.placeFromLng);
        } catch (Exception e) {
            BugSenseHandler.sendException(e);
        } finally {
            datasource.close();
        }
    }

    /**
     * Statuses are matched with contains, not equals, so "INTRANSACTIONRADIOTAXI" falls into the
     * second branch. PENDING, ASSIGNEDRADIOTAXI and unknown statuses leave intent null, and the
     * screen stays.
     */
    public void redirectBasedOnResponse(Intent currentIntent) {
        Intent intent = null;
        UserProtocol.TripResponse response = (UserProtocol.TripResponse) currentIntent.getSerializableExtra("tripObject");
        String responseStatus = response.status;
        if (responseStatus.contains("CANCELED")) {
            intent = new Intent(this, MainActivity.class);

        } else if (responseStatus.contains("INTRANSACTION") || responseStatus.contains("HOLDINGUSER")||responseStatus.contains("ASSIGNEDTAXI")) {
            if (!(response.timeTravel == null || response.timeTravel.equals(""))) {
                intent = new Intent(this, MainActivity.class);
            } else {
                intent = new Intent(this, MainActivity.class);
            }

        } else if (responseStatus.contains("COMPLETED") || responseStatus.contains("CALIFICATED")) {
            intent = new Intent(this, ListTripsActivity.class);
        } else if (responseStatus.contains("PENDING")) {

        } else if (responseStatus.contains("ASSIGNEDRADIOTAXI")) {

        }

        if (intent != null) {

            // The incoming extras are forwarded with second_step forced to false.
            // FLAG_ACTIVITY_CLEAR_TOP clears activities above the target if it is already in the
            // task.
            Bundle bundle = currentIntent.getExtras();
            bundle.putBoolean("second_step", false);
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();

        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Inject.Listener
    public void btnCall_OnClick(View v) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        // Dials the app phone number directly; ACTION_CALL needs the CALL_PHONE permission.
        callIntent.setData(Uri.parse("tel:" + getAppPhone()));
        startActivity(callIntent);
    }

    @Inject.Listener
    public void btnCancel_OnClick(View v) {
        showChoice(getString(R.string.operation_list_cancel_popup_tittle), getString(R.string.operation_list_cancel_popup_message),
                getString(R.string.operation_list_cancel_popup_success), getString(R.string.operation_list_cancel_popup_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // Only a choice reported as 1 cancels. When cancelTrip returns false
                            // (no socket connection), the trip is already CANCELED locally and the
                            // no-connection alert follows.
                            if ( id == 1 && !cancelTrip()) {
                                noConnectionAlert();
                            }
                        } catch (NumberFormatException ex) {
                            BugSenseHandler.sendException(ex);
                        }
                    }
                });
    }


    /**
     * Moves on only when a movilNumber is present. INTRANSACTIONRADIOTAXI and INTRANSACTION must
     * match exactly, while ASSIGNEDTAXI may appear anywhere in the status.
     */
    public void showNotification(Bundle bundle) {

        String status = bundle.getString("status");
        String movilNumber = bundle.getString("movilNumber");

        if (movilNumber != null) {
            if (status.equals("INTRANSACTIONRADIOTAXI") || status.equals("INTRANSACTION") || status.contains("ASSIGNEDTAXI") ) {
                Intent intent = new Intent(this, InTransactionOperationActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        }
    }
    public void createTrip(JSONObject respObject) { }

    /**
     * While in the background, the message is queued in PendingActions and replayed by
     * execPendingActions on resume. Messages for other trips are ignored.
     */
    public void cancelTripByCompany(JSONObject respObject) {
        if (inForeground()) {
            try {
                // Polling stops only for this screen's trip.
                if (respObject.getString("opid").equals(String.valueOf(opId))) {
                    stopSendingMessages();
                    // A new data source replaces the field, so later open and close calls use this
                    // instance.
                    datasource = new TripDataSource(this);
                    datasource.open();
                    try {
                        datasource.updateStatus(respObject.getString("opid"), "CANCELED");
                    } catch (JSONException e) {
                        BugSenseHandler.sendException(e);
                    }
                    datasource.close();
                    hideSpinner();
                } else {
                    return;
                }


            } catch (SQLException e) {
                BugSenseHandler.sendException(e);
            } catch (JSONException e) {
                BugSenseHandler.sendException(e);
            }
            // Reached after both the success path and a caught database or JSON error. The
            // company-cancel alert is skipped while another alert is already showing.
            if (!isShowingAlert()) {
                companyCancelled();
            }
        } else {
            try {
                PendingActions.getInstance().push(respObject);
            } catch (JSONException e) {
                BugSenseHandler.sendException(e);
            }
        }
    }

    /**
     * Unlike the company path, this is not queued while in the background. It acts only on this
     * trip's id, and the passenger returns to MainActivity with second_step false.
     */
    public void cancelTripByUser(JSONObject respObject) {
        try {
            if (respObject.getString("opid").equals(String.valueOf(opId))) {
                stopSendingMessages();
                datasource = new TripDataSource(this);
                datasource.open();
                try {
                    datasource.updateStatus(respObject.getString("opid"), "CANCELED");
                } catch (JSONException e) {
                    BugSenseHandler.sendException(e);
                }
                datasource.close();
                hideSpinner();
                Intent intent = new Intent(this, MainActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("second_step", false);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }

        } catch (JSONException e) {
            BugSenseHandler.sendException(e);
        }
    }

    /**
     * Messages for other trips are ignored. If "opid" is missing, the JSONException is reported
     * and processing continues for this trip.
     */
    public void inTransactionTrip(JSONObject respObject) {

        if (inForeground()) {

            try {
                if(respObject.getString("opid").equals(String.valueOf(opId))) {

                } else {
                    return;
                }
            } catch (JSONException e) {
                BugSenseHandler.sendException(e);
            }
            // Polling stops before the local update, so no ping is sent for a trip that already
            // has a driver.
            stopSendingMessages();




                try {
                    datasource.open();

                    // The local trip is updated only if it exists, but the next screen opens
                    // either way.
                    if (datasource.getTripById(respObject.getString("opid"))!=null) {
                        TripDto dto = new TripDto();

                        String name = respObject.getString("firstName");
                        String lastname = respObject.getString("lastName");
                        dto.setStatus("ASSIGNEDTAXI");
                        dto.setId(opId);
                        // On Android, getString turns a JSON null into the text "null". A null
                        // firstName therefore yields an empty driver name rather than "null
                        // Smith".
                        if (!"null".equals(name) && !"null".equals(lastname)) {
                            dto.setDriverName(name + " " + lastname);
                        } else {
                            dto.setDriverName("");
                        }
                        dto.setCompanyName(getString(R.string.app_name));
                        dto.setCarNumber(respObject.getString("driverNumber"));
                        dto.setPlateNumber(respObject.getString("plate"));
                        dto.setTimeTravel(respObject.getString("timeEstimated"));
                        dto.setCompanyPhone(getAppPhone());
                        // The coordinates are read as doubles to check they are numeric, then
                        // stored as text.
                        dto.setDriverLatitude(String.valueOf(respObject.getDouble("taxiLat")));
                        dto.setDriverLongitude(String.valueOf(respObject.getDouble("taxiLng")));
                        dto.setDriverEmail(respObject.getString("email"));
                        datasource.updateTripMessage(dto);
                    }
                    Intent intent = new Intent(this, InTransactionOperationActivity.class);
                    intent.putExtra("opId", respObject.getString("opid"));
                    startActivity(intent);
                    finish();
                } catch (Exception e) {
                    BugSenseHandler.sendException(e);
                    // A message lacking a detail: the details are fetched from the service, which
                    // then opens the next screen.
                    inTransactionTripFailConnection(respObject);
                } finally {
                    // Closed on both the success and the failure path.
                    // inTransactionTripFailConnection reopens it inside its own callback.
                    datasource.close();
                }

        } else {
            try {
                PendingActions.getInstance().push(respObject);
            } catch (JSONException e) {
                BugSenseHandler.sendException(e);
            }
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the poll so that mH does not keep running the runnable for a destroyed activity.
        stopSendingMessages();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Tells the message handler that this activity is paused; onResume clears the flag.
        PassengerMessageHandler.instance().setPaused(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        PassengerMessageHandler.instance().setPaused(false);
        try {
            // Map setup runs on every resume, so a map that was not ready earlier is retried here.
            setUpMapIfNeeded();
        } catch (JSONException e) {
            BugSenseHandler.sendException(e);
            e.printStackTrace();
        }

        // Replays messages that were queued while the activity was paused.
        execPendingActions();
    }
    @Override
    public void onBackPressed() {
        // Back does not leave the screen; it asks for the same confirmation as the cancel button.
        btnCancel_OnClick(null);
    }

    /**
     * Methods used for polling status and setting pings to server.
     */
    Runnable mPollRunnable = new Runnable()
    {
        // Each tick either reconnects or pings, then reschedules itself after
        // INTERVAL_TIME_PULLING milliseconds. It removes itself for good once another activity is
        // registered with the handler.
        public void run() {
            if (!(PassengerMessageHandler.instance().getActivity() instanceof WaitingForDriver)) {
                mH.removeCallbacks(mPollRunnable);
            } else {
                code++;
                if (!PassengerMessageHandler.mConnection.isConnected()) {
                    connectSocket();
                } else {
                    datasource.open();
                    UserProtocol.TripResponse currentTrip = datasource.getTripById(opId.toString());
                    datasource.close();
                    // The trip has left the local store, so polling ends and the passenger returns
                    // to MainActivity.
                    if (currentTrip == null) {
                        stopSendingMessages();
                        Intent intent= new Intent(WaitingForDriver.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                        return;
                    }
                    // Unparsable pickup coordinates are pinged as 0, 0. Values are parsed as float
                    // before widening, which keeps about seven significant digits.
                    double latitude = 0f;
                    double longitude = 0f;
                    try {
                        latitude = Float.parseFloat(currentTrip.placeFromLat);
                        longitude = Float.parseFloat(currentTrip.placeFromLng);
                    } catch (NumberFormatException ex) {
                        BugSenseHandler.sendException(ex);
                    }

                    PassengerSocketMessageSender.getInstance(dS).ping(latitude, longitude);

                }
                // Rescheduled after a reconnect attempt as well, so the next tick checks the
                // connection again.
                mH.postDelayed(this, CommonSettings.INTERVAL_TIME_PULLING);
            }
        }
    };

    /**
     * The flag is set even when already polling, and only stopSendingMessages clears it.
     */
    private void startSendingMessages() {
        if (!mPolling) {
            mH.post(mPollRunnable);
        }
        mPolling = true;
    }

    private void stopSendingMessages() {
        mPolling = false;
        mH.removeCallbacks(mPollRunnable);
    }

    /**
     * The local status becomes CANCELED before the connection is checked. The result reports only
     * whether the cancel was also sent to the server.
     */
    private boolean cancelTrip() {
        stopSendingMessages();
        boolean resp = false;
        datasource.open();
        datasource.updateStatus(opId.toString(), "CANCELED");
        datasource.close();
        if (PassengerMessageHandler.mConnection.isConnected()) {
            // Change status in remote server
            PassengerSocketMessageSender.getInstance(dS).cancelTrip(
                    opId
            );
            resp = true;
        }


        return resp;
    }

    /**
     * The dialog cannot be dismissed by tapping outside. Positive dials the app phone and stays.
     * Negative dials when which is 1 and otherwise returns to MainActivity.
     */
    private void noConnectionAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.error_no_connection));
        alertDialogBuilder.setMessage(getString(R.string.error_no_connection_message));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(getString(R.string.error_no_connection_accept), new DTFragmentActivity.AlertListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + getAppPhone()));
                startActivity(callIntent);
            }
        }, 1));
        alertDialogBuilder.setNegativeButton(getString(R.string.error_no_connection_decline), new DTFragmentActivity.AlertListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == 1) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + getAppPhone()));
                    startActivity(callIntent);
                    return;
                }
                Intent intent = new Intent(WaitingForDriver.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }, 0));
        alertDialogBuilder.create();
        alertDialogBuilder.show();
    }

    /**
     * Positive dials the app phone and closes this screen. Negative opens the trip list only when
     * it receives id 0.
     */
    private void companyCancelled() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.error_company_cancelled));
        alertDialogBuilder.setMessage(getString(R.string.error_company_cancelled_message));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(getString(R.string.error_no_connection_accept), new DTFragmentActivity.AlertListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + getAppPhone()));
                startActivity(callIntent);
                finish();
            }
        }, 1));
        alertDialogBuilder.setNegativeButton(getString(R.string.error_no_connection_decline), new DTFragmentActivity.AlertListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (id == 0) {
                    Intent intent = new Intent(WaitingForDriver.this, ListTripsActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }, 0));
        alertDialogBuilder.create();
        alertDialogBuilder.show();
    }

    /**
     * Fetches the driver details from the service. onResult fills the same trip fields as
     * inTransactionTrip and also passes the reported state as "status". finish runs in finally, so
     * the screen closes even if the update fails. onError leaves the activity as it is.
     */
    public void inTransactionTripFailConnection(JSONObject respObject) {
        try {
            if(respObject.getString("opid").equals(String.valueOf(opId))) {

            } else {
                return;
            }
        } catch (JSONException e) {
            BugSenseHandler.sendException(e);
        }

        dS.getInfoForTransaction(opId, new Async.Observer<UserProtocol.DriverStatusInfoResponse>() {

            @Override
            public void onResult(UserProtocol.DriverStatusInfoResponse result) {
                stopSendingMessages();
                try {
                    datasource.open();

                    if (datasource.getTripById(WaitingForDriver.this.opId.toString()) != null) {
                        TripDto dto = new TripDto();

                        String name = result.firstName;
                        String lastname = result.lastName;
                        dto.setStatus("ASSIGNEDTAXI");
                        dto.setId(opId);
                        if (!"null".equals(name) && !"null".equals(lastname)) {
                            dto.setDriverName(name + " " + lastname);
                        } else {
                            dto.setDriverName("");
                        }
                        dto.setCompanyName(getString(R.string.app_name));
                        dto.setCarNumber(result.driverNumber);
                        dto.setPlateNumber(result.plate);
                        dto.setTimeTravel(result.timeEstimated);
                        dto.setCompanyPhone(getAppPhone());
                        dto.setDriverLatitude(String.valueOf(result.taxiLat));
                        dto.setDriverLongitude(String.valueOf(result.taxiLng));
                        dto.setDriverEmail(result.email);
                        datasource.updateTripMessage(dto);
                    }
                    Intent intent = new Intent(WaitingForDriver.this, InTransactionOperationActivity.class);
                    intent.putExtra("opId", opId.toString());
                    intent.putExtra("status", result.state);
                    startActivity(intent);
                } catch (Exception e) {
                    BugSenseHandler.sendException(e);
                } finally {
                    datasource.close();
                    finish();
                }

            }

            @Override
            public void onError(Throwable error) {
            }
        });
    }
    @Override
    public void onLocationChanged(Location location) {
        if(!first_location_found) {
            hideSpinner();
            first_location_found=true;
        }

    }
    /**
     * Drains the queue in order. CANCELLED keeps going, while ACCEPTED returns at once and leaves
     * any later actions queued for the next call. Other types are only printed.
     */
    protected void execPendingActions() {

        PendingActions pendingActions = PendingActions.getInstance();
        while(!pendingActions.isEmpty()) {
            PendingActions.PendingAction pa = pendingActions.pop();
            switch(pa.type) {
                case PendingActions.ACCEPTED:
                    inTransactionTrip(pa.payload);
                    return;
                case PendingActions.CANCELLED:
                    cancelTripByCompany(pa.payload);
                    break;

                default:
                    System.out.println(pa.payload);
            }
        }
    }
}
