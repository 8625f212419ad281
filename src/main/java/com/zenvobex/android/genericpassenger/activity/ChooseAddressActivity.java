/*
 * Lists the addresses a text search found on the main map when there is more than one. A tap
 * returns to MainActivity with action "show", the chosen address and the step (origin or
 * destination) the search was made on; Back returns to the same step without an address.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.handler.PassengerMessageHandler;

import java.util.ArrayList;
import java.util.List;

import me.android.tools.reflect.Inject;

public class ChooseAddressActivity extends UserFragmentActivity {

	@Inject.Content
	public ListView addressList;

	private ArrayList<Address> mAddresses;
	private boolean mIsChoosingDestination;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PassengerMessageHandler.instance().setActivity(this);
		setContentView(R.layout.choose_address);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mAddresses = extras.getParcelableArrayList("addresses");
			mIsChoosingDestination = extras.getBoolean("is_choosing_destination");
		}
		if (mAddresses == null) {
			mAddresses = new ArrayList<Address>();
		}

		List<String> rows = new ArrayList<String>();
		for (Address address : mAddresses) {
			rows.add(describe(address));
		}
		addressList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		addressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				backToMap(mAddresses.get(position));
			}
		});
	}

	/**
	 * The address lines joined with ", "; an address without lines shows its feature name, or
	 * else its coordinates.
	 */
	private String describe(Address address) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			if (address.getAddressLine(i) == null) {
				continue;
			}
			if (text.length() > 0) {
				text.append(", ");
			}
			text.append(address.getAddressLine(i));
		}
		if (text.length() == 0 && address.getFeatureName() != null) {
			text.append(address.getFeatureName());
		}
		if (text.length() == 0) {
			text.append(address.getLatitude()).append(", ").append(address.getLongitude());
		}
		return text.toString();
	}

	private void backToMap(Address address) {
		Intent intent = new Intent(this, MainActivity.class);
		if (address != null) {
			intent.setAction("show");
			intent.putExtra("address", address);
		}
		intent.putExtra("second_step", mIsChoosingDestination);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		backToMap(null);
	}
}
