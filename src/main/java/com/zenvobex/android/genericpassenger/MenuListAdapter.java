/*
 * Builds the drawer's rows from two parallel arrays. getCount, getItem and getItemId follow the
 * titles array, and getView pairs each title with the icon at the same index.
 */
package com.zenvobex.android.genericpassenger;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of the navigation drawer: one icon and one title each. There is one row per title; icons
 * beyond the titles are not shown.
 */
public class MenuListAdapter extends BaseAdapter {

	private final String[] mTitles;
	private final int[] mIcons;
	private final LayoutInflater mInflater;

	public MenuListAdapter(Context context, String[] titles, int[] icons) {
		mTitles = titles;
		mIcons = icons;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mTitles.length;
	}

	@Override
	public Object getItem(int position) {
		return mTitles[position];
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id names a row only for as long as the titles
		// array is unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A row the list hands back for reuse is filled again instead of being inflated anew.
		if (row == null) {
			row = mInflater.inflate(R.layout.drawer_list_item, parent, false);
		}
		ImageView icon = (ImageView) row.findViewById(R.id.icon);
		TextView title = (TextView) row.findViewById(R.id.title);
		if (position < mIcons.length) {
			icon.setImageResource(mIcons[position]);
		} else {
			// Cleared so that a reused row does not keep the icon of the row it showed before.
			icon.setImageDrawable(null);
		}
		title.setText(mTitles[position]);
		return row;
	}
}
