package com.zenvobex.backend.model.passenger;

import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * Holds one trip endpoint: street, number, city and country codes, floor, apartment, telephone,
 * coordinates and an android.location.Address. The strings start as empty strings and the
 * coordinates as 0.0, and writeToParcel turns any null back into those defaults. As a result, a
 * copy rebuilt from a parcel never has null strings or coordinates. Trip parcels two of these as
 * its pickup and destination.
 */
public class TripAddress implements Parcelable{
	
	private String street = "";
	private String streetNumber = "";
	private String cityCode = "";
	private String countryCode = "";
	private String countryName = "";
	private String floor = "";
	private String apartment = "";
	private String telephone = "";
	private Double latitude = 0.0;
	private Double longitude = 0.0;
	
	/**
	 * Address takes a Locale; the device's default is passed here, since writing it to a parcel
	 * reads the locale.
	 */
	private Address address = new Address(Locale.getDefault());

	public String getStreet() {
		return street;
	}
	
	public String getCountryCode() {
		return countryCode;
	}

	public String getStreetNumber() {
		return streetNumber;
	}

	public String getFloor() {
		return floor;
	}

	public String getApartment() {
		return apartment;
	}

	public String getTelephone() {
		return telephone;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public Address getAddress() {
		return address;
	}
	
	public String getCityCode(){
		return cityCode;
	}
	
	public String getCountryName(){
		return countryName;
	}

	public void setStreet(String newStreet) {
		this.street = newStreet;
	}

	public void setStreetNumber(String newStreetNumber) {
		this.streetNumber = newStreetNumber;
	}

	public void setFloor(String newFloor) {
		this.floor = newFloor;
	}

	public void setAppartment(String newApartment) {
		this.apartment = newApartment;
	}

	public void setTelephone(String newTelephone) {
		this.telephone = newTelephone;
	}

	public void setLatitude(Double newLatitude) {
		this.latitude = newLatitude;
	}

	public void setLongitude(Double newLongitude) {
		this.longitude = newLongitude;
	}

	public void setAddress(Address newAddress) {
		this.address = newAddress;
	}
	
	public void setCountryName(String name){
		this.countryName = name;
	}
	
	public void setCountryCode(String code){
		this.countryCode = code;
	}
	
	public void setCityCode(String code){
		this.cityCode = code;
	}
	
	/**
	 * Joins street and number with one space and trims the ends; for example, street "Main" with
	 * an empty number gives "Main", and an empty street with number "12" gives "12". A null part
	 * appears as the text null.
	 */
	public String fullAddress() {
		return (street + " " + streetNumber).trim();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Null strings are written as empty ones, which keeps the reading side in step, since
		// every slot is always filled.
		dest.writeString(street != null ? street : "");
		dest.writeString(streetNumber != null ? streetNumber : "");
		dest.writeString(cityCode != null ? cityCode : "");
		dest.writeString(countryCode != null ? countryCode : "");
		dest.writeString(countryName != null ? countryName : "");
		dest.writeString(floor != null ? floor : "");
		dest.writeString(apartment != null ? apartment : "");
		dest.writeString(telephone != null ? telephone : "");
		// A null coordinate is written as 0.0, so after a round trip it reads back as 0.0, not
		// null.
		dest.writeDouble(latitude != null ? latitude : 0.0);
		dest.writeDouble(longitude != null ? longitude : 0.0);
		// Delegates to Address's own parcel form; a null set through setAddress is written and
		// read back as null.
		dest.writeParcelable(address, flags);
	}
	
	/**
	 * Android looks up this public static field by name to rebuild TripAddress objects, for
	 * example when Trip reads its two addresses.
	 */
	public static final Parcelable.Creator<TripAddress> CREATOR
    = new Parcelable.Creator<TripAddress>() {
        public TripAddress createFromParcel(Parcel in) {
            return new TripAddress(in);
        }

        public TripAddress[] newArray(int size) {
            return new TripAddress[size];
        }
    };
    
    /**
     * Reads in the same order writeToParcel writes; both methods must change together, or every
     * later field shifts.
     */
    private TripAddress(Parcel in) {
		street = in.readString();
		streetNumber = in.readString();
		cityCode = in.readString();
		countryCode = in.readString();
		countryName = in.readString();
		floor = in.readString();
		apartment = in.readString();
		telephone = in.readString();
		latitude = in.readDouble();
		longitude = in.readDouble();
		// Address's class loader is passed so the nested parcel resolves to the platform class.
		address =  in.readParcelable(Address.class.getClassLoader());
	}
    
    /**
     * Leaves every field at its initial value: empty strings, 0.0 coordinates and an Address for
     * the default locale.
     */
    public TripAddress(){
    	
    }
    
    /**
     * Sets only these four fields; a null latitude or longitude is kept here but becomes 0.0 once
     * parcelled.
     */
    public TripAddress(String newStreet, String newStreetNumber, Double newLatitude, Double newLongitude){
    	this.street = newStreet;
    	this.streetNumber = newStreetNumber;
    	this.latitude = newLatitude;
    	this.longitude = newLongitude;
    }
	
}
