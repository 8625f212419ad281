package com.zenvobex.android.genericpassenger.activity;

import android.location.Address;

import java.util.ArrayList;

/**
 * A screen that shows the addresses found for a text search.
 */
public interface AddressDisplayer {

	void showPossibleAddresses(ArrayList<Address> addresses);
}
