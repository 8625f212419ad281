package com.oblania.common.trip;

/**
 * Trip states; each name is the status string the server uses.
 */
public enum TypeOperation {
	PENDING,
	INTRANSACTION,
	COMPLETED,
	CANCELED,
	CANCELED_EMP,
	ASSIGNEDRADIOTAXI,
	ASSIGNEDTAXI,
	PROGRAMMED,
	CALIFICATED,
	HOLDINGUSER,
	INTRANSACTIONRADIOTAXI;
}
