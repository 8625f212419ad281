/*
 * Holds one user's account data: the fields inherited from UserInfo (email, password, rtaxi, id,
 * rtaxiId, names) plus a picture and per-account settings such as language, time zone, country,
 * currency and admin-code use.
 */
package com.zenvobex.backend.model.passenger;

import android.graphics.Bitmap;

import com.oblania.common.users.UserInfo;

public class Credentials extends UserInfo{
	/**
	 * Kept in memory as a Bitmap, so it is reachable both directly and through
	 * setPicture/getPicture.
	 */
	public Bitmap picture;
	public boolean is_cc;
	
	public boolean hasDestinationRequired;
	public boolean hasMobilePayments;
	public String lang;
	public String timeZone;
	public String adminCode;
	public String countryCode;
	public String country;
	public String currency;
	public boolean useAdminCode;
	
	public Credentials(String email, String password, String rtaxi, String id, String rtaxiId, boolean is_cc, boolean hasDestinationRequired, boolean hasMobilePayments, String lang, String timeZone, String adminCode, String countryCode, String country, String currency, boolean useAdminCode) {
		super();
		this.email = email;
		this.password = password;
		this.rtaxi = rtaxi;
		this.id = id;
		this.rtaxiId = rtaxiId;
		this.is_cc = is_cc;
		this.hasDestinationRequired = hasDestinationRequired;
		this.hasMobilePayments = hasMobilePayments;
		this.lang = lang;
		this.timeZone = timeZone;
		this.adminCode = adminCode;
		this.countryCode = countryCode;
		this.country = country;
		this.currency = currency;
		this.useAdminCode = useAdminCode;
	}
	
	/**
	 * Sets only email, password and rtaxi; every field declared in this class keeps its Java
	 * default, false for the booleans and null for the strings and picture.
	 */
	public Credentials(String email, String password, String rtaxi)
	{
		super();
		this.email = email;
		this.password = password;
		this.rtaxi = rtaxi;
	}
	
	public void setFirstName(String firstname){
		this.firstName = firstname;
	}
	
	public void setLastName(String lastname){
		this.lastName = lastname;
	}
	
	public void setPicture(Bitmap pic){
		picture = pic;
	}
	
	public Bitmap getPicture(){
		return picture;
	}
}
