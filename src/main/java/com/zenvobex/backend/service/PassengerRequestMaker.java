/*
 * Builds the requests a passenger client sends to the app server, the Google Maps web services and
 * the payment host, and returns each raw HttpResponse. Most public methods pack their arguments
 * into a string map and pass it to the inherited four-argument get. Some call it directly, others
 * go through the sessionGet chain, which adds token to the map and, when given a request object,
 * adds its JSON under json. Every URL starts from a constant in the nested API class or a literal
 * Maps address. uploadPhoto runs its own Apache POST, while the card and payment calls use the
 * inherited post with form-encoded bodies.
 */
package com.zenvobex.backend.service;

import android.graphics.Bitmap;
import android.util.Base64;

import com.bugsense.trace.BugSenseHandler;
import com.zenvobex.backend.model.Device;
import com.google.android.gms.maps.model.LatLng;
import com.elvavo.Exceptions;
import com.elvavo.WebRequestMaker;
import com.oblania.common.application.CommonSettings;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import me.android.tools.Quick;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class PassengerRequestMaker extends WebRequestMaker {
	/**
	 * Endpoint table built in two steps: each service root is the inherited HOST plus a path, and
	 * each action is appended to its root. All roots and actions built on HOST end in a slash, so
	 * nothing else needs to be inserted when they are joined.
	 */
	static class API extends CommonSettings.API {
		static final String USER = HOST + "usersApi/";
		static final String TAXI = HOST + "taxiApi/";
		static final String OPERATION = HOST + "operationApi/";
		static final String FAVS = HOST + "favoritesApi/";
		static final String TRIP = HOST + "tripApi/";
        static final String NOTIFICATION = HOST + "notificationApi/";
		static final String LOGIN = USER + "login/";
		static final String SIGNUP = USER + "createUserMinimal/";
		static final String LOGOUT = USER + "logout/";
		static final String FORGOTPASSWORD = USER + "forgotPasswordChangePass/";
		static final String ISAVAILABLE = USER + "isAvailable/";
		static final String SET_STATUS = TRIP + "putTaxiOnOff/";
		static final String GET_MILES = OPERATION + "getMilles/";
		static final String GET_BALANCE = OPERATION + "getBalance/";
		static final String DRIVERPHOTO = TAXI + "displayDriverLogoByEmail/";
		static final String POLL_TRIPS = TRIP + "getMsg/";
		static final String ACCEPT_TRIP = TRIP + "acceptTravel/";
		static final String IN_TRANSACTION_TRIP = OPERATION + "inTransactionTrip/";
		static final String FINISH_TRIP = OPERATION + "finishTrip/";
		static final String NOTIFY_USER = TRIP + "holdingUser/";
		static final String CALIFICATETRIP = OPERATION + "calificateTrip/";
		static final String CREATE_TRIP = TRIP + "createTripGeo/";
		static final String CREATE_TRIP_OPERATION = OPERATION + "createTrip/";
		static final String PROGRAMMED_TRIP_OPERATION = OPERATION + "programmedTrip/";
		static final String CREATE_TRIP_WITH_FAVORITES = TRIP + "createTripWithFavorite/";
		static final String GEOCODE = TRIP + "geocodeUtf/";
        static final String USERPHOTO = USER + "getPhoto/";
		static final String UPLOAD_PHOTO = USER + "uploadPhoto/";
		static final String CANCEL_TRIP = TRIP + "cancelTrip/";
		static final String USER_OPERATION_INFO  = OPERATION + "getOperationInfo/";
		static final String CANCEL_PROGRAMMED_TRIP = OPERATION + "cancelProgrammedTrip/";
		static final String GET_INFO_FOR_TRANSACTION = TAXI + "getInfoForTransaction/";
		static final String CREATE_TRIP_WITH_TRIP = TRIP + "createTripWithOtherTrip/";

		static final String CONFIRM_TRIP = TRIP+"confirmTrip/";
		static final String DELETE_ALL_TRIPS = TRIP+"deleteAllTrip/";
		static final String DELETE_TRIP = TRIP+"deleteTrip/";
		static final String GET_FULL_TRIPS = TRIP+"getListTrips/";
		static final String GET_HISTORY_TRIP = TRIP+"getFullHistoryTrip/";
		static final String GET_CITIES = USER+"getCities/";
		static final String CREATE_FAVORITE = FAVS+"createFavorite/";
		static final String DELETE_FAVORITE = FAVS+"deleteFavorite/";
		static final String GET_FULL_LIST_FAVORITE = FAVS+"getFullListFavorites/";
		/**
		 * Resolves to the same URL as ISAVAILABLE, so emailAvailable and isAvailable reach one
		 * endpoint.
		 */
		static final String EMAIL_AVAILABLE = USER+"isAvailable/";
		static final String EDIT_SETTINGS = USER+"editSettings/";
		static final String GET_SETTINGS = USER+"getSettings/";
		static final String CHANGE_PASSWORD = USER+"changePassword/";
		static final String ADD_DEVICE = USER+"addDevice1/";
		static final String CONFIRM_AMOUNT = OPERATION+"confirmAmount/";

        /**
         * These endpoints hang off HOST_SOCKET_HTTP instead of HOST. Only CALCULATE_COST ends in a
         * slash, because calculateCost appends path segments to it.
         */
        static final String PAY_TRIP = HOST_SOCKET_HTTP+"payment";
        static final String PAY_TRIP_RECURRING = HOST_SOCKET_HTTP+"paymentRecurring";
        static final String RETRIEVE_CREDIT_CARDS = HOST_SOCKET_HTTP+"recurringDetails";
        static final String CALCULATE_COST = HOST_SOCKET_HTTP+"costCalculator/";
	}

	/**
	 * Goes through get(url, map) and then the three-argument get, so the JSON content type and
	 * UTF-8 come from that helper; the request arrives already serialized under json.
	 */
	public HttpResponse login(UserProtocol.LoginRequest loginRequest) {
		return get(API.LOGIN,
				Quick.map("json", loginRequest.toJSON()));
	}
	
	/**
	 * Calls the inherited four-argument get directly, spelling out the same content type and
	 * charset that the helper chain would add.
	 */
	public HttpResponse signup(UserProtocol.SignupRequest sr) {
		return get(API.SIGNUP,
				Quick.map("Content-Type",
								"text/json; charset=utf-8"),
				Quick.map("json", sr.toJSON()), "UTF-8");
	}
	
	/**
	 * Sends token as an ordinary parameter beside the profile fields instead of routing through
	 * sessionGet.
	 */
	public HttpResponse editSettings(String firstName, String lastName, String phone, String token) {
		return get(API.EDIT_SETTINGS,
				Quick.map("Content-Type",
								"text/json; charset=utf-8"),
								Quick.map("firstName", firstName,"lastName", lastName, "phone", phone, "token", token), "UTF-8");
	}
	
	/**
	 * Token-only call: sessionGet places the token in an empty map, and no json field is added
	 * because the request is null.
	 */
	public HttpResponse logout(String token){
		return sessionGet(API.LOGOUT, token);
	}
	
	public HttpResponse pollTrips(String token) {
		return sessionGet(API.POLL_TRIPS, token);
	}
	
	/**
	 * The operation id travels as the string parameter id beside token, so opId 42 is sent as
	 * id=42.
	 */
	public HttpResponse acceptTrip(String token, long opId) {
		return sessionTripGet(API.ACCEPT_TRIP, token, opId);
	}
	
	public HttpResponse finishTrip(String token, long opId) {
		return sessionTripGet(API.FINISH_TRIP, token, opId);
	}
	
	/**
	 * Looks a driver up by email alone, with no session token.
	 */
	public HttpResponse getDriverPhoto(String email) {
		return get(API.DRIVERPHOTO,
				Quick.map("Content-Type",
								"text/json; charset=utf-8"), 
								Quick.map("email", email), "UTF-8");

	}
	/**
	 * Unlike getDriverPhoto, identifies the user only by the session token.
	 */
	public HttpResponse getPhoto(String token) {
		return get(API.USERPHOTO,
				Quick.map("Content-Type",
								"text/json; charset=utf-8"), 
								Quick.map("token", token), "UTF-8");

	}
	/**
	 * Bypasses the inherited helpers and POSTs a form-encoded body through its own
	 * DefaultHttpClient. Any exception is sent to BugSenseHandler and printed, and the method then
	 * returns null instead of throwing, so callers must handle a null response.
	 */
	public HttpResponse uploadPhoto( String token, Bitmap bitmapOrg) {
		HttpResponse response = null;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(API.UPLOAD_PHOTO);
			
			ByteArrayOutputStream bao = new ByteArrayOutputStream();

			// The bitmap is compressed to JPEG at quality 100, then Base64-encoded with DEFAULT
			// flags, which wrap the output into lines.
			bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 100, bao);
			
			String imageBase64=Base64.encodeToString(bao.toByteArray(), Base64.DEFAULT);
			
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("image", imageBase64));
			nameValuePairs.add(new BasicNameValuePair("token", token));
				
			// UrlEncodedFormEntity form-encodes each pair, so characters such as +, / and the line
			// breaks from Base64 are escaped in the body.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			response =  httpClient.execute(httpPost);
		} catch (Exception e) {
			BugSenseHandler.sendException(e);
			e.printStackTrace();
		}
		return response;
	}
	public HttpResponse inTransactionTrip(String token, long opId) {
		return sessionTripGet(API.IN_TRANSACTION_TRIP, token, opId);
	}
	public HttpResponse notifyUser(String token, long opId) {
		return sessionTripGet(API.NOTIFY_USER, token, opId);
	}

	/**
	 * opId and rating are boxed and converted with toString, so both must be non-null or a
	 * NullPointerException is thrown before any request is built.
	 */
	public HttpResponse calificateTrip(String token, Long opId, Integer rating) {
		return get(API.CALIFICATETRIP, 
				Quick.map("Content-Type",
								"text/json; charset=utf-8"), 
				Quick.map("opId", opId.toString(), "rating", rating.toString(), "token", token), "UTF-8");

	}
	/**
	 * Queries the Google Geocoding service directly rather than the app server. latlng joins the
	 * two strings with a comma, so "10.5" and "-66.9" become 10.5,-66.9, and results are requested
	 * in Spanish.
	 */
	public HttpResponse geocodeGoogle(String lat, String lng) {

		return get(
				"http://maps.googleapis.com/maps/api/geocode/json",
				Quick.map("Content-Type",
								"text/json; charset=utf-8"), 
								Quick.map("latlng",lat+","+lng,"sensor","true","language","es"), "UTF-8");
	}
	/**
	 * Addresses, options and device are each sent as their prepared jsonAddressToServer string.
	 * The amount comes from getAmountParsed, and mpPaymentReference is sent as payment_reference.
	 */
	public HttpResponse createTrip(String token, UserProtocol.TripCustomerRequest tripCustomer, String mpPaymentReference) {
		return get(API.CREATE_TRIP_OPERATION,
				Quick.map("Content-Type",
								"text/json; charset=utf-8"), 
				Quick.map(
						"addressFrom", tripCustomer.addressFrom.jsonAddressToServer,
						"addressTo", tripCustomer.addressTo.jsonAddressToServer, 
						"amount", tripCustomer.getAmountParsed(), 
						"comments", tripCustomer.comments, 
						"options", tripCustomer.options.jsonAddressToServer,
						"device", tripCustomer.device.jsonAddressToServer,
						"payment_reference", mpPaymentReference,
						"token", token
					), 
				"UTF-8");
	}

	/**
	 * Sends the same fields as createTrip, plus executionTime, to the programmed-trip operation
	 * endpoint.
	 */
	public HttpResponse programmedTrip(String token, UserProtocol.TripCustomerRequest tripCustomer, String mpPaymentReference) {
		return get(API.PROGRAMMED_TRIP_OPERATION,
				Quick.map("Content-Type",
								"text/json; charset=utf-8"), 
				Quick.map(
						"addressFrom", tripCustomer.addressFrom.jsonAddressToServer,
						"addressTo", tripCustomer.addressTo.jsonAddressToServer, 
						"comments", tripCustomer.comments, 
						"options", tripCustomer.options.jsonAddressToServer,
						"device", tripCustomer.device.jsonAddressToServer,
						"payment_reference", mpPaymentReference,
						"executionTime", tripCustomer.executionTime,
						"amount", tripCustomer.getAmountParsed(),
						"token", token
					), "UTF-8");
	}

	/**
	 * Resolves a place id through the app server, with token sent as an ordinary parameter.
	 */
	public HttpResponse geocode(String token, String placeId) {
		return get(API.GEOCODE, 
				Quick.map("Content-Type",
								"text/json; charset=utf-8"),
				Quick.map(
						"place", placeId,
						"token", token
					),
				"UTF-8");
	}
	
	/**
	 * Coordinates are sent as latitude,longitude text, and departure_time is the device's current
	 * time in epoch milliseconds from Calendar.
	 */
	public HttpResponse getDirections(LatLng origin, LatLng destin) {
		return get("http://maps.googleapis.com/maps/api/directions/json",
				Quick.map("Content-Type",
								"text/json; charset=utf-8"),
				Quick.map(
						"origin", origin.latitude + "," + origin.longitude,
						"destination", destin.latitude + "," + destin.longitude,
						"sensor", "true",
						"language", "es",
						"departure_time", String.valueOf(Calendar.getInstance().getTimeInMillis())
					),
				"UTF-8");
	}

	/**
	 * With a null rtaxi the parameter is left out of the map rather than sent empty; otherwise
	 * both email and rtaxi are sent.
	 */
	public HttpResponse isAvailable(String email, String rtaxi) {
		if (rtaxi == null) {
			return get(API.ISAVAILABLE, Quick.map("Content-Type","text/json; charset=utf-8"),
					Quick.map("email", email), "UTF-8");
		} else {
			return get(API.ISAVAILABLE, Quick.map("Content-Type","text/json; charset=utf-8"),
					Quick.map("email", email, "rtaxi", rtaxi ), "UTF-8");
		}
		
	}

	public HttpResponse createTripWithFavorite(String token, long opId) {
		return sessionTripGet(API.CREATE_TRIP_WITH_FAVORITES, token, opId);
	}
	
	/**
	 * The map holding current and newPass is the one sessionGet adds token to, so all three fields
	 * go out in a single map.
	 */
	public HttpResponse changePassword(String token, String currentPassword, String newPass) {
		return sessionGet(API.CHANGE_PASSWORD, token, Quick.map("current", currentPassword, "newPass", newPass));
	}
	
	/**
	 * dev is fixed to ANDROID, and the long id becomes text through string concatenation, so 7 is
	 * sent as "7".
	 */
	public HttpResponse createTripWithOtherTrip(String token, String device_key, long id){
		return get(API.CREATE_TRIP_WITH_TRIP, Quick.map("Content-Type","text/json; charset=utf-8"),
				Quick.map("token", token,
						"dev", "ANDROID",
						"keyValue", device_key,
						"id", ""+id),
						"UTF-8");
		
	}

    public HttpResponse cancelTrip(String token, long opId) {
        return sessionTripGet(API.CANCEL_TRIP, token, opId);
    }
    
    public HttpResponse cancelProgrammedTrip(String token, long opId) {
    	return sessionTripGet(API.CANCEL_PROGRAMMED_TRIP, token, opId);
    }

	public HttpResponse confirmTrip(String token, long id){
		return sessionTripGet(API.CONFIRM_TRIP, token, id);
	}
	public HttpResponse deleteAllTrips(String token){
		return sessionGet(API.DELETE_ALL_TRIPS, token);
	}
	public HttpResponse deleteTrip(String token, long id){
		return sessionTripGet(API.DELETE_TRIP, token, id);
	}
	public HttpResponse getFullTrips(String token){
		return sessionGet(API.GET_FULL_TRIPS, token);
	}
	public HttpResponse getSettings(String token){
		return sessionGet(API.GET_SETTINGS, token);
	}
	public HttpResponse getFullHistoryTrip(String token){
		return sessionGet(API.GET_HISTORY_TRIP, token);
	}
	public HttpResponse getCities(String token){
		return sessionGet(API.GET_CITIES, token);
	}
	/**
	 * Uses the request overload of sessionGet, so the favorite is serialized into the json
	 * parameter beside token.
	 */
	public HttpResponse createFavorite(String token, UserProtocol.FavoriteCustomerRequest fav){
		return sessionGet(API.CREATE_FAVORITE, token, fav);
	}
	public HttpResponse deleteFavorite(String token, long id){
		return sessionTripGet(API.DELETE_FAVORITE, token, id);
	}
	public HttpResponse getFullListFavorites(String token){
		return sessionGet(API.GET_FULL_LIST_FAVORITE, token);
	}
	/**
	 * The device is serialized into json, and token is sent beside it as an ordinary parameter.
	 */
	public HttpResponse addDevice(String token, Device device){
		return get(API.ADD_DEVICE,
				Quick.map("Content-Type",
								"text/json; charset=utf-8"), 
				Quick.map(
						"json", device.toJSON(),
						"token", token
					), 
				"UTF-8");
	}
	public HttpResponse emailAvailable(String email) {
		return get(API.EMAIL_AVAILABLE,
				Quick.map("Content-Type",
								"text/json; charset=utf-8"), 
								Quick.map("email", email), "UTF-8");
	}
	
	/**
	 * Like isAvailable, omits rtaxi from the map when it is null instead of sending an empty
	 * value.
	 */
	public HttpResponse forgotPassword(String email, String rtaxi) {
		if (rtaxi == null) {
			return get(API.FORGOTPASSWORD, 
					Quick.map("Content-Type",
									"text/json; charset=utf-8"),
									Quick.map("email",email), "UTF-8");
		} else {
			return get(API.FORGOTPASSWORD, 
					Quick.map("Content-Type",
									"text/json; charset=utf-8"),
									Quick.map("email",email,"rtaxi", rtaxi), "UTF-8");
		}
	}

	/**
	 * The trip id is already a string and is sent under the name opId.
	 */
	public HttpResponse getUserOperationInfo(String token, String tripId) {
		return get(API.USER_OPERATION_INFO, Quick.map("Content-Type","text/json; charset=utf-8"),
				Quick.map("opId", tripId,"token", token), "UTF-8");
	}
	
	/**
	 * Shared by the accept, finish, cancel, confirm and delete calls; it wraps the long id as the
	 * string parameter id.
	 */
	protected HttpResponse sessionTripGet(String url, String token, long opId) {
		return sessionGet(url, token, Quick.map("id", "" + opId));
	}

	/**
	 * Concatenating with "" turns a null place into the text "null" rather than omitting the
	 * parameter.
	 */
	protected HttpResponse sessionGeoCodeGet(String url, String token, String place) {
		return sessionGet(url, token, Quick.map("place", "" + place));
	}
	
	/**
	 * Same as sessionTripGet but for a string id; a null opId is sent as "null".
	 */
	protected HttpResponse sessionCancelTripGet(String url, String token, String opId) {
		return sessionGet(url, token, Quick.map("id", "" + opId));
	}

	/**
	 * The cast selects the Request overload, because a bare null would match both the Request and
	 * the Map overloads.
	 */
	protected HttpResponse sessionGet(String url, String token) {
		return sessionGet(url, token, (UserProtocol.Request) null);
	}

	/**
	 * Supplies an empty map from Quick.map(), which the four-argument sessionGet then fills with
	 * token.
	 */
	protected HttpResponse sessionGet(String url, String token, UserProtocol.Request request) {
		return sessionGet(url, token, request, Quick.map());
	}
	
	protected HttpResponse sessionGet(String url, String token, Map<String, String> params)
			throws Exceptions.ServiceException {
		return sessionGet(url, token, null, params);
	}

	/**
	 * Changes the caller's map: token is put into params, replacing any token already there,
	 * before the json step. A caller that reuses its map will see the token in it afterwards.
	 */
	protected HttpResponse sessionGet(String url, String token, UserProtocol.Request request, Map<String, String> params)
			throws Exceptions.ServiceException {
		params.put("token", token);
		return get(url, request, params);
	}

	protected HttpResponse get(String url, UserProtocol.Request request) throws Exceptions.ServiceException {
		return get(url, request, Quick.map());
	}
	
	/**
	 * The null request means no json field is added before the fixed headers are applied.
	 */
	protected HttpResponse get(String url, Map<String, String> params) throws Exceptions.ServiceException {
		return get(url, null, params);
	}

	/**
	 * When a request is present, its JSON is stored under json, replacing any existing json entry.
	 * The JSON content type and the UTF-8 charset are fixed here for every path through the
	 * sessionGet and get helpers.
	 */
	protected HttpResponse get(String url, UserProtocol.Request request, Map<String, String> params)
			throws Exceptions.ServiceException {
		if (request != null)
			params.put("json", request.toJSON());
		return get(url, Quick.map("Content-Type", "text/json; charset=utf-8"), params, "UTF-8");
	}

	/**
	 * Sends only the token, through the four-argument get with explicit headers.
	 */
	public HttpResponse getMiles(String token){
		return get(API.GET_MILES, Quick.map("Content-Type",
						"text/json; charset=utf-8"), Quick.map("token", token), "UTF-8");
	}

	public HttpResponse getBalance(String token){
		return get(API.GET_BALANCE, Quick.map("Content-Type",
						"text/json; charset=utf-8"), Quick.map("token", token), "UTF-8");
	}
	
	/**
	 * Takes a boxed Long converted with toString, so opId must be non-null; token and id are put
	 * into the map directly rather than through sessionTripGet.
	 */
	public HttpResponse getInfoForTransaction(String token, Long opId){
		return get(API.GET_INFO_FOR_TRANSACTION, Quick.map("Content-Type",
						"text/json; charset=utf-8"), Quick.map("token", token, "id", opId.toString()), "UTF-8");
	}
	/**
	 * opId is converted with Integer.toString and confirmAmount with toString, so confirmAmount
	 * must be non-null.
	 */
	public HttpResponse confirmAmount(String token, int opId, Integer confirmAmount){
		return get(API.CONFIRM_AMOUNT, Quick.map("Content-Type",
						"text/json; charset=utf-8"), Quick.map("opId", Integer.toString(opId),"confirmed", confirmAmount.toString(),"token", token), "text/json; charset=utf-8");
	}
	
    /**
     * Puts token, from and to into the URL path, each URL-encoded as UTF-8 and separated by
     * slashes after the costCalculator/ root, and passes no parameter map. URLEncoder turns spaces
     * into +, so "Main St" becomes Main+St, and its checked UnsupportedEncodingException is
     * declared here.
     */
    public HttpResponse calculateCost(String token, String from, String to) throws Exceptions.ServiceException, UnsupportedEncodingException {
        return get(API.CALCULATE_COST+
                URLEncoder.encode(token, "UTF-8")+
                "/"+
                URLEncoder.encode(from, "UTF-8")+
                "/"+
                URLEncoder.encode(to, "UTF-8"), Quick.map("Content-Type",
                                "text/json; charset=utf-8"), null, "text/json; charset=utf-8");
    }

    /**
     * POSTs form-encoded fields to the recurring-details endpoint, sending shopperId under the
     * name shopperReference.
     */
    public HttpResponse retrieveRecurringDetails(String merchantAccount, String shopperEmail, String shopperId, String environment) {
        return post(API.RETRIEVE_CREDIT_CARDS, Quick.map("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8"), Quick.map(
                        "merchantAccount", merchantAccount,
                        "shopperReference", shopperId,
                        "environment", environment), "UTF-8");
    }

    /**
     * The int amount is sent as plain text, so 1500 becomes "1500". cardData is sent as received,
     * and shopperId goes out as shopperReference.
     */
    public HttpResponse processPaymentEncrypted(String currency, int amount, String merchantAccount, String reference, String cardData, String shopperEmail, String shopperId, String environment, boolean isRecurring) {
        Map<String, String> bodyParams = Quick.map(
                "currency", currency,
                "value",Integer.toString(amount),
                "merchantAccount", merchantAccount,
                "reference", reference,
                "shopperEmail", shopperEmail,
                "shopperReference", shopperId,
                "cardData", cardData,
                "environment", environment
        );
        // Added after the map is built, so recurring payments carry an extra contract=ONECLICK
        // field and other payments omit it.
        if (isRecurring) {
            bodyParams.put("contract", "ONECLICK");
        }
        return post(API.PAY_TRIP, Quick.map("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8"), bodyParams, "UTF-8");

    }

    /**
     * The double amount goes through Double.toString, so 15 is sent as "15.0", unlike the int
     * value in processPaymentEncrypted. action is fixed to Payment.authorise, and the stored card
     * is picked by recurringReference together with its cvc.
     */
    public HttpResponse processPaymentRecurring(String currency, double amount, String merchantAccount, String reference, String shopperEmail, String shopperId, String recurringReference, String cvc, String environment) {
        Map<String, String> bodyParams =  Quick.map(
                "action", "Payment.authorise",
                "currency", currency,
                "value", Double.toString(amount),
                "merchantAccount", merchantAccount,
                "reference", reference,
                "cardCvc", cvc,
                "shopperEmail", shopperEmail,
                "shopperReference", shopperId,
                "selectedRecurringDetailReference", recurringReference,
                "environment", environment
        );
        return post(API.PAY_TRIP_RECURRING, Quick.map("Content-Type",
                        "application/x-www-form-urlencoded; charset=UTF-8"), bodyParams, "UTF-8");
    }
}
