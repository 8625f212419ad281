package com.zenvobex.android.genericpassenger.trips;

/**
 * Operation ids with a special meaning. BEFORE_OPERATION is the id of a payment made before its
 * trip exists; real operation ids are positive, so -1 never clashes with one.
 */
public enum OperationStatus {
	BEFORE_OPERATION(-1);

	private final int id;

	OperationStatus(int id) {
		this.id = id;
	}

	public int id() {
		return id;
	}
}
