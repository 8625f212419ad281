/*
 * Drives the passenger screen for a trip that already has a driver, sending and showing SMS codes,
 * calling the company and tracking the assigned taxi. It holds the trip given at construction,
 * whose driver number selects which socket position updates reach the map. SMS sends are tagged
 * with an operation type chosen from the activity's current trip state. A finished payment ends
 * the trip on the activity once the base controller's handling has run.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.Intent;
import android.net.Uri;

import com.bugsense.trace.BugSenseHandler;
import com.zenvobex.android.genericpassenger.socket.PassengerSocketMessageSender;
import com.zenvobex.backend.service.PassengerService;
import com.zenvobex.backend.service.UserProtocol;
import com.oblania.common.trip.SmsType;
import com.oblania.common.trip.TypeOperation;

import org.json.JSONException;
import org.json.JSONObject;

public class InTransactionOperationActivityController extends PassengerActivityController {
    private UserProtocol.TripResponse mTrip;

    protected InTransactionOperationActivity getActivity() {
        return (InTransactionOperationActivity) mActivity;
    }

    public InTransactionOperationActivityController(UserFragmentActivity activity,
                                                    PassengerService service,
                                                    UserProtocol.TripResponse currentTrip) {
        // The trip is kept so that later position updates can be matched against its driver's
        // mobile number.
        super(activity,service);
        mTrip = currentTrip;
    }

    @Override
    protected void onEndPayment(int opid, String paymentReference) {
        // The base handling runs first, so the trip is closed only after any shared end-of-payment
        // work.
        super.onEndPayment(opid, paymentReference);
        getActivity().finishTrip();
    }

    public void sendSms(Long opId, SmsType sms) {
        // The state decides the tag: while the driver is still heading to the pickup the SMS is
        // sent as HOLDINGUSER, and in any other state as INTRANSACTION.
        TypeOperation operation = getActivity().mTripState == InTransactionOperationActivity.State.travelingToOrigin ?
                TypeOperation.HOLDINGUSER : TypeOperation.INTRANSACTION;
        PassengerSocketMessageSender.getInstance(mUserService).sendSms(opId, operation, sms);
    }

    @Override
    public void showSms(JSONObject message) throws JSONException {
        // Only the "SMS_code" field is passed on; a message without it throws JSONException to the
        // caller.
        getActivity().showSms(message.getString("SMS_code"));
    }

    public void callCompany() {
        // ACTION_CALL places the call directly instead of opening the dialer, so the app needs the
        // phone-call permission.
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + mActivity.getAppPhone()));
        mActivity.startActivity(callIntent);
    }

    @Override
    public void onTaxiPositionUpdated(JSONObject respObject) {
        super.onTaxiPositionUpdated(respObject);
        // These defaults are always overwritten before use, because any missing field jumps to the
        // catch before the map is touched.
        double lat = 0;
        double lng = 0;
        try {
            lat = respObject.getDouble("lat");
            lng = respObject.getDouble("lng");
            String taxiId = respObject.getString("driverNumber");
            // Updates for other taxis are ignored; only the driver on this trip is drawn, e.g.
            // driverNumber "12" moves the marker only when the trip's numeroMovil is also "12".
            if(taxiId.equals(mTrip.taxista.numeroMovil)) {
                ((InTransactionOperationActivity)mActivity).showDriverAt(lat, lng);
            }
        } catch (JSONException e) {
            BugSenseHandler.sendException(e);
            e.printStackTrace();
        }
    }
}
