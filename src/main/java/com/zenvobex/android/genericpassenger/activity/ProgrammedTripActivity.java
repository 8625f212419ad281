/*
 * Lets the user pick a future date and time for a trip and stores it in the shared Trip instance
 * before returning to CreateTripActivity. The date and time pickers write into one shared Calendar
 * field: the date picker sets the day and the time picker sets the hour and minute. The program
 * button stores that Calendar's value, but only once both text fields show something. loadData
 * fills the fields and the Calendar from any date already on the trip, and reset clears the
 * trip's date at once.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.backend.Utils;
import com.zenvobex.backend.model.passenger.Trip;

import java.util.Calendar;
import java.util.Date;

import me.android.tools.reflect.Inject;

public class ProgrammedTripActivity extends UserFragmentActivity implements View.OnClickListener {

	@Inject.Content
	public EditText date;

	@Inject.Content
	public EditText time;

	@Inject.Content
	public Button program;

	@Inject.Content
	public Button reset;

	/**
	 * Seconds and milliseconds stay as they were when the activity was created (or on the date
	 * loadData takes from the trip), because the pickers only overwrite date, hour and minute.
	 */
	public Calendar calendar = Calendar.getInstance();

	private int mYear;

	private int mMonth;

	private int mDay;

	private int mHour;

	private int mMinute;

	public Date programmedDate;

	private Trip trip;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.programmed_trip_date);
		date.setOnClickListener(this);
		time.setOnClickListener(this);

		Inject.into(this);

		// Pre-fills both fields when the shared trip already has a programmed date.
		loadData();

		
	}

	@Inject.Listener
	public void program_OnClick(View v) {
		if(date.getText() != null && time.getText() != null && 
				!date.getText().toString().equals("") && !time.getText().toString().equals("")){
			// The stored value comes from the calendar, not from parsing the text fields.
			programmedDate = calendar.getTime();
			saveData();
			Intent intent = new Intent(this, CreateTripActivity.class);
			startActivity(intent);
			finish();
		}
		else{
			showInfo(getString(R.string.must_insert_date_and_time));
		}
	}

	@Inject.Listener
	public void reset_OnClick(View v) {
		// Clears the trip's date immediately, even if the user then leaves without programming a
		// new one.
		trip.setProgrammedDate(null);
		time.setText("");
		date.setText("");
	}

	@Override
	public void onClick(View v) {
		if (v == date) {

			// Process to get Current Date
			final Calendar c = Calendar.getInstance();
			mYear = c.get(Calendar.YEAR);
			mMonth = c.get(Calendar.MONTH);
			mDay = c.get(Calendar.DAY_OF_MONTH);

			// Launch Date Picker Dialog
			DatePickerDialog dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// Only the day is compared, so today passes whatever time is set. The month
					// index is 0-based, so index 0 for day 5 is shown as "5/1/…". A refused day
					// leaves the calendar as it was.
					Calendar picked = (Calendar) calendar.clone();
					picked.set(year, monthOfYear, dayOfMonth);
					if(compareUserDateWithToday(picked.getTime())<0){
						showInfo(getString(R.string.must_insert_greater_date));
					}
					else{
						calendar = picked;
						// Display Selected date in textbox
						date.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
					}
				}
			}, mYear, mMonth, mDay);
			dpd.show();
		} else if (v == time) {

			// Process to get Current Time
			final Calendar c = Calendar.getInstance();
			// The time picker defaults to 15 minutes from now, rolling the hour as needed: 10:50
			// opens at 11:05.
			c.add(Calendar.MINUTE, 15);
			mHour = c.get(Calendar.HOUR_OF_DAY);
			mMinute = c.get(Calendar.MINUTE);

			// Launch Time Picker Dialog
			TimePickerDialog tpd = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					Calendar picked = (Calendar) calendar.clone();
					picked.set(Calendar.HOUR_OF_DAY, hourOfDay);
					picked.set(Calendar.MINUTE, minute);
					// The minimum lead time is enforced only for today; on later days any time is
					// accepted. A refused time leaves the calendar as it was.
					if(compareUserDateWithToday(picked.getTime())==0){
						if(!validateFifteenMinutesMore(picked.getTime(), new Date())){
							showInfo(getString(R.string.must_insert_greater_time));
						}
						else{
							calendar = picked;
							// Pads one-digit minutes but not hours, so hour 9, minute 5 shows
							// "9:05".
							if(String.valueOf(minute).length() == 1)
								time.setText(hourOfDay + ":0" + minute);
							else
								time.setText(hourOfDay + ":" + minute);
						}
					}
					else{
						calendar = picked;
						if(String.valueOf(minute).length() == 1)
							time.setText(hourOfDay + ":0" + minute);
						else
							time.setText(hourOfDay + ":" + minute);
					}

				}
			}, mHour, mMinute, false);
			tpd.show();
		}
	}

	protected void saveData() {
		trip.setProgrammedDate(programmedDate);
	}

	protected void loadData() {
		trip = Trip.getInstance();
		if(trip.getProgrammedDate() != null){
			calendar.setTime(trip.getProgrammedDate());
			time.setText(Utils.convertDateToTimeString(trip.getProgrammedDate()));
			date.setText(Utils.convertDateToDateString(trip.getProgrammedDate()));
		}
	}

	@Override
	public void onBackPressed() {

		// CLEAR_TOP returns to an existing CreateTripActivity in the back stack and drops the
		// screens above it; nothing is saved.
		Intent intent = new Intent(this, CreateTripActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Compares a user-set date with today's date, ignoring the time of day.
	 * @return -1, 0 or 1 if the given date is before, equal to or after today
	 */
	private int compareUserDateWithToday(Date date){
		// Both dates are cut to local midnight before comparing.
		Date currDate = getZeroTimeDate(new Date());
		Date dateSetByUser = getZeroTimeDate(date);

		if(dateSetByUser.before(currDate)){
			return -1;
		}else if(dateSetByUser.after(currDate)) {
			return 1;
		}else{
			return 0;
		}
	}

	/**
	 * @return true if date is at least 14 minutes after curr
	 */
	private static boolean validateFifteenMinutesMore(Date date, Date curr){
		// Example: with curr at 10:00 the threshold is 10:14; 10:14 passes because equal is not
		// "after", and 10:13 fails.
		Calendar currCal = Calendar.getInstance();
		currCal.setTime(curr);
		currCal.add(Calendar.MINUTE, 14);
		if(currCal.getTime().after(date)){
			return false;
		}else{
			return true;
		}
	}


	private static Date getZeroTimeDate(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}
}
