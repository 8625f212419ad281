/*
 * Implements the passenger-side client service. It keeps the user's session token, credentials,
 * profile settings, city, taxi location, notification flag and push registration key in memory,
 * and mirrors them into a private SharedPreferences file. Setters save through saveSession, and
 * requireSession reloads those preferences before each authenticated call, logging in again with
 * the stored credentials when no token is held. Server calls go through a PassengerRequestMaker,
 * and handleResponse turns each JSON reply into a UserProtocol type, accepting only status 100.
 * Most authenticated calls retry once after renewSession when the server answers status 1, while
 * payment calls check the HTTP status and read a form-encoded body instead.
 */
package com.zenvobex.backend.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.backend.model.passenger.Credentials;
import com.zenvobex.backend.model.passenger.DeviceRequestInfo;
import com.zenvobex.backend.model.passenger.RTaxiLocation;
import com.zenvobex.backend.model.passenger.UserSettings;
import com.zenvobex.backend.model.passenger.UserSignupInfo;
import com.zenvobex.backend.service.UserProtocol.BalanceResponse;
import com.zenvobex.backend.service.UserProtocol.BodyResponse;
import com.zenvobex.backend.service.UserProtocol.CityResponse;
import com.zenvobex.backend.service.UserProtocol.DriverStatusInfoResponse;
import com.zenvobex.backend.service.UserProtocol.IdResponse;
import com.zenvobex.backend.service.UserProtocol.LoginRequest;
import com.zenvobex.backend.service.UserProtocol.MilesResponse;
import com.zenvobex.backend.service.UserProtocol.PaymentResponse;
import com.zenvobex.backend.service.UserProtocol.RecurringPaymentsResponse;
import com.zenvobex.backend.service.UserProtocol.SessionIDResponse;
import com.zenvobex.backend.service.UserProtocol.SessionResponse;
import com.zenvobex.backend.service.UserProtocol.SignupRequest;
import com.zenvobex.backend.service.UserProtocol.TripCustomerRequest;
import com.google.android.gms.maps.model.LatLng;
import com.elvavo.Exceptions.NotLoggedInException;
import com.elvavo.Exceptions.ResponseStatusException;
import com.elvavo.Exceptions.ServiceException;
import com.elvavo.Format;
import com.oblania.common.application.CommonSettings;
import com.oblania.common.application.TRApplication;
import com.oblania.common.users.Session;
import com.oblania.common.users.UserInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import me.android.tools.Quick;
import me.android.tools.reflect.Async.Observer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PassengerServiceImpl implements PassengerService {

	/**
	 * Preference keys for the persisted session, all stored in one preferences file named after
	 * this class. FIRSTNAME, LASTNAME and PHONE are written by both the credentials block and the
	 * settings block of saveSession, and the settings block runs later, so its values win when
	 * both objects are present.
	 */
	interface STORAGE {
		String PREFS_ID = PassengerServiceImpl.class.getName();
		String EMAIL = "email";
		String PASSWORD = "password"; 
		String RTAXI = "rtaxi";
		String ID = "id";
		String RTAXIID = "rtaxiId";
		String IS_CC = "is_cc";
		String REQUIRES_DESTINATION = "dest";
		String MOBILE_PAYMENT = "mobilePayments";
		String FIRSTNAME = "firstName";
		String LASTNAME = "lastName";
		String PHONE = "phone";
		String TOKEN = "token";
		String REGISTRATION_KEY = "registrationKey";
		String CITY_NAME = "cityName";
		String CITY_VALUE = "cityValue";
		String NOTIFICATION_SSD = "isToShowNotification";
		String RTAXI_LAT = "lat";
		String RTAXI_LNG = "lng";
		String LANG = "lang";
		String TIMEZONE = "timeZone";
		String ADMINCODE = "adminCode";
		String USEADMINCODE = "useAdminCode";
		String COUNTRYCODE = "countryCode";
		String CURRENCY = "currency";
		String COUNTRY = "country";
		
	}

	/**
	 * Default for string preferences that are missing. saveSession treats a registration key equal
	 * to this value as absent and removes it.
	 */
	static final String UNDEFINED = "";

	/*-------------------------------------------------[ Instantiation ]---------------------------------------------------*/
	final Context ctx;
	/**
	 * Lazily creates the single shared instance. It is synchronized so that two threads calling it
	 * at the same time cannot each build one; the Context passed on later calls is ignored.
	 */
	public static synchronized PassengerServiceImpl getInstance(Context ctx) {
		if (instance == null) instance = new PassengerServiceImpl(ctx);
		return instance;
	}
	static PassengerServiceImpl instance;

	/**
	 * Holds only the application context, so the singleton does not keep the passed Activity or
	 * other short-lived Context alive. Restoring here means the getters return the persisted state
	 * right after creation.
	 */
	private PassengerServiceImpl(Context context) {
		this.ctx = context.getApplicationContext();
		restoreSession();
	}


	/*------------------------------------------------[ Properties ]-------------------------------------------------------*/
	private RTaxiLocation rtaxiLotation;
	@Override
	public RTaxiLocation rTaxiLocation() { return rtaxiLotation; }
	
	/**
	 * These fields are volatile because service calls may run on worker threads while getters are
	 * read from other threads. Writes that must stay consistent with the preferences go through
	 * the synchronized save and restore methods.
	 */
	volatile Session currentSession;
	@Override
	public Session session() { return currentSession; }

	volatile Credentials currentCredentials;
	@Override
	public Credentials credentials() { return currentCredentials; }
	@Override
	public UserInfo userInfo() { return currentCredentials; }

	volatile UserSettings settings;
	@Override
	public UserSettings settings() { return settings; }
	/**
	 * Every setter below persists at once, so the next restoreSession, which requireSession runs
	 * before each authenticated call, reads the same value back.
	 */
	@Override
	public void setSettings(UserSettings set) { settings = set; saveSession(); }

	volatile CityResponse currentCity;
	public CityResponse city() { return currentCity; }
	
	/**
	 * Boxed so that saveSession can tell an unset flag (null, key removed) from an explicit false;
	 * restoreSession maps a missing key to false.
	 */
	volatile Boolean  isToShowNotification;
	volatile Location lastKnownLocation;

	/**
	 * Push registration key sent with each trip request as DeviceRequestInfo; restoreSession sets
	 * it to UNDEFINED when no key is stored.
	 */
	volatile String registrationKey;
	public void setRTaxiLocation(RTaxiLocation rtaxiLotation) { this.rtaxiLotation = rtaxiLotation;  saveSession();}
	public void setCity(UserProtocol.CityResponse city) { currentCity = city;  saveSession();}
	public String registrationKey() { return registrationKey; }
	@Override public void setRegistration(String key) { registrationKey = key;  saveSession(); }
	@Override public void setCredentials(Credentials set) { currentCredentials= set; saveSession(); }

	/*---------------------------------------------[ Service Woker Runner ]-----------------------------------------------------*/
	final PassengerRequestMaker wrm = new PassengerRequestMaker();


	/*----------------------------------------------[ Session Management]------------------------------------------------*/

	/**
	 * Restores the session saved in the shared preferences
	 */
	@Override
	public void restoreSession() {
		SharedPreferences sp = ctx.getSharedPreferences(STORAGE.PREFS_ID, Context.MODE_PRIVATE);
		restoreSession(sp);
	}

	/**
	 * Rebuilds every in-memory field from the preferences, replacing whatever is held now. Each
	 * object is created only when its marker key exists (EMAIL for credentials, TOKEN for the
	 * session, PHONE for settings, CITY_NAME for the city, RTAXI_LAT for the taxi location);
	 * otherwise the field becomes null.
	 */
	synchronized void restoreSession(SharedPreferences sp) {

		// Missing string keys come back as UNDEFINED and missing booleans as false. The argument
		// order here matches the Credentials construction in signup.
		currentCredentials =  sp.contains(STORAGE.EMAIL)? 
				new Credentials(
						sp.getString(STORAGE.EMAIL,UNDEFINED), 
						sp.getString(STORAGE.PASSWORD, UNDEFINED), 
						sp.getString(STORAGE.RTAXI, UNDEFINED),
						sp.getString(STORAGE.ID, UNDEFINED),
						sp.getString(STORAGE.RTAXIID, UNDEFINED),
						sp.getBoolean(STORAGE.IS_CC, false),
						sp.getBoolean(STORAGE.REQUIRES_DESTINATION, false),
						sp.getBoolean(STORAGE.MOBILE_PAYMENT, false),
						sp.getString(STORAGE.LANG, UNDEFINED),
						sp.getString(STORAGE.TIMEZONE, UNDEFINED),
						sp.getString(STORAGE.ADMINCODE, UNDEFINED),
						sp.getString(STORAGE.COUNTRYCODE, UNDEFINED),
						sp.getString(STORAGE.COUNTRY, UNDEFINED),
						sp.getString(STORAGE.CURRENCY, UNDEFINED),
						sp.getBoolean(STORAGE.USEADMINCODE, false))
				: null;
				// Name and phone are not constructor arguments, so they are set afterwards from
				// the same keys that also feed UserSettings below.
				if (currentCredentials != null) {
					currentCredentials.firstName = sp.getString(STORAGE.FIRSTNAME, UNDEFINED);
					currentCredentials.lastName = sp.getString(STORAGE.LASTNAME, UNDEFINED);
					currentCredentials.phone = sp.getString(STORAGE.PHONE, UNDEFINED);
				}
				
				// A missing key yields false rather than null, so isToShowNotification() never
				// returns null right after a restore.
				isToShowNotification = 	sp.contains(STORAGE.NOTIFICATION_SSD)? 
						sp.getBoolean(STORAGE.NOTIFICATION_SSD, false)
						: false;

						currentSession = sp.contains(STORAGE.TOKEN)?
								new Session(sp.getString(STORAGE.TOKEN, UNDEFINED))
						: null;

						settings = sp.contains(STORAGE.PHONE)?
								new UserSettings(
										sp.getString(STORAGE.FIRSTNAME, UNDEFINED), 
										sp.getString(STORAGE.LASTNAME, UNDEFINED), 
										sp.getString(STORAGE.PHONE, UNDEFINED))
						: null;

						// When no key is stored the field becomes UNDEFINED rather than null;
						// clearSession is what sets it to null.
						registrationKey = sp.contains(STORAGE.REGISTRATION_KEY)?
								sp.getString(STORAGE.REGISTRATION_KEY, UNDEFINED)
						: UNDEFINED;

						currentCity  = sp.contains(STORAGE.CITY_NAME)?
								new CityResponse(sp.getString(STORAGE.CITY_NAME, UNDEFINED), sp.getString(STORAGE.CITY_VALUE, UNDEFINED)) 
						: null;

						// The pair is restored only when the latitude key exists; a missing
						// longitude then falls back to 0.
						rtaxiLotation = sp.contains(STORAGE.RTAXI_LAT)?
								new RTaxiLocation(sp.getFloat(STORAGE.RTAXI_LAT, 0), sp.getFloat(STORAGE.RTAXI_LNG, 0))
						: null;
	}


	@Override
	public void saveSession() {
		SharedPreferences.Editor ed = ctx.getSharedPreferences(STORAGE.PREFS_ID, Context.MODE_PRIVATE).edit();
		saveSession(ed);
	}

	/**
	 * Writes every field in one editor: each present value is put and each null value has its keys
	 * removed. The call is synchronized with restoreSession, so a restore cannot run while the
	 * keys are half written.
	 */
	synchronized void saveSession(SharedPreferences.Editor ed) {

		final UserProtocol.CityResponse city = city();
		if (city != null)
			ed.putString(STORAGE.CITY_NAME, city.name).putString(STORAGE.CITY_VALUE, city.value);
		else
			ed.remove(STORAGE.CITY_NAME).remove(STORAGE.CITY_VALUE);
		
		final RTaxiLocation rtaxiLocation = rTaxiLocation();
		if (rtaxiLocation != null)
			ed.putFloat(STORAGE.RTAXI_LAT, (rtaxiLocation.lat)).putFloat(STORAGE.RTAXI_LNG, (rtaxiLocation.lng));
		else
			ed.remove(STORAGE.RTAXI_LAT).remove(STORAGE.RTAXI_LNG);

		
		// A null flag removes the key, so the next restore turns it into false.
		if (isToShowNotification != null)
			ed.putBoolean(STORAGE.NOTIFICATION_SSD, isToShowNotification);
		else
			ed.remove(STORAGE.NOTIFICATION_SSD);
		
		// Credentials also write FIRSTNAME, LASTNAME and PHONE, and the settings block further
		// down overwrites those three keys when settings are not null.
		final Credentials c = credentials();
		if (c != null) {
			ed.putString(STORAGE.EMAIL, c.email).putString(STORAGE.PASSWORD, c.password).putString(STORAGE.RTAXI, c.rtaxi)
			.putString(STORAGE.FIRSTNAME, c.firstName).putString(STORAGE.LASTNAME, c.lastName).putString(STORAGE.PHONE, c.phone)
			.putString(STORAGE.RTAXI, c.rtaxi).putString(STORAGE.ID, c.id).putString(STORAGE.RTAXIID, c.rtaxiId)
			
			.putBoolean(STORAGE.IS_CC, c.is_cc).putBoolean(STORAGE.USEADMINCODE, c.useAdminCode).putBoolean(STORAGE.REQUIRES_DESTINATION, c.hasDestinationRequired)
			.putBoolean(STORAGE.MOBILE_PAYMENT, c.hasMobilePayments)
			.putString(STORAGE.LANG, c.lang)
			.putString(STORAGE.TIMEZONE, c.timeZone)
			.putString(STORAGE.ADMINCODE, c.adminCode)
			.putString(STORAGE.COUNTRYCODE, c.countryCode)
			.putString(STORAGE.COUNTRY, c.country)
			.putString(STORAGE.CURRENCY, c.currency)
			;			
		}
		else
			ed.remove(STORAGE.EMAIL).remove(STORAGE.PASSWORD).remove(STORAGE.RTAXI).remove(STORAGE.ID).remove(STORAGE.PHONE)
			.remove(STORAGE.PHONE).remove(STORAGE.FIRSTNAME).remove(STORAGE.FIRSTNAME).remove(STORAGE.LASTNAME).remove(STORAGE.LASTNAME)
			.remove(STORAGE.RTAXIID).remove(STORAGE.IS_CC).remove(STORAGE.REQUIRES_DESTINATION).remove(STORAGE.MOBILE_PAYMENT).remove(STORAGE.USEADMINCODE)
			.remove(STORAGE.LANG).remove(STORAGE.TIMEZONE).remove(STORAGE.ADMINCODE).remove(STORAGE.COUNTRYCODE).remove(STORAGE.COUNTRY).remove(STORAGE.CURRENCY);

		final Session s = session();
		if (s != null)
			ed.putString(STORAGE.TOKEN, s.token);
		else
			ed.remove(STORAGE.TOKEN);

		// Both null and UNDEFINED count as no key. For example, after clearSession sets the field
		// to null, a save removes the key and the next restore yields UNDEFINED.
		if (registrationKey != null && !registrationKey.equals(UNDEFINED))
			ed.putString(STORAGE.REGISTRATION_KEY, registrationKey);
		else
			ed.remove(STORAGE.REGISTRATION_KEY);

		final UserSettings set = settings();
		if (set != null)
			ed.putString(STORAGE.PHONE, set.phone).putString(STORAGE.FIRSTNAME, set.firstName).putString(STORAGE.LASTNAME, set.lastName);
		else
			ed.remove(STORAGE.PHONE).remove(STORAGE.FIRSTNAME).remove(STORAGE.LASTNAME);


		// commit writes to disk synchronously before returning; its boolean success result is not
		// checked.
		ed.commit();
	}

	@Override
	public synchronized void clearSession() {
		SharedPreferences.Editor ed = ctx.getSharedPreferences(STORAGE.PREFS_ID, Context.MODE_PRIVATE).edit();
		clearSession(ed);
	}

	/**
	 * Removes keys only for the fields that are currently held in memory; a key whose field is
	 * already null stays in the file. Afterwards the credentials, session, city, settings and
	 * registration key are nulled in memory, while the taxi location and notification flag keep
	 * their current in-memory values.
	 */
	synchronized void clearSession(SharedPreferences.Editor ed) {

		final CityResponse city = city();
		if (city != null)
			ed.remove(STORAGE.CITY_NAME).remove(STORAGE.CITY_VALUE);
		
		final RTaxiLocation rtaxiLocation = rTaxiLocation();
		if (rtaxiLocation != null)
			ed.remove(STORAGE.RTAXI_LAT).remove(STORAGE.RTAXI_LNG);

		// Name and phone keys are removed separately, through the settings block below, and only
		// when settings are not null.
		final Credentials c = credentials();
		if (c != null)
			ed.remove(STORAGE.EMAIL).remove(STORAGE.PASSWORD).remove(STORAGE.RTAXI).remove(STORAGE.ID).remove(STORAGE.RTAXIID).remove(STORAGE.IS_CC).remove(STORAGE.REQUIRES_DESTINATION).
			remove(STORAGE.MOBILE_PAYMENT).remove(STORAGE.LANG).remove(STORAGE.TIMEZONE).remove(STORAGE.ADMINCODE).remove(STORAGE.USEADMINCODE).
			remove(STORAGE.COUNTRYCODE).remove(STORAGE.COUNTRY).remove(STORAGE.CURRENCY);

		final Session s = session();
		if (isToShowNotification != null)
			ed.remove(STORAGE.NOTIFICATION_SSD);
		if (s != null)
			ed.remove(STORAGE.TOKEN);

		final UserSettings set = settings();
		if (set != null)
			ed.remove(STORAGE.PHONE).remove(STORAGE.FIRSTNAME).remove(STORAGE.LASTNAME);

		String regKey = registrationKey();
		if (regKey != null)
			ed.remove(STORAGE.REGISTRATION_KEY);
				
		// Fields are nulled after all the removals are queued, because each removal above is
		// decided by whether its field is still non-null.
		currentCredentials = null;
		currentSession   = null;
		currentCity = null;
		settings = null;
		registrationKey = null;
		
		ed.commit();
	}

	/*-------------------------------------------[ API Direct Invocation and transformation ]-------------------------------*/

	@Override
	public Session signup(SignupRequest info, Observer<Session> observer) {
		// Throws ResponseStatusException unless the reply status is 100, in which case nothing
		// below runs and no state changes. On success the token, the account data from the reply
		// and the name and phone from the request become the new state and are saved together.
		UserProtocol.SessionWithPassResponse sess = handleResponse(wrm.signup(info), UserProtocol.SessionWithPassResponse.class);
		currentSession = sess.toSession();
		// is_cc is always false for a fresh signup; the remaining flags and regional fields come
		// from the signup reply.
		currentCredentials = new Credentials(info.email, info.password, info.rtaxi, sess.id, sess.rtaxiId, false, sess.is_required_zone, sess.has_mobile_payment, sess.lang, sess.time_zone, sess.admin_code, sess.country_code, sess.country, sess.currency, sess.useAdminCode);
		settings = new UserSettings(info.name, info.lastName, info.phone);
		saveSession();
		return currentSession;
	}
	
	@Override
	public SessionIDResponse login(Credentials creds, Observer<SessionIDResponse> observer) {
		// Only email, password and rtaxi are sent; everything else in creds is overwritten from
		// the reply below.
		LoginRequest info = new LoginRequest();
		info.email = creds.email;
		info.password = creds.password;
		info.rtaxi = creds.rtaxi;

		UserProtocol.SessionIDResponse response = handleResponse(wrm.login(info), UserProtocol.SessionIDResponse.class);
		currentSession = response.toSession();

		// Mutates the caller's Credentials object and then stores that same object as
		// currentCredentials, so the caller sees the server values too, including the email as
		// returned by the server.
		creds.id = response.id;
		creds.rtaxiId = response.rtaxiId;
		creds.is_cc = response.is_cc;
		creds.firstName =  response.firstName;
		creds.lastName =  response.lastName;
		creds.phone = response.phone;
		creds.email = response.email;
		creds.lang = response.lang;
		creds.timeZone = response.time_zone;
		creds.adminCode = response.admin_code;
		creds.useAdminCode = response.useAdminCode;
		creds.countryCode = response.country_code;
		creds.country =response.country;
		creds.currency = response.currency;

		UserSettings userSettings = new UserSettings(response.firstName, response.lastName, response.phone);
		
		// The reply carries these flags as boxed Booleans; a missing value counts as false.
		creds.hasDestinationRequired = (response.is_required_zone == null)? false : response.is_required_zone.booleanValue();
		creds.hasMobilePayments = (response.has_mobile_payment == null)? false :  response.has_mobile_payment.booleanValue() ;

		currentCredentials = creds;
		settings = userSettings;
		
		// The company phone goes to the shared application preferences under app_phone rather than
		// to this class's own file, so clearSession does not remove it.
		if(response.companyPhone != null) {
			SharedPreferences pref= TRApplication.getContext().getSharedPreferences(CommonSettings.NAME,Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = pref.edit();
	        editor.putString("app_phone",response.companyPhone);
	        editor.commit();
		}
		
		// Only the latitude is checked before both coordinates are used. setRTaxiLocation already
		// saves once, and the saveSession below writes everything again.
		if(response.lat != null) {
			setRTaxiLocation(new RTaxiLocation(response.lat, response.lng));
		}
		
		saveSession();
		return response;
	}


	/**
	 * Always performs a fresh login with the stored credentials, even when requireSession has just
	 * produced a token. The authenticated calls use this after a status 1 reply and then retry
	 * with the new token.
	 */
	public void renewSession() {
		requireSession();
		LoginRequest loginInfo = new LoginRequest();
		loginInfo.email = currentCredentials.email;
		loginInfo.password = currentCredentials.password;
		loginInfo.rtaxi = currentCredentials.rtaxi;

		// Only the session token is replaced here; the credentials and settings are left as they
		// were.
		currentSession = handleResponse(wrm.login(loginInfo), UserProtocol.SessionIDResponse.class).toSession();
		saveSession();
	}

	/**
	 * Returns a usable session or throws NotLoggedInException. The local variable shadows the
	 * field on purpose; when it logs in, login() has already set the field as well.
	 */
	Session requireSession() {
		// Reloads the persisted state first, so a session cleared or replaced elsewhere is seen
		// before the token is used.
		restoreSession();

		Session currentSession;
		// If we have a logged-in Session, great, use it.
		if (this.currentSession!= null) currentSession = this.currentSession;
		// Otherwise, try to log in.  In any case, returns another Session to silently log-in, requires Credentials
		else if(this.currentCredentials!= null){
			// A silent login with the stored credentials also refreshes the saved profile data
			// through login().
			currentSession = this.login(this.currentCredentials, null).toSession();
		} else{
			throw new NotLoggedInException();
		}
		return currentSession;
	}

	/*------------------------------------------------[ Utilities ]-----------------------------------------------------------------*/
	/** Decodes the JSON body of an HttpResponse as a plain Response, checking its status */
	UserProtocol.Response handleResponse(HttpResponse response) throws ResponseStatusException {
		// Used by calls whose reply content is not needed; it still throws ResponseStatusException
		// on any status other than 100.
		return handleResponse(response, UserProtocol.Response.class);
	}


	/** Reads the whole response body as UTF-8 text */	
	public String readResponse(HttpResponse response) {
		try {
			// Any failure while reading the entity, including a missing entity, is wrapped in
			// ServiceException.
			return Quick.readInputSream(response.getEntity().getContent(),"UTF-8");
		}
		catch (Exception e) {throw new ServiceException(e);}
	}

	<T extends UserProtocol.Response> T handleResponse(HttpResponse response, Class<T> encodedType) throws ResponseStatusException {
		// Reads the body once, checks the status field and returns the decoded object. Read
		// failures are reported to BugSense and then rethrown unchanged.
		String rBody = null;
		try {
			rBody = readResponse(response);
		} catch (ServiceException e) {
			BugSenseHandler.sendException(e);
			e.printStackTrace();
			throw e;
		}
		// A BodyResponse keeps the raw body; only the status is decoded from it
		if (encodedType == UserProtocol.BodyResponse.class) {
			// Decoding as SessionResponse reads only the status; the caller parses the raw body
			// itself, as parseSettings and getTrip do.
			SessionResponse decoded = Format.fromJSON(rBody, UserProtocol.SessionResponse.class);
			int status = decoded.status.intValue();
			if(status != 100) throw new ResponseStatusException(decoded.status);

			UserProtocol.BodyResponse bodyResponse = new UserProtocol.BodyResponse();
			bodyResponse.body = rBody;
			bodyResponse.status = decoded.status;
			return (T) bodyResponse;
		}

		// For any other type the whole body is decoded into that class. For example, a reply whose
		// status is 1 throws ResponseStatusException carrying 1, which the retry blocks below
		// check for.
		T decoded = Format.fromJSON(rBody, encodedType);
		int status = decoded.status.intValue();
		if(status != 100) throw new ResponseStatusException(decoded.status);
		return decoded;
	}

	/**
	 * Unlike handleResponse, success here is judged by the HTTP status code: any code other than
	 * 200 is thrown as that code. The body is read before the check, so a read failure surfaces as
	 * ServiceException even on an error response.
	 */
	private  PaymentResponse handleAdyenPayment(HttpResponse response) {
		String paymentResponse = parsePaymentResponse(response);
		PaymentResponse res = new PaymentResponse();
		res.status = response.getStatusLine().getStatusCode();
		if(res.status != HttpStatus.SC_OK) throw new ResponseStatusException(res.status);

		// The keys are dotted names taken from the form-encoded body; a key that is absent simply
		// leaves its field null.
		Map<String, String> paymentResult = getPAymentBodyMap(paymentResponse);
		res.authCode = paymentResult.get("paymentResult.authCode");
		res.pspReference = paymentResult.get("paymentResult.pspReference");
		res.resultCode = paymentResult.get("paymentResult.resultCode");
		res.refusalReason =  paymentResult.get("paymentResult.refusalReason");
		return res;
	}

	/**
	 * Same HTTP check as handleAdyenPayment. Only the first stored card, index 0, is read from the
	 * details.
	 */
	private RecurringPaymentsResponse handleRecurringDetails(HttpResponse response) {
		String paymentResponse = parsePaymentResponse(response);
		RecurringPaymentsResponse res = new RecurringPaymentsResponse();
		res.status = response.getStatusLine().getStatusCode();
		if(res.status != HttpStatus.SC_OK) throw new ResponseStatusException(res.status);
		if(paymentResponse.length() == 0) return res; // no body, so no card has been registered yet
		Map<String, String> recurringResult = getPAymentBodyMap(paymentResponse);
		res.cardNumber = recurringResult.get("recurringDetailsResult.details.0.card.number");
		res.recurringReference = recurringResult.get("recurringDetailsResult.details.0.recurringDetailReference");
		res.expiryMonth = recurringResult.get("recurringDetailsResult.details.0.card.expiryMonth");
		res.expiryYear = recurringResult.get("recurringDetailsResult.details.0.card.expiryYear");
		res.holderName = recurringResult.get("recurringDetailsResult.details.0.card.holderName");
		return res;
	}

	/**
	 * Expects a JSON array whose first object holds a string field named body, and parses that
	 * string as form-encoded pairs. Both parse failures are reported to BugSense and rethrown as
	 * ServiceException.
	 */
	private Map<String, String> getPAymentBodyMap(String paymentResponse){
		String body;
		try {
			JSONArray jsonArray = new JSONArray(paymentResponse);
			body = jsonArray.getJSONObject(0).getString("body");
		} catch (JSONException e) {
			BugSenseHandler.sendException(e);
			e.printStackTrace();
			throw new ServiceException(e);
		}
		Map<String, String> recurringResult;
		try {
			recurringResult = parseQueryString(body);
		} catch (UnsupportedEncodingException e) {
			BugSenseHandler.sendException(e);
			e.printStackTrace();
			throw new ServiceException(e);				
		}
		return recurringResult;
	}

	/**
	 * Reads the entity as text, using UTF-8 when the response declares no charset. Each exception
	 * is reported to BugSense before being wrapped.
	 */
	private String parsePaymentResponse(HttpResponse response) {
		String paymentResponse;
		try {
			paymentResponse = EntityUtils.toString(response.getEntity(),"UTF-8");
		} catch (ParseException e) {
			BugSenseHandler.sendException(e);
			e.printStackTrace();
			throw new ServiceException(e);
		} catch (IOException e) {
			BugSenseHandler.sendException(e);
			e.printStackTrace();
			throw new ServiceException(e);
		}
		return paymentResponse;
	}

	/**
	 * Splits on & and then on the first = of each pair, URL-decoding both sides. For example,
	 * "a=1&b=x%20y&c=p=q" gives a→1, b→"x y" and c→"p=q". A repeated key keeps its last value.
	 */
	private Map<String, String> parseQueryString(String queryString) throws UnsupportedEncodingException {
		Map<String, String> parameters = new HashMap<String, String>();
		String[] pairs = queryString.split("&");
		for (String pair : pairs) {
			String[] keyval = pair.split("=", 2);
			// a key without "=" or with an empty value maps to ""
			String value = keyval.length > 1 ? keyval[1] : "";
			// URLDecoder also turns + into a space, and it throws IllegalArgumentException on a
			// malformed % escape.
			parameters.put(URLDecoder.decode(keyval[0], "UTF-8"), 
					URLDecoder.decode(value, "UTF-8"));
        }
		return parameters;
	}

	@Override
	public UserProtocol.IdResponse createTrip(TripCustomerRequest trip, String paymentReference, Observer<IdResponse> o) {
    	// This block is the pattern most calls below follow: make sure a token exists, send the
    	// request, and on status 1 call renewSession and send it once more. A failure on the
    	// second attempt propagates to the caller; any other status is rethrown with the same
    	// code.
    	requireSession();
		IdResponse response;
		// Attaches the push registration key to the trip before the first attempt, so the retry
		// sends the same device info.
		trip.device = new DeviceRequestInfo(registrationKey);
		try {
			response = handleResponse(wrm.createTrip(currentSession.token, trip,paymentReference), IdResponse.class);
		} catch(ResponseStatusException ex) {
			// status 1: the session expired, log in again and retry once
			if(ex.status == 1) {
				renewSession();
				response = handleResponse(wrm.createTrip(currentSession.token, trip, paymentReference), IdResponse.class);
			}
			else {
				throw new ResponseStatusException(ex.status);
			}
		}
		return response;
	}
	
	@Override
	public UserProtocol.IdResponse createTrip(TripCustomerRequest trip, Observer<IdResponse> o) {
		// Creates the trip with no payment reference.
		return createTrip(trip, null, o);
	}

	@Override
	public void logout(Observer<Void> observer) {
		// Uses the in-memory token without requireSession. Only the field is cleared afterwards;
		// nothing is written to the preferences here.
		handleResponse(wrm.logout(currentSession.token));
		currentSession = null;
	}

	@Override
	public UserProtocol.MilesResponse getMiles(final Observer<MilesResponse> o) {
		// Same one-retry pattern as createTrip, returning the decoded miles reply.
		requireSession();
		MilesResponse resp;
		try {
			resp = handleResponse(wrm.getMiles(currentSession.token), MilesResponse.class);
		} catch(ResponseStatusException ex) {
			if(ex.status == 1) {
				renewSession();
				resp = handleResponse(wrm.getMiles(currentSession.token), MilesResponse.class);
			}
			else {
				throw new ResponseStatusException(ex.status);
			}
		}
		return resp;
	}

	@Override
	public Session forgotPassword(String email, String rtaxi, Observer<Session> o) {
        // Does not require a login. The returned session replaces currentSession but is not saved
        // to the preferences.
        return currentSession = handleResponse(wrm.forgotPassword(email, rtaxi), UserProtocol.SessionResponse.class).toSession();
	}

	@Override
	public UserSignupInfo getSettings(Observer<UserSignupInfo> o) {
		// The reply is kept raw (BodyResponse) and parseSettings reads the profile fields from it,
		// on both the first attempt and the retry.
		requireSession();
		UserSignupInfo info;
		try {
			info = parseSettings(handleResponse(wrm.getSettings(currentSession.token), UserProtocol.BodyResponse.class));
		} catch(ResponseStatusException ex) {
			if(ex.status == 1) {
				renewSession();
				info = parseSettings(handleResponse(wrm.getSettings(currentSession.token), UserProtocol.BodyResponse.class));
			}
			else {
				throw new ResponseStatusException(ex.status);
			}
		}
		return info;
	}

	/**
	 * Requires firstName, lastName and phone in the reply body; a missing key throws
	 * JSONException, which is wrapped in ServiceException. On success the local settings are
	 * replaced and saved as a side effect.
	 */
	private UserSignupInfo parseSettings(BodyResponse bodyResponse) {
		try {
			JSONObject settings = new JSONObject(bodyResponse.body);
			UserSignupInfo signupInfo = new UserSignupInfo();
			signupInfo.firstName = settings.getString("firstName");
			signupInfo.lastName = settings.getString("lastName");
			signupInfo.phone = settings.getString("phone");
			this.settings = new UserSettings(signupInfo.firstName, signupInfo.lastName, signupInfo.phone);
			saveSession();
			return signupInfo;
		} catch (Exception e) {throw new ServiceException(e);}
		
	}
	
	@Override
	public void editSettings(String firstName, String lastName, String phone, Observer<Void> o) {
		requireSession();
		try{
			handleResponse(wrm.editSettings(firstName, lastName, phone,currentSession.token));
		} catch(ResponseStatusException ex) {
			if(ex.status == 1) {
				renewSession();
				handleResponse(wrm.editSettings(firstName, lastName, phone, currentSession.token));
			}
			else {
				throw new ResponseStatusException(ex.status);
			}
		}
		// Local settings change only after the server has accepted the edit, so a failed call
		// leaves the saved profile untouched.
		settings = new UserSettings(firstName, lastName, phone);
		saveSession();
	}

	@Override
	public void renewSession(Observer<Session> observer) {
		renewSession();
	}

	@Override
	public UserProtocol.AddressGoogleResponse geocodeGoogle(String lat, String lng, Observer<UserProtocol.AddressGoogleResponse> o) {
		// Returns null when the HTTP status is not 200. Any exception, including one from building
		// the result, is wrapped in ServiceException. No session is needed.
		UserProtocol.AddressGoogleResponse listPoints = null;
		try{
			HttpResponse response = wrm.geocodeGoogle(lat, lng);
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				listPoints = new UserProtocol.AddressGoogleResponse(readResponse(response));
            }
		}catch (Exception ex){
			throw new ServiceException(ex);
		}
		return listPoints; 
	}

	@Override
	public UserProtocol.AddressMarkPointGoogleResponse getDirections(LatLng origin, LatLng destin, Observer<UserProtocol.AddressMarkPointGoogleResponse> o) {
		UserProtocol.AddressMarkPointGoogleResponse listPoints = null;
			try{
				HttpResponse response = wrm.getDirections(origin,destin);
			// Same contract as geocodeGoogle: null on a non-200 status, and the parsed route
			// object otherwise.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)  {

				JSONObject jsonObject = new JSONObject(readResponse(response));
				listPoints = new UserProtocol.AddressMarkPointGoogleResponse(jsonObject);
			}
		}catch (Exception ex){
				throw new ServiceException(ex);
			}
		return listPoints; 
	}

	@Override
	public UserProtocol.IdResponse programmedTrip(TripCustomerRequest trip, String paymentReference, Observer<IdResponse> o) {
		   requireSession();
		    IdResponse response;
		    // Same device attachment and one-retry pattern as createTrip, for a scheduled trip.
		    trip.device = new DeviceRequestInfo(registrationKey);
			try {
				response = handleResponse(wrm.programmedTrip(currentSession.token, trip,paymentReference), IdResponse.class);
			} catch(ResponseStatusException ex) {
				if(ex.status == 1) {
					renewSession();
					response = handleResponse(wrm.programmedTrip(currentSession.token, trip, paymentReference), IdResponse.class);
				}
				else {
					throw new ResponseStatusException(ex.status);
				}
			}
		  return response;
	}

	@Override
	public UserProtocol.IdResponse cancelProgrammedTrip(long trip, Observer<IdResponse> o) {
		requireSession();
		IdResponse response;
		try {
				// Cancels by trip id, with the same single retry after renewSession on status 1.
				response = handleResponse(wrm.cancelProgrammedTrip(currentSession.token, trip), IdResponse.class);
			} catch(ResponseStatusException ex) {
				if(ex.status == 1) {
					renewSession();
					response = handleResponse(wrm.cancelProgrammedTrip(currentSession.token, trip), IdResponse.class);
				}
				else {
					throw new ResponseStatusException(ex.status);
				}
		}
		return response;
	}

	@Override
	public void calificateUser(Long opId, Integer rating, Observer<Void> o) {
		requireSession();
		try{
			// The reply content is ignored; only its status matters, through handleResponse.
			handleResponse(wrm.calificateTrip(currentSession.token,opId,rating));
		} catch(ResponseStatusException ex) {
			if(ex.status == 1) {
				renewSession();
				handleResponse(wrm.calificateTrip(currentSession.token,opId,rating));
			}
			else {
				throw new ResponseStatusException(ex.status);
			}
		}
	}


	@Override
	public void confirmAmount(int opId, Integer confirmAmount, Observer<Void> o) {
		Log.i("test", "test");
		requireSession();
		try{
			// Same status-only handling and single retry as calificateUser.
			handleResponse(wrm.confirmAmount(currentSession.token,opId,confirmAmount));
		}
		catch(ResponseStatusException ex) {
			if(ex.status == 1) {
				renewSession();
				handleResponse(wrm.confirmAmount(currentSession.token,opId,confirmAmount));
			}
			else {
				throw new ResponseStatusException(ex.status);
			}
		}
	}

	@Override
	public Double calculateCost(String from, String to, Observer<Double> o) {
		Double amount = null;
		HttpResponse response;
		try{
			// Uses the in-memory token without requireSession or the status 1 retry. A request
			// failure makes the method return null instead of throwing.
			response = wrm.calculateCost(currentSession.token,from,to);
		}
		catch(ServiceException e) {return amount;}
		catch (UnsupportedEncodingException e) {return amount;}

		// For example, a 200 reply with body {"amount": 12.5} yields 12.5. A non-200 status or a
		// body without a numeric amount leaves the result null, and the JSON error is only
		// reported.
		if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)  {
			JSONObject json;
			try {
				json = new JSONObject(readResponse(response));
				amount = json.getDouble("amount");
			} catch (JSONException e) {
				BugSenseHandler.sendException(e);
				e.printStackTrace();
			}
		}
		return amount;
	}
	
	@Override
	public Bitmap getDriverPhoto(String email, Observer<Bitmap> o){
	 	// Needs no session. A non-200 reply and a read failure both become ResponseStatusException
	 	// with status 5.
	 	HttpResponse response = wrm.getDriverPhoto(email);
	 	StatusLine statusLine = response.getStatusLine();
	 	if(statusLine.getStatusCode() != HttpStatus.SC_OK) throw new ResponseStatusException(5);
	 	HttpEntity entity = response.getEntity();
	 	byte[] bytes;
		try {
			bytes = EntityUtils.toByteArray(entity);
		} catch (IOException e) {
			throw new ResponseStatusException(5);
		}
		// BitmapFactory returns null when the bytes are not a decodable image, so callers may
		// receive null.
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	@Override
	public Bitmap getPhoto(Observer<Bitmap> o) {
		requireSession();
		// Same byte handling as getDriverPhoto but for the logged-in user's own photo; there is no
		// status 1 retry here.
		HttpResponse response = wrm.getPhoto(currentSession.token);
	 	StatusLine statusLine = response.getStatusLine();
	 	if(statusLine.getStatusCode() != HttpStatus.SC_OK) throw new ResponseStatusException(5);
	 	HttpEntity entity = response.getEntity();
	 	byte[] bytes;
		try {
			bytes = EntityUtils.toByteArray(entity);
		} catch (IOException e) {
			throw new ResponseStatusException(5);
		}
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	@Override
	public void uploadPhoto(Bitmap bitmapOrg, Observer<Void> o) {
		requireSession();
		try{
			// Sends the bitmap with the current token and retries once after renewSession on
			// status 1.
			handleResponse(wrm.uploadPhoto(currentSession.token, bitmapOrg));
		} catch(ResponseStatusException ex) {
			if(ex.status == 1) {
				renewSession();
				handleResponse(wrm.uploadPhoto(currentSession.token, bitmapOrg));
			}
			else {
				throw new ResponseStatusException(ex.status);
			}
		}
	}

	@Override
	public UserProtocol.BalanceResponse getBalance(Observer<BalanceResponse> o) {
		requireSession();
		BalanceResponse resp;
		try {
			// Same one-retry pattern, returning the decoded balance reply.
			resp = handleResponse(wrm.getBalance(currentSession.token), BalanceResponse.class);
		} catch(ResponseStatusException ex) {
			if(ex.status == 1) {
				renewSession();
				resp = handleResponse(wrm.getBalance(currentSession.token), BalanceResponse.class);
			}
			else {
				throw new ResponseStatusException(ex.status);
			}
		}
		return resp;
	}

	@Override
	public UserProtocol.DriverStatusInfoResponse getInfoForTransaction(Long opId, Observer<DriverStatusInfoResponse> o) {
		requireSession();
		DriverStatusInfoResponse resp;
		try {
			// Same one-retry pattern, looked up by operation id.
			resp = handleResponse(wrm.getInfoForTransaction(currentSession.token, opId), DriverStatusInfoResponse.class);
		} catch(ResponseStatusException ex) {
			if(ex.status == 1) {
				renewSession();
				resp = handleResponse(wrm.getInfoForTransaction(currentSession.token, opId), DriverStatusInfoResponse.class);
			}
			else {
				throw new ResponseStatusException(ex.status);
			}
		}
		return resp;
	}

	@Override
	public Session checkMail(String email, String rtaxi, Observer<Session> o) {
			 // Same contract as forgotPassword: the returned session replaces currentSession
			 // without being saved.
			 return currentSession = handleResponse(wrm.isAvailable(email, rtaxi), UserProtocol.SessionResponse.class).toSession();
	}

	@Override
	public Boolean isToShowNotification() {
		return isToShowNotification;
	}

	@Override
	public void setShowNotification(Boolean hasNeedToShow) {
		// Passing null removes the stored key, and the next restore then turns it into false.
		isToShowNotification = hasNeedToShow;
		saveSession();
	}

	@Override
	public JSONObject getUserOperationInfo(String trip, Observer<JSONObject> o) {
		requireSession();
		JSONObject tripInfo;
		try {
			// The raw reply body is returned as a JSONObject through getTrip, with the same single
			// retry on status 1.
			tripInfo = getTrip(handleResponse(wrm.getUserOperationInfo(currentSession.token, trip), UserProtocol.BodyResponse.class));
		} catch(ResponseStatusException ex) {
			if(ex.status == 1) {
				renewSession();
				tripInfo = getTrip(handleResponse(wrm.getUserOperationInfo(currentSession.token, trip), UserProtocol.BodyResponse.class));
			}
			else {
				throw new ResponseStatusException(ex.status);
			}
		}
		return tripInfo;
	}

	private JSONObject getTrip(UserProtocol.BodyResponse response) {
		try {
			// Any parse failure of the body is wrapped in ServiceException.
			return new JSONObject(response.body);
		}catch (Exception e) {throw new ServiceException(e);}
	}

	@Override
	public PaymentResponse processPaymentEncrypted(String currency, int amount,String merchantAccount, String reference, String cardData, String shopperEmail, String shopperId, boolean isRecurring, Observer<PaymentResponse> o) {
		try{
			// The environment name comes from a string resource of the application.
			// ResponseStatusException here carries the HTTP status code from handleAdyenPayment,
			// not a server status field.
			return handleAdyenPayment(wrm.processPaymentEncrypted(currency, amount, merchantAccount, reference, cardData, shopperEmail, shopperId, TRApplication.getContext().getString(R.string.adyen_environ), isRecurring));
		} catch(ResponseStatusException ex) {
				throw new ResponseStatusException(ex.status);
		}
	}

	@Override
	public PaymentResponse processPaymentRecurring(String currency, double amount, String merchantAccount,String reference, String shopperEmail, String shopperId, String recurringReference, String cvc, Observer<PaymentResponse> o) {
		try{
			return handleAdyenPayment(wrm.processPaymentRecurring(currency, amount,merchantAccount, reference, shopperEmail, shopperId, recurringReference,cvc, TRApplication.getContext().getString(R.string.adyen_environ)));
		} catch(ResponseStatusException ex) {
				throw new ResponseStatusException(ex.status);
		}
	}

	@Override
	public RecurringPaymentsResponse retrieveRecurringDetails(String merchantAccount, String shopperEmail, String shopperId, Observer<RecurringPaymentsResponse> o) {
		try{
			// Same environment resource and HTTP-status handling; an empty reply body returns a
			// result with only the status set.
			return handleRecurringDetails(wrm.retrieveRecurringDetails(merchantAccount, shopperEmail, shopperId,TRApplication.getContext().getString(R.string.adyen_environ)));
		} catch(ResponseStatusException ex) {
				throw new ResponseStatusException(ex.status);
		}
	}
	
}
