/*
 * Relays taxi position messages to the WaitingForDriver screen. After the base controller handles
 * the message, it reads lat, lng and driverNumber, then adds or moves that driver's marker. A
 * message missing any of these fields is reported to BugSense and skipped.
 */
package com.zenvobex.android.genericpassenger.activity;

import com.bugsense.trace.BugSenseHandler;
import com.zenvobex.backend.service.PassengerService;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller for WaitingForDriver activity.
 */
public class WaitingForDriverController extends PassengerActivityController {

    public WaitingForDriverController(UserFragmentActivity activity, PassengerService service) {
        super(activity, service);
    }

    @Override
    public void onTaxiPositionUpdated(JSONObject respObject) {
        super.onTaxiPositionUpdated(respObject);
        double lat;
        double lng;
        try {
            lat = respObject.getDouble("lat");
            lng = respObject.getDouble("lng");
            String taxi_id = respObject.getString("driverNumber");
            showTaxiAt(taxi_id, lat, lng);
        } catch (JSONException e) {
            BugSenseHandler.sendException(e);
            e.printStackTrace();
        }
    }


    /**
     * The cast requires the controller's activity to be a WaitingForDriver.
     */
    private void showTaxiAt(String taxi_id, double lat, double lng) {
        LatLng position = new LatLng(lat, lng);
        ((WaitingForDriver) mActivity).refreshDriverMarker(taxi_id, position);
    }

}
