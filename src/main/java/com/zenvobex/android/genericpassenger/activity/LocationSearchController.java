package com.zenvobex.android.genericpassenger.activity;

/**
 * Looks up the addresses that match a text typed by the user.
 */
public interface LocationSearchController {

	void onAddressSearched(String query);
}
