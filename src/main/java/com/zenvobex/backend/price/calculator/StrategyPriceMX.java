/*
 * Final fare strategy whose flag-down and time-and-distance charges both return null.
 */
package com.zenvobex.backend.price.calculator;

public final class StrategyPriceMX extends StrategyPrice {

	public StrategyPriceMX(int distance) {
		super(distance);
	}

	protected Double calculateFlagDown() {
		return null;
	}

	protected Double calculateTimeAndDistance() {
		return null;
	}

}
