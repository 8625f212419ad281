package com.zenvobex.android.genericpassenger.payment;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique payment references: the current time in milliseconds followed by a counter, so two calls
 * within the same millisecond still differ.
 */
public class PaymentIdentifier {

	private static final AtomicInteger COUNTER = new AtomicInteger();

	public static String nextId() {
		return System.currentTimeMillis() + "_" + COUNTER.incrementAndGet();
	}
}
