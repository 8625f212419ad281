/*
 * Holds the logic that passenger screen controllers share. Subclasses override its empty hooks for
 * taxi positions, SMS and end of payment. It charges a stored card and then, for every gateway
 * result, sends a signed notice over the passenger socket before passing the outcome to the
 * activity. It also routes a fetched operation to the screen for its status and reads
 * payment-related flags from the stored credentials. The activity and service are given once at
 * construction and used by every method.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.Intent;
import android.util.Base64;

import com.bugsense.trace.BugSenseHandler;
import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.payment.PaymentIdentifier;
import com.zenvobex.android.genericpassenger.socket.PassengerSocketMessageSender;
import com.zenvobex.backend.service.PassengerService;
import com.zenvobex.backend.service.UserProtocol;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import me.android.tools.reflect.Async;

import org.json.JSONException;
import org.json.JSONObject;

public class PassengerActivityController {

    protected UserFragmentActivity mActivity;
    protected PassengerService mUserService;

    public PassengerActivityController(UserFragmentActivity activity, PassengerService userService) {
        mActivity =  activity;
        mUserService = userService;
    }

    private String getToken() {
        // Reads the token from the current session each time, so a re-login is picked up without
        // rebuilding the controller.
        return mUserService.session().token;
    }

    protected String getText(int id) {
        return mActivity.getText(id).toString();
    }

    protected String getString(int id) {
        return mActivity.getString(id);
    }

    /**
     * No-op here; subclasses that draw the taxi override it.
     */
    public void onTaxiPositionUpdated(JSONObject respObject) {}

    public void processRecurringPayment(double amount, final int opid, final String recurringReference, String cvc) {
        final double amountToPay = amount;
        mActivity.showSpinner(getString(R.string.loading));
        // Each charge gets a new reference, e.g. "reference_7", which is passed back on
        // authorisation so the activity can tie the result to this charge.
        final String paymentReference = "reference_" + PaymentIdentifier.nextId();
        // The charge uses the currency and merchant from string resources plus the user's stored
        // email and id, together with the saved recurring card reference and its CVC.
        mUserService.processPaymentRecurring(getString(R.string.currency), amount, getString(R.string.adyen_merchant),
                paymentReference,
                mUserService.credentials().email,
                mUserService.credentials().id,
                recurringReference,
                cvc,
                new Async.Observer<UserProtocol.PaymentResponse>() {

            @Override
            public void onResult(UserProtocol.PaymentResponse result) {
                mActivity.hideSpinner();
                onPaymentResult(result, opid, amountToPay, recurringReference, paymentReference);
            }

            @Override
            public void onError(Throwable ex) {
                mActivity.hideSpinner();
                // A transport failure is reported as a payment error, and no signed result notice
                // is sent.
                ex.printStackTrace();
                mActivity.onPaymentError();
            }
        });
    }

    protected void onPaymentResult(UserProtocol.PaymentResponse result, int opid, double amount, String recurringReference, String paymentReference) {
        // The notice is sent before the activity reacts, so the company hears of refusals and
        // errors as well as approvals.
        notifyPaymentToCompany(result.resultCode, opid, amount);
        if(result.resultCode.equals("Authorised")) {
            mActivity.onPaymentAuthorised(opid, paymentReference);
        } else if(result.resultCode.equals("Refused")) {
            mActivity.onPaymentRefused(result.refusalReason, opid, amount, recurringReference);
        } else if(result.resultCode.equals("Error")) {
            mActivity.onPaymentError();
        }
    }

    private void notifyPaymentToCompany(String result, int opid, double amount) {
        String HMAC = null;
        try {
            HMAC = getSignature(getToken(), opid, result);
        } catch (InvalidKeyException e) {
            // If signing fails the notice still goes out, with the result replaced by "Error" and
            // a null signature.
            result = "Error";
            BugSenseHandler.sendExceptionMessage("Payment Encryption", "CRITICAL: FAILED TO SIGN PAYMENT NOTIFICATION", e);
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            result = "Error";
            BugSenseHandler.sendExceptionMessage("Payment Encryption", "CRITICAL: FAILED TO SIGN PAYMENT NOTIFICATION", e);
            e.printStackTrace();
        }
        PassengerSocketMessageSender.getInstance(mUserService).notifyCreditTransactionFinished(opid, amount, result, HMAC);
    }

    private String getSignature(String token, int opId, String transactionResult)
            throws NoSuchAlgorithmException, InvalidKeyException {
        String salt = mUserService.credentials().rtaxiId;
        // The signed text is the plain concatenation, e.g. token "abc", opId 42, "Authorised" and
        // rtaxiId "9" give "abc42Authorised9", so both ends must join the fields in this order.
        String value = token + Integer.toString(opId) + transactionResult + salt;
        SecretKeySpec key = new SecretKeySpec(("HMAC_SECRET_KEY_PLACEHOLDER").getBytes(), "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(key);
        // Base64.DEFAULT wraps lines and appends a trailing newline, which the receiver has to
        // accept when comparing signatures.
        return Base64.encodeToString(mac.doFinal(value.getBytes()),Base64.DEFAULT);
    }

    protected boolean userHasAnticipatedPayment() {
        // Payment ahead of the ride needs both mobile payments and a required destination, since
        // the fare can only be set with a known destination.
        return mUserService.credentials().hasMobilePayments && mUserService.credentials().hasDestinationRequired;
    }

    protected boolean userHasDestinationRequired() {
        return mUserService.credentials().hasDestinationRequired;
    }

    /**
     * Called from subclasses; the base version does nothing.
     */
    protected void onEndPayment(int opid, String paymentReference) { }

    public void showSms(JSONObject respObject) throws JSONException {

    }

    public void onGetOperation(JSONObject operation) {
        String status;
        try {
            status = operation.getString("status");
            // Only an exact "PENDING" goes to the waiting screen, while the other states match by
            // substring, so a status containing "INTRANSACTION" anywhere opens the in-trip screen.
            if(status.equals("PENDING")) {
                Intent i = new Intent(mActivity, WaitingForDriver.class);
                // The operation id is passed as a string extra under "opId".
                i.putExtra("opId", operation.getString("id"));
                mActivity.startActivity(i);
            } else if(status.contains("ASSIGNEDTAXI") || status.contains("INTRANSACTION") || status.contains("HOLDINGUSER")){
                Intent i = new Intent(mActivity, InTransactionOperationActivity.class);
                i.putExtra("opId", operation.getString("id"));
                mActivity.startActivity(i);
            } else {
                // Any other status, including finished or cancelled ones, returns the user to the
                // main screen.
                mActivity.startMainActivity();
            }
        } catch (JSONException e) {
            // A missing status or id is reported and no screen is opened.
            BugSenseHandler.sendException(e);
            e.printStackTrace();
        }

    }

}
