package com.zenvobex.backend.model.passenger;

import android.location.Address;

/**
 * Address data for a ride request, plus a prebuilt string form sent to the server.
 */
public class AddressRequestInfo {
	public String representationName = "";
	public String street;
	public Double latitude;
	public Double longitude;
	public String streetNumber;
	public String countryCode;
	public String countryName;
	public String cityCode;
	public String floor;
	public String apartment;
	public Address address;
	public String jsonAddressToServer = "";

	public AddressRequestInfo() {
	}

	/**
	 * newAddress must be non-null and have a thoroughfare, since its trimmed value becomes the
	 * street.
	 */
	public AddressRequestInfo(double newLatitude, double newLongitude, Address newAddress, String newStreetNumber) {
		this.latitude = newLatitude;
		this.longitude = newLongitude;
		this.streetNumber = newStreetNumber;
		this.address = newAddress;
		this.street = newAddress.getThoroughfare().trim();

		parseJsonAddressToServer();
	}

	/**
	 * A null tripAddress leaves every field unset and jsonAddressToServer empty.
	 */
	public AddressRequestInfo(TripAddress tripAddress) {

		if (tripAddress != null) {
		    this.latitude = tripAddress.getLatitude();
			this.longitude = tripAddress.getLongitude();
			this.streetNumber = tripAddress.getStreetNumber();
			this.street = tripAddress.getStreet();
			this.address = tripAddress.getAddress();
			this.floor = tripAddress.getFloor();
			this.apartment = tripAddress.getApartment();
			this.cityCode = tripAddress.getCityCode();
			this.countryCode = tripAddress.getCountryCode();
			this.countryName = tripAddress.getCountryName();

			parseJsonAddressToServer();
		} 
	}
	@Override
	public String toString() {
		// Shows only representationName, which starts as an empty string.
		return String.format("%s", representationName);
	}

	/**
	 * Call again after changing any field; the string is not rebuilt on its own. Quotes and
	 * backslashes in the values are escaped, and null fields come out as the text null.
	 */
	public void parseJsonAddressToServer() {
		jsonAddressToServer = "{'street':'"+escape(street)+
				"','lat':'"+latitude+
				"','lng':'"+longitude+
				"','number':'"+escape(streetNumber)+
				"','city':'"+escape(cityCode)+
				"','country':'"+escape(countryName)+
				"','floor':'"+escape(floor)+
				"','apartment':'"+escape(apartment)+
				"','ccode':'"+escape(countryCode)+
				"'}";
	}

	/** A value such as O'Higgins, with its quote escaped so that it stays inside its quotes. */
	private static String escape(String value) {
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
	}
}
