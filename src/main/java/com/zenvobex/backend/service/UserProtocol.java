package com.zenvobex.backend.service;

import android.location.Address;

import com.elvavo.Format;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.oblania.common.users.Session;
import com.zenvobex.backend.model.passenger.AddressRequestInfo;
import com.zenvobex.backend.model.passenger.DeviceRequestInfo;
import com.zenvobex.backend.model.passenger.OptionsRequestInfo;
import com.zenvobex.backend.model.passenger.UserSignupInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The messages exchanged with the servers. Responses are decoded with Format.fromJSON, so every
 * field name is the server's JSON key. Types that travel in Intents are Serializable.
 */
public class UserProtocol {

	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	/*------------------------------------------------[ Base types ]---------------------------------------------------------*/

	/** A request sent as the JSON of its fields (form field "json"). */
	public static class Request {
		public String toJSON() {
			return GSON.toJson(this);
		}
	}

	/** Every API answer carries a status; 100 means success. */
	public static class Response {
		public Integer status;
	}

	/*------------------------------------------------[ Account ]------------------------------------------------------------*/

	public static class LoginRequest extends Request {
		public String email;
		public String password;
		public String rtaxi;
	}

	public static class SignupRequest extends Request {
		static final String EMAIL_PATTERN = "^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+$";
		static final int MIN_PASSWORD_LENGTH = 5;

		public String email;
		public String phone;
		public String password;
		public String name;
		public String lastName;
		public String rtaxi;

		/**
		 * Trims the typed fields (not the password), then checks them in form order: email,
		 * password, first name, last name. The first failure is thrown with its
		 * UserSignupInfo.ERR_* code.
		 */
		public void processAndValidate() throws Format.ValidationException {
			email = trim(email);
			phone = trim(phone);
			name = trim(name);
			lastName = trim(lastName);
			if (email == null || !email.matches(EMAIL_PATTERN))
				throw new Format.ValidationException(UserSignupInfo.ERR_EMAIL_FORMAT, "invalid email: " + email);
			if (password == null || password.length() < MIN_PASSWORD_LENGTH)
				throw new Format.ValidationException(UserSignupInfo.ERR_PASSWORD, "password shorter than " + MIN_PASSWORD_LENGTH);
			if (name == null || name.length() == 0)
				throw new Format.ValidationException(UserSignupInfo.ERR_FIRST_NAME_EMPTY, "empty first name");
			if (lastName == null || lastName.length() == 0)
				throw new Format.ValidationException(UserSignupInfo.ERR_LAST_NAME_EMPTY, "empty last name");
		}

		private static String trim(String s) {
			return s == null ? null : s.trim();
		}
	}

	/** A favourite place to be stored on the server. */
	public static class FavoriteCustomerRequest extends Request {
	}

	public static class SessionResponse extends Response {
		public String token;

		public Session toSession() {
			return new Session(token);
		}
	}

	/** The answer to signup. */
	public static class SessionWithPassResponse extends SessionResponse {
		public String id;
		public String rtaxiId;
		public String lang;
		public String time_zone;
		public String admin_code;
		public String country_code;
		public String country;
		public String currency;
		public boolean is_required_zone;
		public boolean has_mobile_payment;
		public boolean useAdminCode;
	}

	/** The answer to login. */
	public static class SessionIDResponse extends SessionResponse {
		public String id;
		public String rtaxiId;
		public String firstName;
		public String lastName;
		public String phone;
		public String email;
		public String lang;
		public String time_zone;
		public String admin_code;
		public String country_code;
		public String country;
		public String currency;
		public String companyPhone;
		public boolean is_cc;
		public boolean useAdminCode;
		public Boolean is_required_zone;
		public Boolean has_mobile_payment;
		public Double lat;
		public Double lng;
	}

	/** Keeps the raw body of an answer whose content is read with org.json. */
	public static class BodyResponse extends Response {
		public String body;
	}

	public static class MilesResponse extends Response {
		public String miles;
	}

	public static class BalanceResponse extends Response {
		public String balance;
	}

	public static class CityResponse implements Serializable {
		private static final long serialVersionUID = 1L;

		public String id;
		public String name;
		public String value;

		public CityResponse() {
		}

		public CityResponse(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}

	/*------------------------------------------------[ Trips ]--------------------------------------------------------------*/

	/**
	 * A trip booking. It is not sent as JSON: each part goes as its own parameter, using the
	 * string forms of the address, options and device infos.
	 */
	public static class TripCustomerRequest extends Request {
		public String comments;
		public String executionTime;
		public OptionsRequestInfo options;
		public AddressRequestInfo addressFrom;
		public AddressRequestInfo addressTo;
		public Double amount;
		public DeviceRequestInfo device;

		/** The estimated fare as text, e.g. "12.5"; "" when there is no estimate. */
		public String getAmountParsed() {
			return amount == null ? "" : String.valueOf(amount.doubleValue());
		}
	}

	/** The answer to a booking: the id of the new trip. */
	public static class IdResponse extends Response {
		public String opId;
	}

	public static class DriverStatusInfoResponse extends Response {
		public String firstName;
		public String lastName;
		public String driverNumber;
		public String plate;
		public String timeEstimated;
		public Double taxiLat;
		public Double taxiLng;
		public String email;
		public String state;
	}

	/** The driver and car of a trip, as kept on the device. */
	public static class TaxiResponse implements Serializable {
		private static final long serialVersionUID = 1L;

		public String empresa;
		public String patente;
		public String nombre;
		public String numeroMovil;
		public String modelo;
		public String marca;
		public String companyPhone;
		public String email;
	}

	/** A trip as kept on the device. */
	public static class TripResponse implements Serializable {
		private static final long serialVersionUID = 1L;

		public String opid;
		public String comments;
		public String creationDate;
		public String depto;
		public String piso;
		public String favoriteName;
		public String placeFrom;
		public String placeFromLat;
		public String placeFromLng;
		public String placeTo;
		public String status;
		public String timeTravel;
		public String rating;
		public TaxiResponse taxista;
	}

	public static class AddressApiResponse implements Serializable {
		private static final long serialVersionUID = 1L;

		public String street;
		public String streetNumber;
		public String appartment;
		public String floor;
		public String admin1Code;
		public String locality;
		public Double lat;
		public Double lng;
	}

	public static class OptionsApiResponse implements Serializable {
		private static final long serialVersionUID = 1L;

		public boolean messaging;
		public boolean pet;
		public boolean airConditioning;
		public boolean smoker;
		public boolean specialAssistant;
		public boolean luggage;
		public boolean airport;
		public boolean invoice;
		public boolean vip;
	}

	public static class DriverApiResponse implements Serializable {
		private static final long serialVersionUID = 1L;

		public String companyName;
		public String companyPhone;
		public String carLicense;
		public String vehicleModel;
		public String brandName;
		public String driverName;
		public String movilNumber;
	}

	/** A trip as the API lists it. */
	public static class TripApiResponse implements Serializable {
		private static final long serialVersionUID = 1L;

		public String id;
		public String comments;
		public String creationDate;
		public String status;
		public AddressApiResponse addressFrom;
		public AddressApiResponse addressTo;
		public OptionsApiResponse options;
		public DriverApiResponse driver;
	}

	public static class TripsResponse extends Response {
		public List<TripApiResponse> operations = new ArrayList<TripApiResponse>();
	}

	/*------------------------------------------------[ Google maps ]--------------------------------------------------------*/

	/** The results of Google's reverse geocoding, as Android addresses. */
	public static class AddressGoogleResponse {
		public List<Address> retList = new ArrayList<Address>();

		/**
		 * Reads {"results":[{"formatted_address", "address_components":[{"long_name",
		 * "short_name", "types"}], "geometry":{"location":{"lat","lng"}}}]}. No results give an
		 * empty list.
		 */
		public AddressGoogleResponse(String googleJson) throws JSONException {
			JSONArray results = new JSONObject(googleJson).optJSONArray("results");
			if (results == null) return;
			for (int i = 0; i < results.length(); i++)
				retList.add(toAddress(results.getJSONObject(i)));
		}

		static Address toAddress(JSONObject result) throws JSONException {
			Address address = new Address(Locale.getDefault());
			JSONArray components = result.optJSONArray("address_components");
			if (components != null) {
				for (int i = 0; i < components.length(); i++) {
					JSONObject component = components.getJSONObject(i);
					String longName = component.optString("long_name", null);
					String shortName = component.optString("short_name", longName);
					JSONArray types = component.optJSONArray("types");
					for (int t = 0; types != null && t < types.length(); t++) {
						String type = types.getString(t);
						if (type.equals("route")) {
							address.setThoroughfare(longName);
						} else if (type.equals("street_number")) {
							address.setFeatureName(longName);
							address.setSubThoroughfare(longName);
						} else if (type.equals("locality")) {
							address.setLocality(longName);
						} else if (type.equals("administrative_area_level_1")) {
							address.setAdminArea(longName);
						} else if (type.equals("administrative_area_level_2")) {
							address.setSubAdminArea(longName);
						} else if (type.equals("country")) {
							address.setCountryName(longName);
							address.setCountryCode(shortName);
						} else if (type.equals("postal_code")) {
							address.setPostalCode(longName);
						}
					}
				}
			}
			JSONObject geometry = result.optJSONObject("geometry");
			JSONObject location = geometry == null ? null : geometry.optJSONObject("location");
			if (location != null) {
				address.setLatitude(location.getDouble("lat"));
				address.setLongitude(location.getDouble("lng"));
			}
			if (result.has("formatted_address"))
				address.setAddressLine(0, result.getString("formatted_address"));
			return address;
		}
	}

	/** The first route of Google's directions: its length, time and path. */
	public static class AddressMarkPointGoogleResponse {
		public String distanceText = "";
		public int distance;
		public String duration = "";
		public List<LatLng> polyz = new ArrayList<LatLng>();

		/**
		 * Reads routes[0].legs[0].distance {text, value}, routes[0].legs[0].duration.text and
		 * routes[0].overview_polyline.points. No route leaves the empty values.
		 */
		public AddressMarkPointGoogleResponse(JSONObject directions) throws JSONException {
			JSONArray routes = directions.optJSONArray("routes");
			if (routes == null || routes.length() == 0) return;
			JSONObject route = routes.getJSONObject(0);
			JSONArray legs = route.optJSONArray("legs");
			if (legs != null && legs.length() > 0) {
				JSONObject leg = legs.getJSONObject(0);
				JSONObject dist = leg.optJSONObject("distance");
				if (dist != null) {
					distanceText = dist.optString("text", "");
					distance = dist.optInt("value", 0);
				}
				JSONObject time = leg.optJSONObject("duration");
				if (time != null)
					duration = time.optString("text", "");
			}
			JSONObject polyline = route.optJSONObject("overview_polyline");
			if (polyline != null)
				polyz = decodePolyline(polyline.optString("points", ""));
		}

		/** Google's encoded polyline format: zig-zag varints of 1e-5 degree deltas, 5 bits a char. */
		static List<LatLng> decodePolyline(String encoded) {
			List<LatLng> points = new ArrayList<LatLng>();
			int index = 0;
			int length = encoded.length();
			int lat = 0;
			int lng = 0;
			while (index < length) {
				int[] next = decodeValue(encoded, index);
				if (next == null) break;
				lat += next[0];
				index = next[1];
				next = decodeValue(encoded, index);
				if (next == null) break;
				lng += next[0];
				index = next[1];
				points.add(new LatLng(lat / 1E5, lng / 1E5));
			}
			return points;
		}

		/** Returns {value, next index}, or null when the text ends inside the value. */
		private static int[] decodeValue(String encoded, int index) {
			int result = 0;
			int shift = 0;
			int b;
			do {
				if (index >= encoded.length()) return null;
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			int value = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			return new int[] { value, index };
		}
	}

	/*------------------------------------------------[ Payments ]-----------------------------------------------------------*/

	/** The card gateway's answer; status is the HTTP code. */
	public static class PaymentResponse extends Response {
		public String authCode;
		public String pspReference;
		public String resultCode;
		public String refusalReason;
	}

	/** The card stored for recurring payments, if any; status is the HTTP code. */
	public static class RecurringPaymentsResponse extends Response {
		public String cardNumber;
		public String recurringReference;
		public String expiryMonth;
		public String expiryYear;
		public String holderName;
	}
}
