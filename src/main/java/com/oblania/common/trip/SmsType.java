package com.oblania.common.trip;

/**
 * Canned messages between passenger and driver; each name is the code sent as SMS_code.
 */
public enum SmsType {
	OK,
	WAIT,
	ON_MY_WAY,
	WAITING;
}
