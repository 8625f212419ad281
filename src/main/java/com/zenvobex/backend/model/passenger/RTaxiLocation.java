/*
 * Holds a coordinate pair as Float; the Double constructor narrows each value with floatValue and
 * needs non-null arguments.
 */
package com.zenvobex.backend.model.passenger;

public class RTaxiLocation {

	public Float lat;
	public Float lng;
	
	public RTaxiLocation(Float lat, Float lng) {
		super();
		this.lat = lat;
		this.lng = lng;
	}
	
	public RTaxiLocation(Double newLat, Double newLng){
		this.lat = newLat.floatValue();
		this.lng = newLng.floatValue();
	}
}
