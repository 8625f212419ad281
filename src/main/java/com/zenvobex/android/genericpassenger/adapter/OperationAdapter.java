/*
 * Shows a list of trip API responses as rows with a formatted creation date, a shortened origin
 * and a shortened destination, and lets the user open a detail screen for any row. setItems swaps
 * in the list and refreshes the view, and getView reads that list by position. Each row's lightbox
 * icon carries its position as a string tag, so seeTripInfo can find the trip again and pick a
 * detail activity from its status. The stored context has to be an Activity, because seeTripInfo
 * casts it to start the detail screen.
 */
package com.zenvobex.android.genericpassenger.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.activity.DetailCanceledTripActivity;
import com.zenvobex.android.genericpassenger.activity.DetailCompletedTripActivity;
import com.zenvobex.android.genericpassenger.activity.DetailInTransactionTripActivity;
import com.zenvobex.backend.Utils;
import com.zenvobex.backend.service.UserProtocol.TripApiResponse;

import java.util.Collections;
import java.util.List;

public class OperationAdapter extends BaseAdapter {

	/**
	 * Starts as an empty list, so getCount returns 0 until setItems is called; setItems keeps the
	 * caller's list reference rather than a copy.
	 */
	private List<TripApiResponse> history = Collections.emptyList();
	private Context context;

	public OperationAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return history.size();
	}

	/**
	 * notifyDataSetChanged makes the ListView call getCount and getView again, so the new trips
	 * appear at once.
	 */
	public void setItems(List<TripApiResponse> lista) {
		this.history = lista;
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so every call inflates a fresh row.
		TripApiResponse current = history.get(position);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = null;

		if (current.status.contains("PENDING")
				|| current.status.contains("INTRANSACTION")) {
			rowView = inflater.inflate(R.layout.list_history_item, parent,
					false);

		} else {
			rowView = inflater.inflate(R.layout.list_history_item, parent,
					false);

		}

		TextView name = (TextView) rowView.findViewById(R.id.name);
		TextView address = (TextView) rowView.findViewById(R.id.address);
		TextView addressTo = (TextView) rowView.findViewById(R.id.addressTo);
		ImageView seeTrip = (ImageView) rowView.findViewById(R.id.lightbox);

		// Utils converts the creation date between the two patterns shown, and the result becomes
		// the row's title text.
		String date = Utils.convertStringToStringWithFormat(
				current.creationDate, "dd/MM/yyyy - HH:mm",
				"yyyy-MM-dd HH:mm:ss");
		name.setText(date);

		String addFrom;
		// Streets longer than 18 characters are cut to their first 18 and followed by "... "; a
		// 25-character street shows 18 characters, "... " and the number.
		if (current.addressFrom.street.length() > 18)
			addFrom = current.addressFrom.street.substring(0, 18) + "... "
					+ current.addressFrom.streetNumber;
		else
			addFrom = current.addressFrom.street + " "
					+ current.addressFrom.streetNumber;
		address.setText(addFrom);

		String addTo;
		// A null destination or an empty destination street shows "---"; otherwise the same
		// 18-character rule as the origin applies.
		if (current.addressTo != null
				&& current.addressTo.street.length() > 18)
			addTo = current.addressTo.street.substring(0, 18) + "... "
					+ current.addressTo.streetNumber;
		else if (current.addressTo != null
				&& current.addressTo.street.length() > 0)
			addTo = current.addressTo.street + " "
					+ current.addressTo.streetNumber;
		else
			addTo = "---";

		addressTo.setText(addTo);

		// The position is stored as a String because seeTripInfo reads it back with
		// Integer.valueOf.
		seeTrip.setTag(String.valueOf(position));
		seeTrip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				seeTripInfo(view);
			}
		});
		return rowView;
	}

	/**
	 * Statuses are matched with contains, in order: CANCELED opens the canceled detail; COMPLETED,
	 * PROGRAMMED or CALIFICATED open the completed detail; anything else, such as PENDING or
	 * INTRANSACTION, opens the in-transaction detail.
	 */
	public void seeTripInfo(View view) {

		TripApiResponse selectedTrip = history.get(Integer.valueOf((String) view
				.getTag()));
		Intent intent;

		if (selectedTrip.status.contains("CANCELED")) {
			intent = new Intent(context, DetailCanceledTripActivity.class);
		} else if (selectedTrip.status.contains("COMPLETED")|| selectedTrip.status.contains("PROGRAMMED")) {
			intent = new Intent(context, DetailCompletedTripActivity.class);
		} else if (selectedTrip.status.contains("CALIFICATED")) {
			intent = new Intent(context, DetailCompletedTripActivity.class);
		} else {
			intent = new Intent(context, DetailInTransactionTripActivity.class);
		}

		// The whole trip object goes under "tripObject", so TripApiResponse must be Serializable
		// or Parcelable for this putExtra overload to apply.
		intent.putExtra("tripObject", selectedTrip);
		((Activity) context).startActivity(intent);
	}

}
