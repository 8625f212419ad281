/*
 * Shows TripDto records as rows with a formatted creation date and a shortened origin and
 * destination, each followed by its street number. A row's lightbox icon stores its position as a
 * tag, and tapping it opens DetailProgrammedTripActivity with only that trip's id. The context
 * must be an Activity so the click handler can start the screen.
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
import com.zenvobex.android.genericpassenger.activity.DetailProgrammedTripActivity;
import com.zenvobex.android.genericpassenger.sqlite.trip.TripDto;
import com.zenvobex.backend.Utils;

import java.util.Collections;
import java.util.List;

public class ProgrammedTripsAdapter extends BaseAdapter {

	private Context context;
	private List<TripDto> programmedTrips = Collections.emptyList();

	public ProgrammedTripsAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Only the list reference is replaced here, and the rows show the new list when the ListView
	 * next calls getCount and getView.
	 */
	public void setItems(List<TripDto> lista) {
		this.programmedTrips = lista;

	}

	@Override
	public int getCount() {
		return programmedTrips.size();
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

		final TripDto current = programmedTrips.get(position);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each call inflates a new row from the same history layout that the other trip list uses.
		View view = inflater.inflate(R.layout.list_history_item, parent, false);

		TextView name = (TextView) view.findViewById(R.id.name);
		TextView address = (TextView) view.findViewById(R.id.address);
		TextView addressTo = (TextView) view.findViewById(R.id.addressTo);
		ImageView seeTrip = (ImageView) view.findViewById(R.id.lightbox);

		String date = Utils.convertStringToStringWithFormat(
				current.getCreationDate(), "dd/MM/yyyy - HH:mm",
				"yyyy-MM-dd HH:mm:ss");
		name.setText(date);

		// Places longer than 15 characters are cut to 15 and get " ..."; the street number is
		// added either way, so a 20-character place shows 15 characters, " ...", a space and the
		// number.
		String addFrom = current.getPlaceFrom();
		if(addFrom.length()>15){
			addFrom = addFrom.substring(0, 15)+" ...";
		}
		addFrom += " " + current.getPlaceFromStreetNumber();
		address.setText(addFrom);
		
		// getPlaceTo is used without a null check, so every TripDto shown needs a destination
		// place.
		String addTo = current.getPlaceTo();
		if(addTo.length()>15){
			addTo = addTo.substring(0, 15)+" ...";
		}
		
		addTo += " " + current.getPlaceToStreetNumber();
		addressTo.setText(addTo);

		// The position goes in as a String because the click handler parses it back with
		// Integer.valueOf.
		seeTrip.setTag(String.valueOf(position));
		seeTrip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The trip is looked up again from the tag rather than taken from the captured
				// current.
				TripDto selectedTrip = programmedTrips.get(Integer
						.valueOf((String) view.getTag()));
				Intent intent = new Intent(context,
						DetailProgrammedTripActivity.class);

				// Only the trip id is passed, under the key "id"; the cast needs the adapter's
				// context to be an Activity.
				intent.putExtra("id", selectedTrip.getId());
				((Activity) context).startActivity(intent);
			}
		});

		return view;
	}

}
