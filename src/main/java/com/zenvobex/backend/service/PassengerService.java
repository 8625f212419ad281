/*
 * Declares the passenger app's backend operations in five groups: stored session state, account,
 * trips, map lookups and card payments. It extends UserService and redeclares session() and
 * userInfo() from it. Requests and most answers are UserProtocol messages or model types. Photos,
 * fare estimates and raw operation info come back as Bitmap, Double and JSONObject.
 */
package com.zenvobex.backend.service;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.oblania.common.users.Session;
import com.oblania.common.users.UserInfo;
import com.oblania.common.users.UserService;
import com.zenvobex.backend.model.passenger.Credentials;
import com.zenvobex.backend.model.passenger.RTaxiLocation;
import com.zenvobex.backend.model.passenger.UserSettings;
import com.zenvobex.backend.model.passenger.UserSignupInfo;
import com.zenvobex.backend.service.UserProtocol.AddressGoogleResponse;
import com.zenvobex.backend.service.UserProtocol.AddressMarkPointGoogleResponse;
import com.zenvobex.backend.service.UserProtocol.BalanceResponse;
import com.zenvobex.backend.service.UserProtocol.DriverStatusInfoResponse;
import com.zenvobex.backend.service.UserProtocol.IdResponse;
import com.zenvobex.backend.service.UserProtocol.MilesResponse;
import com.zenvobex.backend.service.UserProtocol.PaymentResponse;
import com.zenvobex.backend.service.UserProtocol.RecurringPaymentsResponse;
import com.zenvobex.backend.service.UserProtocol.SessionIDResponse;
import com.zenvobex.backend.service.UserProtocol.SignupRequest;
import com.zenvobex.backend.service.UserProtocol.TripCustomerRequest;

import me.android.tools.reflect.Async.Observer;

import org.json.JSONObject;

/**
 * The passenger's view of the backend. Methods taking an Observer are network calls: through an
 * Async proxy they run off the UI thread and report to the observer; the others read or write
 * the stored session.
 */
public interface PassengerService extends UserService {

	/*------------------------------------------------[ Session and state ]-------------------------------------------------*/
	RTaxiLocation rTaxiLocation();

	/**
	 * Redeclared from UserService with the same signature, so one implementation serves both
	 * interfaces.
	 */
	@Override
	Session session();

	Credentials credentials();

	@Override
	UserInfo userInfo();

	UserSettings settings();

	/**
	 * settings() and setSettings() read and replace the stored UserSettings, while editSettings
	 * below is the network call that takes the same three values.
	 */
	void setSettings(UserSettings set);

	void setRegistration(String key);

	void setCredentials(Credentials set);

	/**
	 * restoreSession, saveSession and clearSession act on the stored session and take no Observer,
	 * unlike the network calls below.
	 */
	void restoreSession();

	void saveSession();

	void clearSession();

	Boolean isToShowNotification();

	void setShowNotification(Boolean hasNeedToShow);

	/*------------------------------------------------[ Account ]-------------------------------------------------------------*/
	Session signup(SignupRequest info, Observer<Session> observer);

	/**
	 * The login answer, SessionIDResponse, carries the profile, region, currency and payment flags
	 * along with the token, whereas signup is typed to return a plain Session.
	 */
	SessionIDResponse login(Credentials creds, Observer<SessionIDResponse> observer);

	void logout(Observer<Void> observer);

	/**
	 * forgotPassword and checkMail take the email plus the rtaxi value, the same field that
	 * LoginRequest and SignupRequest send.
	 */
	Session forgotPassword(String email, String rtaxi, Observer<Session> o);

	Session checkMail(String email, String rtaxi, Observer<Session> o);

	void renewSession(Observer<Session> observer);

	UserSignupInfo getSettings(Observer<UserSignupInfo> o);

	void editSettings(String firstName, String lastName, String phone, Observer<Void> o);

	Bitmap getPhoto(Observer<Bitmap> o);

	void uploadPhoto(Bitmap bitmapOrg, Observer<Void> o);

	/*------------------------------------------------[ Trips ]---------------------------------------------------------------*/
	IdResponse createTrip(TripCustomerRequest trip, String paymentReference, Observer<IdResponse> o);

	/**
	 * Both createTrip overloads answer with an IdResponse whose opId is the new trip's id, as a
	 * String.
	 */
	IdResponse createTrip(TripCustomerRequest trip, Observer<IdResponse> o);

	/**
	 * Books for TripCustomerRequest.executionTime. Its IdResponse has the type that
	 * ProgrammedTripDataSource.createTrip takes to store the booking on the device.
	 */
	IdResponse programmedTrip(TripCustomerRequest trip, String paymentReference, Observer<IdResponse> o);

	/**
	 * Takes the trip id as a long, while the booking calls answer with opId as a String, so that
	 * id must be parsed before a booking can be cancelled.
	 */
	IdResponse cancelProgrammedTrip(long trip, Observer<IdResponse> o);

	/**
	 * Operation ids are typed differently across these calls: Long here and in
	 * getInfoForTransaction, int in confirmAmount, and String in getUserOperationInfo.
	 */
	void calificateUser(Long opId, Integer rating, Observer<Void> o);

	void confirmAmount(int opId, Integer confirmAmount, Observer<Void> o);

	Double calculateCost(String from, String to, Observer<Double> o);

	DriverStatusInfoResponse getInfoForTransaction(Long opId, Observer<DriverStatusInfoResponse> o);

	JSONObject getUserOperationInfo(String trip, Observer<JSONObject> o);

	Bitmap getDriverPhoto(String email, Observer<Bitmap> o);

	MilesResponse getMiles(Observer<MilesResponse> o);

	BalanceResponse getBalance(Observer<BalanceResponse> o);

	/*------------------------------------------------[ Maps ]----------------------------------------------------------------*/
	AddressGoogleResponse geocodeGoogle(String lat, String lng, Observer<AddressGoogleResponse> o);

	/**
	 * Answers with the first route's distance, duration text and decoded path between the two map
	 * coordinates.
	 */
	AddressMarkPointGoogleResponse getDirections(LatLng origin, LatLng destin, Observer<AddressMarkPointGoogleResponse> o);

	/*------------------------------------------------[ Payments ]------------------------------------------------------------*/
	PaymentResponse processPaymentEncrypted(String currency, int amount, String merchantAccount, String reference,
			String cardData, String shopperEmail, String shopperId, boolean isRecurring, Observer<PaymentResponse> o);

	/**
	 * amount is a double here but an int in processPaymentEncrypted. The stored card is named by
	 * recurringReference, the field that retrieveRecurringDetails returns in
	 * RecurringPaymentsResponse, and it is charged together with the cvc.
	 */
	PaymentResponse processPaymentRecurring(String currency, double amount, String merchantAccount, String reference,
			String shopperEmail, String shopperId, String recurringReference, String cvc, Observer<PaymentResponse> o);

	/**
	 * PaymentResponse and RecurringPaymentsResponse put the HTTP code in status, not the API's
	 * success code of 100, so callers check these two differently.
	 */
	RecurringPaymentsResponse retrieveRecurringDetails(String merchantAccount, String shopperEmail, String shopperId,
			Observer<RecurringPaymentsResponse> o);
}
