/*
 * Backs the main screen with address search and the device's last known position. Searches add the
 * passenger's admin code or country from the stored credentials to the query, geocode it and pass
 * the matches to the activity. A Play services location client is connected in the constructor.
 * The activity must call onStop to disconnect it.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.location.Address;
import android.location.Geocoder;

import com.zenvobex.backend.model.passenger.Credentials;
import com.zenvobex.backend.service.PassengerService;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainActivityController extends PassengerActivityController implements LocationSearchController {
    private Geocoder mAddressGeocoder;
    private PassengerService passengerService;
    private LocationClient mLocationClient;

    private MainActivity getActivity() {
        return (MainActivity) mActivity;
    }

    public MainActivityController(UserFragmentActivity activity, PassengerService service) {
        super(activity, service);
        this.passengerService = service;
        // The geocoder uses the device locale, so returned address lines follow the user's
        // language.
        mAddressGeocoder = new Geocoder(mActivity, mActivity.getResources().getConfiguration().locale);
        // The activity serves as context, connection callback and failure listener, so
        // MainActivity must implement both location client listener interfaces.
        mLocationClient = new LocationClient(getActivity(), getActivity(), getActivity());
        mLocationClient.connect();
    }

    @Override
    public void onAddressSearched(String query) {
        try {
            // The session is restored first so credentials() reflects the stored login before the
            // query is built.
            passengerService.restoreSession();
            Credentials creds = passengerService.credentials();
            // The admin code takes priority when enabled and non-empty; otherwise the country is
            // used, e.g. "Main St" with country "Spain" becomes "Main St Spain", and with neither
            // set the query is sent unchanged.
            if(creds.useAdminCode && creds.adminCode != null && !creds.adminCode.equals("")) {
                query += " " + creds.adminCode;
            } else if(creds.country != null && !creds.country.equals("")) {
                query += " " + creds.country;
            }
            ArrayList<Address> addresses = new ArrayList<Address>();
            // At most five candidates are requested from the geocoder.
            List<Address> result = mAddressGeocoder.getFromLocationName(query, 5);
            // The geocoder answers null as well as an empty list when nothing matches.
            if (result != null) addresses.addAll(result);
            // The activity always receives a list, possibly empty, never null.
            getActivity().showPossibleAddresses(addresses);
        } catch (IOException e) {
            // A geocoder IOException, such as no network, becomes an error shown by the activity
            // instead of an empty result.
            mActivity.showError(e);
        }

    }

    public LatLng getLastPosition(){
        LatLng pos = null;
        try{
            // Any failure, such as a client not yet connected or no last location, leaves pos
            // null, so callers must handle null.
            pos = new LatLng(mLocationClient.getLastLocation().getLatitude(),mLocationClient.getLastLocation().getLongitude());
        }catch(Exception e){

        }
        return pos;
    }

    public void onStop() {
        // After disconnect() is called, the client is considered "dead".
        mLocationClient.disconnect();
    }

}
