/*
 * Non-final fare strategy whose two charges both return null; its constructor only forwards the
 * distance.
 */
package com.zenvobex.backend.price.calculator;

public class StrategyPricePE extends StrategyPrice {

	public StrategyPricePE(int distance) {
		super(distance);
	}

	@Override
	protected Double calculateFlagDown() {
		return null;
	}

	@Override
	protected Double calculateTimeAndDistance() {
		return null;
	}


}
