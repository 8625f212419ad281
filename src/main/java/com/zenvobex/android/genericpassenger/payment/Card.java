package com.zenvobex.android.genericpassenger.payment;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Card details typed on the payment form, with the time they were taken. serialize() gives the
 * card data sent to the payment gateway: a JSON object with the keys of Adyen's client-side card
 * data (number, holderName, expiryMonth, expiryYear, cvc, generationtime in ISO 8601 UTC) plus the
 * billing street.
 */
public class Card {

	private final Date generationTime;
	private final String number;
	private final String expiryMonth;
	private final String expiryYear;
	private final String holderName;
	private final String street;
	private final String cvc;

	private Card(Builder builder) {
		generationTime = builder.generationTime;
		number = builder.number;
		expiryMonth = builder.expiryMonth;
		expiryYear = builder.expiryYear;
		holderName = builder.holderName;
		street = builder.street;
		cvc = builder.cvc;
	}

	/**
	 * Unset values are left out, e.g. the CVC when none was typed.
	 */
	public String serialize() {
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		JSONObject json = new JSONObject();
		try {
			json.put("generationtime", iso.format(generationTime));
			json.putOpt("number", number);
			json.putOpt("holderName", holderName);
			json.putOpt("expiryMonth", expiryMonth);
			json.putOpt("expiryYear", expiryYear);
			json.putOpt("cvc", cvc);
			json.putOpt("street", street);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json.toString();
	}

	public static class Builder {

		private final Date generationTime;
		private String number;
		private String expiryMonth;
		private String expiryYear;
		private String holderName;
		private String street;
		private String cvc;

		public Builder(Date generationTime) {
			this.generationTime = generationTime;
		}

		public Builder number(String number) {
			this.number = number;
			return this;
		}

		public Builder expiryMonth(String expiryMonth) {
			this.expiryMonth = expiryMonth;
			return this;
		}

		public Builder expiryYear(String expiryYear) {
			this.expiryYear = expiryYear;
			return this;
		}

		public Builder holderName(String holderName) {
			this.holderName = holderName;
			return this;
		}

		public Builder street(String street) {
			this.street = street;
			return this;
		}

		public Builder cvc(String cvc) {
			this.cvc = cvc;
			return this;
		}

		public Card build() {
			return new Card(this);
		}
	}
}
