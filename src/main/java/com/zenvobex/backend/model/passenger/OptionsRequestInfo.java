/*
 * Captures the nine ride-option flags of a request and renders them as a single-quoted JSON-like
 * string in jsonAddressToServer. The flags are private and have no setters, so they are fixed once
 * a constructor has run.
 */
package com.zenvobex.backend.model.passenger;

public class OptionsRequestInfo {

	private boolean mMessaging;
	private boolean mPet;
	private boolean mAirConditioning;
	private boolean mSmoker;
	private boolean mSpecialAssistant;
	private boolean mLuggage;
	private boolean mAirport;
	private boolean mInvoice;
	private boolean mVIP;
	public String jsonAddressToServer = "";
	
	/**
	 * Sets every flag to false but does not call parseJsonAddressToServer, so jsonAddressToServer
	 * stays the empty string for objects built this way.
	 */
	public OptionsRequestInfo(){
		mMessaging = false;
		mPet = false;
		mAirConditioning = false;
		mSmoker = false;
		mSpecialAssistant = false;
		mLuggage = false;
		mAirport = false;
		mInvoice = false;
		mVIP = false;
	}

	public OptionsRequestInfo(boolean newMessaging, boolean newPet,
			boolean newAirConditioning, boolean newSmoker,
			boolean newSpecialAssistant, boolean newLuggage, boolean newAirport,
			boolean newInvoice, boolean newVIP) {
		this.mMessaging = newMessaging;
		this.mPet = newPet;
		this.mAirConditioning = newAirConditioning;
		this.mSmoker = newSmoker;
		this.mSpecialAssistant = newSpecialAssistant;
		this.mLuggage = newLuggage;
		this.mAirport = newAirport;
		this.mInvoice = newInvoice;
		this.mVIP = newVIP;

		parseJsonAddressToServer();
	}

	/**
	 * Copies each flag through the Trip getters, so trip must be non-null, then builds the string
	 * at once.
	 */
	public OptionsRequestInfo(Trip trip){
		this.mMessaging = trip.getMessaging();
		this.mPet = trip.getPet();
		this.mAirConditioning = trip.getAirConditioning();
		this.mSmoker = trip.getSmoker();
		this.mSpecialAssistant = trip.getSpecialAssistant();
		this.mLuggage = trip.getLuggage();
		this.mAirport = trip.getAirport();
		this.mInvoice = trip.getInvoice();
		this.mVIP = trip.getVIP();

		parseJsonAddressToServer();
	}
	
	/**
	 * Each boolean is written as quoted text, so the receiver gets strings rather than booleans;
	 * for example, mPet true and all others false gives 'pet':'true' with 'false' for the rest.
	 * The string is rebuilt only when this is called.
	 */
	public void parseJsonAddressToServer()
	{
		jsonAddressToServer = "{'messaging':'"+mMessaging+
				"', 'pet':'"+mPet+
				"', 'airConditioning':'"+mAirConditioning+
				"', 'smoker':'"+mSmoker+
				"', 'specialAssistant':'"+mSpecialAssistant+
				"', 'luggage':'"+mLuggage+
				"', 'airport':'"+mAirport+
				"', 'invoice':'"+mInvoice+
				"', 'vip':'"+mVIP+
				"'}";
	}
}
