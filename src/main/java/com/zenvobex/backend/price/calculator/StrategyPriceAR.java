/*
 * Fare strategy with a fixed flag-down of 7, plus either a time charge or a distance charge.
 */
package com.zenvobex.backend.price.calculator;

public final class StrategyPriceAR extends StrategyPrice {
	
	public StrategyPriceAR(int distance) {
		super(distance);
	}

	protected Double calculateFlagDown() {
		return 7D;
	}

	/**
	 * The distance charge uses integer division: with time 0 and 1250 m, 0 > 1250 fails, so
	 * 1250/100 = 12 gives 12.0.
	 */
	protected Double calculateTimeAndDistance() {
		return (timeInSeconds * 0.9) > (distanceInMeters * 1.0)
				? timeInSeconds * 0.9
				: (distanceInMeters / 100) * 1.0;
	}
	
}
