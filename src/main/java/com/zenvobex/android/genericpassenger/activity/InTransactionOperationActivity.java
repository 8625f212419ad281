/*
 * Shows a passenger's trip while it is under way. It loads the trip from the local trip store
 * using the id in the launching intent, fills in the driver, plate, car and pickup details, and
 * puts user and driver markers on a Google map. While the screen is started, a handler loop either
 * reconnects the passenger socket or pings with the pickup coordinates. Public methods such as
 * showDriverAt, inTransactionTrip, finishTrip, canceledTrip and showSms take status changes and
 * driver positions, update the store, switch the visible buttons or leave the screen. getOpId must
 * set mOpId before any of them runs, since each keys the store by it.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.socket.PassengerSocketMessageSender;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDto;
import com.zenvobex.backend.activity.DTFragmentActivity;
import com.zenvobex.backend.service.UserProtocol;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.oblania.common.application.CommonSettings;
import com.oblania.common.trip.SmsType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.android.tools.Quick;
import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pantalla que se muestra cuando se encuentra una operación en curso
 */
public class InTransactionOperationActivity extends UserFragmentActivity
        implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {

    /**
     * The two trip phases. Each maps in buttonSets to the view shown during that phase, and show()
     * makes exactly one of those views visible.
     */
    enum State {
        travelingToOrigin, travelingToDestination,
    }

    public static boolean mMapIsTouched = false;

    /**
     * Shared by every instance and handed to the location client in onConnected. Only the first
     * fix it produces is used, to hide the spinner.
     */
    private static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(5000) // 5 seconds
            .setFastestInterval(16) // 16ms
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    /**
     * Each use opens the store, runs its queries and closes it again before returning.
     */
    private TripDataSource datasource = new TripDataSource(this);

    /**
     * Keyed by trip phase and built in onCreate after the layout is set, so show() cannot run
     * before that point.
     */
    private Map<State, View> buttonSets;

    @Inject.Content public Button arrivedAtOrigin;
    @Inject.Content public Button arrivedAtDestination;
    @Inject.Content public Button cancel;
    @Inject.Content public TextView pickUpAddress; //DireccionOrigen
    @Inject.Content public TextView driverName;
    @Inject.Content public TextView carNumber;
    @Inject.Content public TextView estimatedTime;
    @Inject.Content public TextView plateNumber;
    @Inject.Content public ImageButton smsButton;
    @Inject.Content public View travelingToOriginButtons;
    /**
     * Looked up only when the photo callback arrives, then given the photo scaled to 125 by 125
     * pixels.
     */
    ImageView driverPhoto;

    /**
     * Set by getOpId from the store and passed to the controller at the end of onCreate. It stays
     * null if getOpId throws before the assignment.
     */
    UserProtocol.TripResponse currentTrip=null;

    /**
     * Written only by switchTo.
     */
    State mTripState;
    ActionMode mMode;

    /**
     * A handler made with the activity on the main thread, which drives the polling loop. mPolling
     * keeps the runnable from being posted twice, which would double the ping rate.
     */
    Handler mH = new Handler();
    boolean mPolling = false;

    private GoogleMap mMap;
    private LocationClient mLocationClient;
    private boolean first_location_found=false;



    private boolean mIsFirstTimeShowingDriver = true;

    /**
     * Pickup coordinates from the stored trip, not the device position. They feed the user marker,
     * the initial camera and every ping.
     */
    private LatLng mUserLatLng = null;
    private Double mUserLatitude;
    private Double mUserLongitude;

    /**
     * Raised by onTripStatusChanged whenever a status or a driver position arrives.
     */
    private boolean mTripStatusChanged;
    /**
     * Keyed by marker id, here "user" and "driver". It is concurrent because the add and remove
     * helpers write it on the calling thread while the UI-thread redraw iterates it.
     */
    private final Map<String, MarkerOptions> mMarkers = new ConcurrentHashMap<String, MarkerOptions>();

    /**
     * Narrows the inherited controller, so it is only usable after onCreate has assigned
     * mController as its last step.
     */
    private InTransactionOperationActivityController getMyController(){
        return (InTransactionOperationActivityController)  mController;
    }


    /**
     * Records the options, then adds the marker on the UI thread, anchored slightly below centre.
     * A second call with the same id replaces the entry in mMarkers, but the earlier marker stays
     * drawn until remove() redraws the map.
     */
    private void addUser(final String markerId, LatLng latLng){
        final MarkerOptions marker = new MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_user))
                .anchor(0.5f, 0.6f);

        mMarkers.put(markerId, marker);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMap.addMarker(marker);
            }
        });
    }

    /**
     * Same as addUser, but with the driver icon anchored at its centre. showDriverAt calls remove
     * first, so only one driver marker is drawn.
     */
    private void addDriver(final String markerId, LatLng latLng){
        final MarkerOptions marker = new MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_driver))
                .anchor(0.5f, 0.5f);

        mMarkers.put(markerId, marker);
        runOnUiThread(new Runnable(){

            @Override
            public void run() {
                mMap.addMarker(marker);
            }
        });

    }
    /**
     * Only MarkerOptions are kept, not marker handles, so removing one marker clears the whole map
     * and redraws every remaining entry of mMarkers.
     */
    private void remove(String markerId){
        mMarkers.remove(markerId);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMap.clear();
                for (MarkerOptions marker : mMarkers.values()){
                    mMap.addMarker(marker);
                }
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Polling starts before the op id and coordinates are read. post() only queues the first
        // run, so it executes after onCreate returns and these fields are set.
        startPolling();

        // Hands this screen to the message handler singleton. onResume does it again, and
        // finishTrip sets it to null before moving to the rating screen.
        PassengerMessageHandler.instance().setActivity(this);
        setContentView(R.layout.in_transaction_operation);
        // The destination phase maps to a new View that is not in the layout, so switching to it
        // only hides the origin buttons.
        buttonSets = Quick.map(State.travelingToOrigin, travelingToOriginButtons,
                State.travelingToDestination, new View(this));
        // Must come before anything that reads mOpId or currentTrip.
        getOpId(getIntent());


        show(State.travelingToOrigin);


        // Only an intent without a pending action fills in the driver and trip details. These are
        // looked up in the store by the opId extra, so getExtras() must not be null.
        String pendingAction = getIntent().getExtras().getString("pendingAction");
        if (pendingAction == null) {
            datasource.open();
            UserProtocol.TripResponse trip = datasource.getTripById(getIntent().getExtras().getString("opId"));
            UserProtocol.TaxiResponse taxi = trip.taxista;
            TripDto tripDto = datasource.getTripDtoById(getIntent().getExtras().getString("opId"));
            datasource.close();

            String driverNameText = tripDto.getDriverName();


            // The driver name is cut to 20 characters and the pickup address to 22 plus " ...".
            // For example, a 30-character address shows its first 22 characters followed by "
            // ...".
            if (driverNameText.length() > 20)
                driverNameText = driverNameText.substring(0, 20);
            driverName.setText(driverNameText);
            plateNumber.setText(tripDto.getPlateNumber());
            // Without a taxi record, the car number keeps the text from the layout.
            if(taxi!=null)
                carNumber.setText(taxi.numeroMovil);

            String pickUp = trip.placeFrom;
            if (pickUp.length() > 22)
                pickUpAddress.setText(pickUp.substring(0, 22) + " ...");
            else
                pickUpAddress.setText(pickUp);

            // The travel time is shown as minutes, so 7 becomes "7 MIN".
            estimatedTime.setText(trip.timeTravel+" MIN");

            // The photo arrives asynchronously. A null bitmap leaves the layout's image in place,
            // and errors are only printed.
            dS.getDriverPhoto(tripDto.getDriverEmail(), new Async.Observer<Bitmap>() {
                @Override
                public void onResult(Bitmap photo) {
                    driverPhoto = (ImageView) findViewById(R.id.driverPhoto);

                    if (photo != null) {
                        driverPhoto.setImageBitmap(Bitmap.createScaledBitmap(photo, 125, 125, true));
                    }
                }

                @Override
                public void onError(Throwable exception) {
                    exception.printStackTrace();
                }
            });


            mActivityTitleId = R.string.sherlock_in_transaction_tittle;
        }

        // Reads the pickup coordinates before the first poll runs, so that poll already sends
        // them.
        getUserCoordinates();

        String event = getIntent().getExtras().getString("status");

        // Setting trip to a status in case it is not
        // when having no connection in other frame.
        if(event != null) {
            // Matching uses contains, so a status such as INTRANSACTIONRADIOTAXI also takes the
            // INTRANSACTION branch. The checks run in order, and only the first match applies.
            if (event.contains("INTRANSACTION"))
                inTransactionTrip();
            else if (event.contains("HOLDINGUSER"))
                holdingUser();
            else if (event.contains("CANCELED"))
                canceledTrip();
            else if (event.contains("COMPLETED"))
                finishTrip();
        }



        // Created last, so the SMS actions only work once onCreate has finished. The status
        // handlers called above do not use it.
        mController = new InTransactionOperationActivityController(this, dS, currentTrip);
    }

    /**
     * Looks up the trip again by the opId extra and parses its pickup latitude and longitude. A
     * failure such as a non-numeric value is reported and keeps the earlier values. If only the
     * longitude fails, the latitude is already updated. The store is closed in every case.
     */
    protected void getUserCoordinates() {
        try {
            Bundle extras = getIntent().getExtras();
            datasource.open();
            UserProtocol.TripResponse currentTrip = datasource.getTripById(extras.getString("opId"));
            mUserLatitude = Double.valueOf(currentTrip.placeFromLat);
            mUserLongitude = Double.valueOf(currentTrip.placeFromLng);
        } catch (Exception e) {
            BugSenseHandler.sendException(e);
        } finally {
            datasource.close();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Polling stops while the screen is not visible, and onResume restarts it.
        stopPolling();
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Tried on every resume, because the map fragment may not have a map yet.
            setUpMapIfNeeded();
        } catch (JSONException e) {
            BugSenseHandler.sendException(e);
            e.printStackTrace();
        }
        // The client is created once and connected on every resume, matching the disconnect in
        // onPause.
        setUpLocationClientIfNeeded();
        mLocationClient.connect();
        PassengerMessageHandler.instance().setActivity(this);
        // onStop stops the polling; on the first resume it is already running from onCreate.
        startPolling();
    }

    public void onTripStatusChanged() {
        mTripStatusChanged = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mLocationClient != null) mLocationClient.disconnect();
    }

    /**
     * Refreshes the pickup coordinates, obtains the map only once, then adds a user marker and
     * centres the camera at zoom 16 on the pickup point.
     */
    private void setUpMapIfNeeded() throws JSONException {
        getUserCoordinates();

        if (mMap == null) {
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

            // Without a map there is nothing to set up; the next resume tries again.
            if(mMap == null) {
                return;
            }
            mMap.setMyLocationEnabled(true);

            // Deactivate zoom buttons on map
            mMap.getUiSettings().setZoomControlsEnabled(false);
        }

        // A zero in either coordinate counts as unset, so no user marker is added.
        if (mUserLatitude != null && mUserLatitude != 0 && mUserLongitude != 0) {
            mUserLatLng = new LatLng(mUserLatitude, mUserLongitude);
            addUser("user", mUserLatLng);
        }

        // mUserLatLng keeps its last value, so the camera still moves on a resume that found no
        // new coordinates.
        if(mUserLatLng != null){
            // Move Camera
            CameraUpdate center =
                    CameraUpdateFactory.newLatLngZoom(mUserLatLng, 16);

            mMap.moveCamera(center);
        }
    }

    private void setUpLocationClientIfNeeded() {
        if (mLocationClient == null) {
            mLocationClient = new LocationClient(
                    getApplicationContext(), this,  // ConnectionCallbacks
                    this);  // OnConnectionFailedListener
        }
    }

    public void MotionDown(MotionEvent event) {

    }

    public void ActionMove(MotionEvent event) {

    }

    public void MotionPointerUp(MotionEvent event) {

    }

    public void MotionPointerDown(MotionEvent event) {

    }

    public void MotionUp(MotionEvent event) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the first fix matters: it hides the loading spinner once. Device positions are used
        // neither for markers nor for pings.
        if (!first_location_found) {
            hideSpinner();
            first_location_found = true;

        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        // Updates are requested only here, because the location client must be connected before it
        // accepts a request.
        mLocationClient.requestLocationUpdates(REQUEST, this);
    }

    @Override
    public void onDisconnected() {
    }

    /**
     * Both cases only call show, so storing mTripState is the only other effect.
     */
    void switchTo(State ts) {
        mTripState = ts;
        switch (ts) {
            case travelingToOrigin:
                show(ts);
                break;

            case travelingToDestination:
                show(ts);
                break;
        }
    }

    /**
     * Visits every phase, so the chosen one is visible and all others are gone. For example,
     * travelingToDestination hides travelingToOriginButtons.
     */
    void show(State ts) {
        for (Map.Entry<State, View> entry : buttonSets.entrySet()) {
            State key = entry.getKey();
            View buttons = entry.getValue();
            buttons.setVisibility(key == ts ? View.VISIBLE : View.GONE);
        }
    }

    void goToMyTrips() {
        // Polling stops first, so the loop does not reconnect the socket that is closed just
        // below. The list screen's refresh flag is set before that screen is started.
        stopPolling();
        ListTripsActivity.refresh = true;
        startActivity(new Intent(this, ListTripsActivity.class));
        if(PassengerMessageHandler.mConnection.isConnected())
            PassengerMessageHandler.mConnection.disconnect();
        finish();
    }


    void panicButton() {

    }

    /**
     * The local status becomes CANCELED before the connection is checked. It stays CANCELED even
     * when false is returned and nothing is sent, and cancel_OnClick then shows the no-connection
     * alert.
     */
    private boolean cancelTrip() {
        showSpinner(getString(R.string.trip_activity_cancel_trip));
        datasource.open();
        datasource.updateStatus(mOpId.toString(), "CANCELED");
        datasource.close();
        if (PassengerMessageHandler.mConnection.isConnected()) {
            PassengerSocketMessageSender.getInstance(dS).cancelTrip(this.mOpId);
            goToMyTrips();
            hideSpinner();
            return true;
        } else {
            hideSpinner();
            return false;
        }
    }

    @Inject.Listener
    public void arrivedAtOrigin_OnClick(View view) {
        // Only tells the server that the passenger is on board. The screen changes when
        // inTransactionTrip is called.
        setInTransactionTrip();
    }

    @Inject.Listener
    public void smsButton_OnClick(View view) {
        showSmsSelector();
    }

    /**
     * The child views are looked up after show(), because the dialog's content exists only from
     * then on. Each choice sends one message type through the controller, or calls the company,
     * and then closes the dialog.
     */
    private void showSmsSelector() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Get the layout inflater
        LayoutInflater inflater = getLayoutInflater();

        builder.setView(inflater.inflate(R.layout.send_message_dialog, null));

        final Dialog dialog = builder.create();
        dialog.show();

        View smsOk = dialog.findViewById(R.id.smsOk);
        View smsWait = dialog.findViewById(R.id.smsWait);
        View smsOnMyWay = dialog.findViewById(R.id.smsOnMyWay);
        View smsWaiting = dialog.findViewById(R.id.smsWaiting);
        View smsCompany = dialog.findViewById(R.id.callCompany);

        smsOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMyController().sendSms(mOpId, SmsType.OK);
                dialog.cancel();
            }
        });
        smsWait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMyController().sendSms(mOpId, SmsType.WAIT);
                dialog.cancel();
            }
        });
        smsOnMyWay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMyController().sendSms(mOpId, SmsType.ON_MY_WAY);
                dialog.cancel();
            }
        });
        smsWaiting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMyController().sendSms(mOpId, SmsType.WAITING);
                dialog.cancel();
            }
        });
        smsCompany.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMyController().callCompany();
                dialog.cancel();
            }
        });
    }

    private void setInTransactionTrip() {
        setInTransactionTrip(0);
    }
    /**
     * Retries at once without waiting. For example, with the socket down, attempts 0 through 4
     * each call connectSocket, and at attempt 5 the request is dropped without notice.
     */
    private void setInTransactionTrip(int attempt) {
        if (PassengerMessageHandler.mConnection.isConnected()) {
            PassengerSocketMessageSender.getInstance(dS).passengerOnBoard(this.mOpId);
        } else if(attempt < 5) {
            connectSocket();
            setInTransactionTrip(attempt+1);
        }
    }

    private void setCompleteTrip() {
        setCompleteTrip(0);
    }

    /**
     * Same retry pattern as setInTransactionTrip, but it sends finishTrip.
     */
    private void setCompleteTrip(int attempt) {
        if (PassengerMessageHandler.mConnection.isConnected()) {
            PassengerSocketMessageSender.getInstance(dS).finishTrip(this.mOpId);
        } else if(attempt < 5) {
            connectSocket();
            setCompleteTrip(attempt + 1);
        }
    }

    @Inject.Listener
    public void arrivedAtDestination_OnClick(View view) {
        setCompleteTrip();
    }

    @Inject.Listener
    public void cancel_OnClick(View view) {
        // Button id 1 is handled as the confirming choice. A failed cancel brings up the
        // no-connection alert, and a NumberFormatException is reported both to BugSense and
        // through sendBug.
        showChoice(getString(R.string.operation_list_cancel_popup_tittle), getString(R.string.operation_list_cancel_popup_message), getString(R.string.operation_list_cancel_popup_success), getString(R.string.operation_list_cancel_popup_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    if (id == 1) {
                        boolean success = cancelTrip();
                        if (!success)
                            noConnectionAlert();
                    }
                } catch (NumberFormatException nfe){
                    BugSenseHandler.sendException(nfe);
                    sendBug(nfe);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly. It goes through the same cancel confirmation as the cancel
        // button.
        cancel.performClick();
    }

    /**
     * The bundle must carry a status. Statuses are matched exactly, unlike the contains checks in
     * onCreate. An in-transaction event shows the destination buttons without writing the store.
     * COMPLETED finishes the screen and closes the socket if it is connected.
     */
    public void showNotification(Bundle bundle){
        String event = bundle.getString("status");

        if (event.equals("INTRANSACTIONRADIOTAXI") || event.equals("INTRANSACTION"))
            show(State.travelingToDestination);

        if (event.equals("COMPLETED")) {
            finish();
            if(PassengerMessageHandler.mConnection.isConnected())
                PassengerMessageHandler.mConnection.disconnect();
        }
    }

    /**
     * The pending-action extras are read from getIntent(), and the opId from the given intent.
     * Parameters {"opid": 42} give mOpId 42. Any failure is reported and leaves mOpId and
     * currentTrip as they were.
     */
    public void getOpId(Intent intentReceived){
        try {
            Bundle extras = getIntent().getExtras();
            String pendingAction = extras.getString("pendingAction");
            String pendingActionParameters = extras.getString("pendingActionParameters");
            if (pendingAction != null && pendingActionParameters != null) {
                mOpId = (long) new JSONObject(pendingActionParameters).getInt("opid");
            } else {
                mOpId = Long.valueOf(intentReceived.getExtras().getString("opId"));
            }
            datasource.open();
            currentTrip = datasource.getTripById(String.valueOf(mOpId));
            datasource.close();
        } catch (Exception e) {
            BugSenseHandler.sendException(e);
        }
    }

    public void inTransactionTrip(){
        // Stores INTRANSACTION, then switches to the destination phase.
        onTripStatusChanged();
        datasource.open();
        datasource.updateStatus(mOpId.toString(), "INTRANSACTION");
        datasource.close();
        switchTo(State.travelingToDestination);
    }

    /**
     * After COMPLETED is stored, a trip whose rating contains neither GOOD nor BAD goes to the
     * rating screen with the op id as a long extra. Any other trip goes to the main screen. The
     * store is closed only after the next screen has been started.
     */
    public void finishTrip(){
        onTripStatusChanged();
        datasource.open();
        datasource.updateStatus(mOpId.toString(), "COMPLETED");

        UserProtocol.TripResponse trip = datasource.getTripById(String.valueOf(mOpId));

        if (trip.rating == null || (!trip.rating.contains("GOOD") && !trip.rating.contains("BAD"))) {
            // Detaches this screen from the message handler before it leaves for the rating
            // screen.
            PassengerMessageHandler.instance().setActivity(null);
            Intent intent = new Intent(InTransactionOperationActivity.this, CalificationActivity.class);
            intent.putExtra("opId", mOpId);
            startActivity(intent);
            finish();
        } else {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }

        datasource.close();


    }

    /**
     * Only shows a message. The stored status and the phase are left unchanged.
     */
    public void holdingUser(){
        showMessage(R.string.holding_user);
        onTripStatusChanged();
    }

    /**
     * A cancel by the driver or the company: one that names another trip is ignored, as on the
     * waiting screen.
     */
    public void canceledTrip(JSONObject respObject){
        // optString falls back to this trip's own id, so a message without an opid counts as meant
        // for this trip.
        if (respObject.optString("opid", mOpId.toString()).equals(mOpId.toString()))
            canceledTrip();
    }

    /**
     * The status is always stored, but the alert appears only while the screen is in the
     * foreground with no other alert showing. A cancel that arrives in the background leaves the
     * screen open.
     */
    public void canceledTrip(){
        onTripStatusChanged();
        datasource.open();
        datasource.updateStatus(mOpId.toString(), "CANCELED");
        datasource.close();
        if(inForeground() && !isShowingAlert()){
            companyCancelled();
        }
    }


    /**
     * Not cancelable. The positive button calls the app phone number and closes the screen. The
     * negative one returns to the trip list only when its listener receives id 0.
     */
    private void companyCancelled() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.error_company_cancelled));
        dialog.setMessage(getString(R.string.error_company_cancelled_message));
        dialog.setCancelable(false);
        dialog.setPositiveButton(getString(R.string.error_no_connection_accept),
                new DTFragmentActivity.AlertListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + getAppPhone()));
                        startActivity(callIntent);
                        finish();
                    }
                }, 1));
        dialog.setNegativeButton(getString(R.string.error_no_connection_decline),
                new DTFragmentActivity.AlertListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (id == 0) {
                            startActivity(new Intent(InTransactionOperationActivity.this, ListTripsActivity.class));
                            finish();
                        }
                    }
                }, 0));
        dialog.create();
        dialog.show();
    }

    //Polling loop
    private void startPolling() {
        // The flag is set after the check, so the repeated calls from onCreate and onResume post
        // the runnable only once.
        if (!mPolling) mH.post(mPollRunnable);
        mPolling = true;
    }

    private void stopPolling() {
        // Removing the callbacks cancels the pending delayed run, which ends the loop until
        // startPolling posts it again.
        mH.removeCallbacks(mPollRunnable);
        mPolling = false;
    }

    /**
     * Each run either reconnects or, when connected, pings with the pickup coordinates. It then
     * schedules itself again, so the loop lasts until stopPolling removes it.
     */
    Runnable mPollRunnable = new Runnable() {
        public void run() {
            if (!PassengerMessageHandler.mConnection.isConnected()) {
                connectSocket();
            } else {
                PassengerSocketMessageSender.getInstance(dS).ping(mUserLatitude, mUserLongitude);
            }

            // Poll every ten seconds
            mH.postDelayed(this, CommonSettings.INTERVAL_TIME_PULLING);
        }
    };

    /**
     * Not cancelable, so the user must choose. The positive button calls the app phone number and
     * stays on this screen. The negative one also calls when it receives id 1, and otherwise
     * closes the screen.
     */
    private void noConnectionAlert() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.error_no_connection));
        dialog.setMessage(getString(R.string.error_no_connection_message));
        dialog.setCancelable(false);
        dialog.setPositiveButton(getString(R.string.error_no_connection_accept),
                new DTFragmentActivity.AlertListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + getAppPhone()));
                        startActivity(callIntent);
                    }
                }, 1));
        dialog.setNegativeButton(getString(R.string.error_no_connection_decline),
                new DTFragmentActivity.AlertListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (id == 1) {
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + getAppPhone()));
                            startActivity(callIntent);
                        }
                        // cancel
                        else {
                            InTransactionOperationActivity.this.finish();
                        }
                    }
                }, 0));
        dialog.create();
        dialog.show();
    }



    /**
     * The driver marker is replaced on each update. The camera frames driver and user once, as
     * soon as the pickup position is known. The flag is cleared only after zoomToShow succeeds, so
     * an IllegalStateException means the framing is tried again on the next update.
     */
    public void showDriverAt(double lat, double lng) {
        // A driver position also counts as a status change.
        onTripStatusChanged();
        LatLng driverPos = new LatLng(lat, lng);
        // Removing first redraws the map without the old driver marker before the new one is
        // added.
        remove("driver");
        addDriver("driver", driverPos);
        if (mIsFirstTimeShowingDriver && mUserLatLng != null) {
            try {
                zoomToShow(driverPos, mUserLatLng);
                mIsFirstTimeShowingDriver = false;
            } catch (IllegalStateException e) {
                BugSenseHandler.sendException(e);
                e.printStackTrace();
            }

        }
    }

    /**
     * Frames both points with a 10-pixel margin. newLatLngBounds without a size throws
     * IllegalStateException when the map has no layout yet, and showDriverAt catches that.
     */
    private void zoomToShow(LatLng driverLatLng, LatLng userLatLng) {

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(driverLatLng);
        builder.include(userLatLng);
        LatLngBounds bounds = builder.build();

        int padding = 10;
        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
    }

    /**
     * Maps the message type to its text. An unknown type leaves the message empty but still shows
     * the dialog. Choosing button index 1 opens the reply selector.
     */
    public void showSms(final String response) {
        String decline = getString(R.string.close);
        String title = getString(R.string.driver_says);
        String message = "";
        if (response.equals(SmsType.ON_MY_WAY.toString())) {message = getString(R.string.on_my_way);}
        if (response.equals(SmsType.OK.toString())) {message = getString(R.string.ok_login);}
        if (response.equals(SmsType.WAIT.toString())) {message = getString(R.string.wait_ten_min);}
        if (response.equals(SmsType.WAITING.toString())) {message = getString(R.string.i_am_waiting);}
        String accept = getString(R.string.answer);

        showChoice(title, message, accept, decline,  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonIndex) {
                if(buttonIndex == 1){
                    showSmsSelector();
                }
            }
        });
    }



}
