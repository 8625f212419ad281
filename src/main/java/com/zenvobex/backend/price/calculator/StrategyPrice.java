/*
 * Fare strategy template: calculatePrice adds the flag-down charge and the time-and-distance
 * charge, both supplied by subclasses, which read the protected time and distance fields.
 */
package com.zenvobex.backend.price.calculator;

public abstract class StrategyPrice {

	public StrategyPrice(int distance) {
		distanceInMeters = distance;
	}
	
	public Double calculatePrice() {
		return calculateFlagDown() + calculateTimeAndDistance();
	}

	protected abstract Double calculateFlagDown();
	protected abstract Double calculateTimeAndDistance();
	
	protected int timeInSeconds;
	protected int distanceInMeters;
	
	public void setDistance(int distance) {
		distanceInMeters = distance;
	}
	
}
