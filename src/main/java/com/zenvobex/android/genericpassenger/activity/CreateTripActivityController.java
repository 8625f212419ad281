/*
 * Drives the trip-request screen. It fills the shared Trip singleton either from the trip already
 * in memory or, when the launching intent carries a history opId, from the SQLite row, then shows
 * it and asks the service for a fare once both addresses are present. saveData copies the form
 * fields back into the trip, and isTripDataComplete validates it and marks the first missing
 * field. createTrip either hands off to card payment or opens the passenger websocket and books
 * the trip through TripBooker, and onEndPayment books the same trip with the payment reference
 * after a pre-operation payment. loadData must run first, because the form and booking methods
 * dereference mTrip.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;
import com.zenvobex.android.genericpassenger.payment.CurrencyLocalizer;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDataSource;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDto;
import com.zenvobex.android.genericpassenger.trips.OperationStatus;
import com.zenvobex.android.genericpassenger.trips.TripBooker;
import com.zenvobex.backend.model.passenger.Trip;
import com.zenvobex.backend.model.passenger.TripAddress;
import com.zenvobex.backend.service.PassengerService;
import com.zenvobex.backend.service.QueryString;
import com.oblania.common.application.CommonSettings;

import de.tavendo.autobahn.WebSocketException;

import java.text.NumberFormat;
import java.util.Locale;

import me.android.tools.reflect.Async;

public class CreateTripActivityController extends PassengerActivityController
{
    private static final String TAG = "CreateTripActivity";

    /**
     * Holds the object returned by Trip.getInstance() in loadData, so edits made here also change
     * the singleton that other screens read.
     */
    private Trip mTrip;
    /**
     * Last positive fare returned by calculateCost; it stays null until a result above zero
     * arrives.
     */
    private Double mTripCost = null;

    /**
     * Books immediate or scheduled trips against the same PassengerService the controller was
     * built with.
     */
    private TripBooker mBooker;

    /**
     * Narrows mActivity to the concrete screen so its view fields can be reached; this throws
     * ClassCastException if the controller was built with another activity type.
     */
    CreateTripActivity getActivity()
    {
        return (CreateTripActivity) mActivity;
    }

    public CreateTripActivityController(UserFragmentActivity activity, PassengerService service)
    {
        super(activity, service);
        mBooker = new TripBooker(service);
    }

    /**
     * The origin text field is written into the subThoroughfare of the origin's nested address,
     * not its street, while floor and apartment go on the TripAddress itself.
     */
    public void saveData()
    {
        mTrip.getAddressFrom().setFloor(getActivity().piso.getText().toString());
        mTrip.getAddressFrom().setAppartment(getActivity().dto.getText().toString());

        mTrip.setComments(getActivity().comments.getText().toString());
        mTrip.getAddressFrom().getAddress().setSubThoroughfare(getActivity().addressFrom.getText().toString());
    }

    public void loadData(Intent intent)
    {
        // If a past Opid was selected in history, we'll hold a reference in this value
        Bundle bundle = intent.getExtras();
        Long opId = null;
        try
        {
            // getLong returns 0 when the key is absent, so opId stays null only when getExtras
            // returned null and the call threw; both cases fall into the singleton branch below.
            opId = bundle.getLong("opId");
        }
        catch (Exception e)
        {
            BugSenseHandler.sendException(e);
        }

        // Example: opening from history with opId 42 takes the else branch, while a plain launch
        // (no extra, so 0) reuses the current singleton trip.
        if (opId == null || opId == 0)
        {
            // When returning from options activity we
            // reload options from the singleton Trip instance
            mTrip = Trip.getInstance();
        }
        else
        {
            // When a trip is selected from history, the trip instance
            // will be replaced and the controller will fill trip data
            // from SQLite.
            TripDataSource datasource = new TripDataSource(mActivity);
            datasource.open();
            // The numeric id is turned into a String because the data source looks rows up by
            // string key.
            TripDto tripDto = datasource.getTripDtoById(String.valueOf(opId));

            Trip.clear();
            mTrip = Trip.getInstance();

            mTrip.setComments(tripDto.getComments());
            mTrip.setOptions(tripDto.getOptionsMessaging(), tripDto.getOptionsPet(), tripDto.getOptionsAirConditioning(), tripDto.getOptionsSmoker(), tripDto.getOptionsSpecialAssistant(), tripDto.getOptionsLuggage(), tripDto.getOptionsAirport(), tripDto.getOptionsInvoice(), tripDto.getOptionsVIP());

            TripAddress tripAddressFrom = new TripAddress();

            tripAddressFrom.setStreet(tripDto.getPlaceFrom());
            tripAddressFrom.setStreetNumber(tripDto.getPlaceFromStreetNumber());
            tripAddressFrom.setFloor(tripDto.getPlaceFromFloor());
            tripAddressFrom.setAppartment(tripDto.getPlaceFromApt());
            tripAddressFrom.setCityCode(tripDto.getCityCode());
            tripAddressFrom.setCountryCode(tripDto.getCountryCode());
            tripAddressFrom.setCountryName(tripDto.getCountryName());
            tripAddressFrom.setLatitude(Double.valueOf(tripDto.getPlaceFromLatitude()));
            tripAddressFrom.setLongitude(Double.valueOf(tripDto.getPlaceFromLongitude()));

            mTrip.setAddressFrom(tripAddressFrom);

            // The destination gets only street, number and coordinates; city and country codes are
            // set on the origin alone.
            TripAddress tripAddressTo = new TripAddress();
            tripAddressTo.setStreet(tripDto.getPlaceTo());
            tripAddressTo.setStreetNumber(tripDto.getPlaceToStreetNumber());
            tripAddressTo.setLatitude(Double.valueOf(tripDto.getPlaceToLatitude()));
            tripAddressTo.setLongitude(Double.valueOf(tripDto.getPlaceToLongitude()));
            mTrip.setAddressTo(tripAddressTo);

            datasource.close();
        }

        // The screen shows the trip text right away, before any fare has been fetched.
        getActivity().updateTripText(mTrip);

        // A fare is requested only when both fullAddress strings are non-empty; otherwise
        // costDisplay keeps whatever it showed before.
        if (mTrip.getAddressFrom().fullAddress().length() > 0 &&
                mTrip.getAddressTo().fullAddress().length() > 0)
        {
            updateTripCost();
        }
    }

    private void updateTripCost()
    {
        // Each endpoint becomes a "lat,lng" string, for example "-34.6,-58.4", built from the
        // address coordinates.
        String from_str = mTrip.getAddressFrom().getLatitude() + "," + mTrip.getAddressFrom().getLongitude();
        String to_str = mTrip.getAddressTo().getLatitude() + "," + mTrip.getAddressTo().getLongitude();

        mUserService.calculateCost(from_str, to_str, new Async.Observer<Double>()
        {
            @Override
            public void onResult(Double result)
            {
                // Null or non-positive results are ignored, which leaves mTripCost and the trip
                // amount unchanged.
                if (result != null && result > 0)
                {
                    mTripCost = result;
                    mTrip.setAmount(result);
                    // The currency resource picks the locale, so the same number is shown with
                    // that currency's symbol and separators.
                    final Locale locale = CurrencyLocalizer.getLocale(getString(R.string.currency));
                    getActivity().costDisplay.setText(NumberFormat.getCurrencyInstance(locale).format(mTripCost));
                }
            }

            @Override
            public void onError(Throwable ex)
            {
                // On error the spinner is hidden and no cost is shown; the success path does not
                // touch the spinner.
                getActivity().hideSpinner();
            }
        });
    }

    public void createTrip()
    {
        // A company with anticipated payment has the trip paid first; the card step books it.
        if (userHasAnticipatedPayment())
        {
            // The amount passed is whatever the last positive fare lookup stored through
            // setAmount, because only updateTripCost sets it in this class.
            getActivity().restartPayment(mTrip.getAmount(), OperationStatus.BEFORE_OPERATION.id());
            return;
        }
        // The socket is opened before booking; connect failures are only reported and logged, so
        // booking still goes ahead.
        connectToWebsocket();

        // On booking failure the shared trip is reset through Trip.clear and the spinner is
        // hidden.
        Runnable errorHandler = new Runnable()
        {
            @Override
            public void run()
            {
                Trip.clear();
                getActivity().hideSpinner();
            }
        };

        // A trip without a programmed date is booked at once, and one with a date is scheduled;
        // null means no payment reference.
        if (mTrip.getProgrammedDate() == null)
        {
            mBooker.createTripOrder(mActivity, mTrip, null, errorHandler);
        }
        else
        {
            mBooker.programTrip(mActivity, mTrip, null, errorHandler);
        }
    }

    /**
     * Checks run in order: origin first; for messaging trips, destination and then comments;
     * otherwise destination only when the user requires it. The first missing field gets an error
     * and focus. Example: messaging on, both addresses filled and comments empty gives the
     * comments error and returns false.
     */
    public boolean isTripDataComplete()
    {
        boolean requiredDataComplete = false;

        if (mTrip.getAddressFrom().fullAddress().length() == 0)
        {
            requireOrigin();
        }
    	else if (mTrip.getMessaging())
        {
            if (mTrip.getAddressTo().fullAddress().length() == 0)
            {
                requireDestination();
            }
            else if (mTrip.getComments().length() == 0)
            {
                // Messaging trips require comments
                getActivity().comments.setError(getString(R.string.form_error_empty_comments_to_with_messaging));
                getActivity().comments.requestFocus();

            }
            else
            {
                // All required messaging data has been filled
                requiredDataComplete = true;
            }
        }
        else if (userHasDestinationRequired() && mTrip.getAddressTo().fullAddress().length() == 0)
        {
            requireDestination();
        }
        else
        {
            // All required data has been filled
            requiredDataComplete = true;
        }
        return requiredDataComplete;
    }

    private void requireOrigin()
    {
        // The field is made focusable before requestFocus, since requestFocus has no effect on a
        // view that cannot take focus.
        getActivity().addressFrom.setFocusable(true);
        getActivity().addressFrom.setFocusableInTouchMode(true);
        getActivity().addressFrom.setError(getString(R.string.form_error_empty_address_from));
        getActivity().addressFrom.requestFocus();
    }

    private void requireDestination()
    {
        getActivity().addressTo.setFocusable(true);
        getActivity().addressTo.setFocusableInTouchMode(true);
        // Messaging trips get a different error text for the missing destination.
        getActivity().addressTo.setError(mTrip.getMessaging() ? getString(R.string.form_error_empty_address_to_with_messaging) : getString(R.string.form_error_empty_address_to));
        getActivity().addressTo.requestFocus();
    }

    private void connectToWebsocket()
    {
        // Nothing happens when the shared connection is already up, so repeated createTrip calls
        // do not reconnect.
        if (!PassengerMessageHandler.mConnection.isConnected())
        {
            final String wsuri = CommonSettings.API.HOST_SOCKET;

            // The query string carries id, rtaxi, token and email from the current credentials and
            // session, and is appended to HOST_SOCKET plus "/passenger?".
            QueryString qs = new QueryString("id", mUserService.credentials().id);
            qs.add("rtaxi", mUserService.credentials().rtaxiId);
            qs.add("token", mUserService.session().token);
            qs.add("email", mUserService.credentials().email);

            try
            {
                // Incoming socket messages are delivered to the PassengerMessageHandler instance.
                PassengerMessageHandler.mConnection.connect(wsuri + "/passenger?" + qs, PassengerMessageHandler.instance());
            }
            catch (WebSocketException e)
            {
                BugSenseHandler.sendException(e);
                Log.d(TAG, e.toString());
            }
        }
    }

    public void goToCreditCardPayments(double amount, int opid)
    {
        Intent intent = new Intent(mActivity, ProcessCreditCardActivity.class);
        intent.putExtra("amount", amount);
        intent.putExtra("opid", opid);
        // The whole trip travels as an extra, which compiles only because Trip is Serializable or
        // Parcelable.
        intent.putExtra("trip", mTrip);

        mActivity.startActivity(intent);
    }

    @Override
    protected void onEndPayment(int opid, String paymentReference)
    {
        // Only pre-operation payments lead to a booking here; any other opid is ignored.
        if (opid == OperationStatus.BEFORE_OPERATION.id())
        {
            mActivity.showSpinner(getString(R.string.processing_payment));

            if (mTrip.getProgrammedDate() == null)
            {
                // Unlike createTrip, a failure here leaves the Trip singleton as it is; TripBooker
                // has shown the error.
                mBooker.createTripOrder(mActivity, mTrip, paymentReference, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mActivity.hideSpinner();
                    }
                });
            }
            else
            {
                mBooker.programTrip(mActivity, mTrip, paymentReference, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mActivity.hideSpinner();
                    }
                });
            }
        }
    }
}
