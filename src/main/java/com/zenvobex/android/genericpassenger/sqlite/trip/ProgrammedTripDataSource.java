/*
 * Keeps trips booked for a later time in a private SQLite database and returns them as TripDto
 * objects. A caller builds it with a Context, calls open() for the writable database, then books,
 * reads and deletes trips, and calls close() when done. Every read goes through query() and
 * cursorToTrip(), and every write goes through toValues(). The nested helper generates the table
 * from the two column arrays. Whether a trip is due is decided by comparing its stored date text
 * with now() in the same pattern.
 */
package com.zenvobex.android.genericpassenger.sqlite.trip;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenvobex.android.genericpassenger.Settings;
import com.zenvobex.backend.model.passenger.Trip;
import com.zenvobex.backend.service.UserProtocol.IdResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Trips booked for later, kept apart from the trip history in their own database
 * (programmed_trip.db, table programmed_trip). Rows have the columns of the trip table; the
 * creationDate column holds the execution time, written as "yyyy-MM-dd HH:mm:ss", so its text order
 * is its time order.
 */
@SuppressLint("SimpleDateFormat")
public class ProgrammedTripDataSource {

	/**
	 * Shared by every statement in this class and by the helper's create and drop statements.
	 */
	private static final String TABLE = "programmed_trip";
	/**
	 * Fixed width, zero padded and with the most significant field first, which lets SQL compare
	 * these dates as plain text; deleteOldProgrammedTrips and getNextProgrammedTrip rely on that.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Created as text columns, in this order, after _id. A column added here must also be written
	 * in toValues and read in cursorToTrip, because those methods name their columns separately.
	 */
	private static final String[] TEXT_COLUMNS = {
			"creationDate", "placeFrom", "streetNumber", "placeFromFloor", "placeFromApt", "cityCode",
			"countryCode", "countryName", "placeFromLatitude", "placeFromLongitude", "placeTo",
			"placetoStreetNumber", "placeToFloor", "placeToApt", "placeToLatitude", "placeToLongitude",
			"status", "comments", "favoriteName", "timeTravel", "companyName", "carBrand", "plateNumber",
			"driverName", "driverEmail", "lat", "lng", "carNumber", "model", "companyPhone", "rating" };
	/**
	 * Created as integer columns; the booleans written by toValues are read back as true only when
	 * the column holds 1.
	 */
	private static final String[] OPTION_COLUMNS = {
			"optionsMessaging", "optionsPet", "optionsAirConditioning", "optionsSmoker",
			"optionsSpecialAssistant", "optionsLuggage", "optionsAirport", "optionsInvoice", "optionsVip" };

	/**
	 * Null until open() runs, so calling any query or write method before open() throws
	 * NullPointerException.
	 */
	private SQLiteDatabase database;
	private ProgrammedTripSQLiteHelper dbHelper;

	/**
	 * Only builds the helper; the database file is opened or created later, by open().
	 */
	public ProgrammedTripDataSource(Context context) {
		dbHelper = new ProgrammedTripSQLiteHelper(context);
	}

	/**
	 * Must be called before any other method.
	 */
	public void open() throws SQLException {
		// The first call creates programmed_trip.db through onCreate, or runs onUpgrade when the
		// file's stored version is older than DATABASE_VERSION.
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		// Closes the database that open() obtained; the field still holds that closed instance, so
		// open() must run again before any further call.
		dbHelper.close();
	}

	/**
	 * Stores a booked programmed trip under the server's id, with the execution time as its date.
	 */
	public TripDto createTrip(IdResponse response, Trip trip, String executionTime) {
		// ConvertTrip builds the row from the booking and the server id; executionTime becomes
		// creationDate, the column the date queries filter and sort on.
		TripDto dto = ConvertTrip.convertTripToTripDto(response, trip, executionTime);
		// Set after conversion, so every stored row carries the programmed status whatever
		// ConvertTrip assigned.
		dto.setStatus(Settings.STATUS.programmed);
		// With CONFLICT_REPLACE, booking again under an existing _id overwrites that row instead
		// of failing, so a repeated server id leaves one row.
		database.insertWithOnConflict(TABLE, null, toValues(dto), SQLiteDatabase.CONFLICT_REPLACE);
		// Reads the row back instead of returning dto, so the result is what the table holds; for
		// example, the options come back through their 1/0 integer columns.
		return getTripDtoById(String.valueOf(dto.getId()));
	}

	/**
	 * All stored trips, the soonest first.
	 */
	public List<TripDto> getAllTrips() {
		// Has no selection or limit, so it also returns trips already due that
		// deleteOldProgrammedTrips has not yet removed.
		return query(null, null, "creationDate ASC", null);
	}

	/**
	 * Removes the trips whose execution time has passed.
	 */
	public void deleteOldProgrammedTrips() {
		// A text comparison against now(). At 2024-05-31 18:45:00, a row dated 2024-05-31 09:05:00
		// sorts lower and is deleted, while a row dated 18:45:00 is kept. Rows with a null date
		// match neither this condition nor the one in getNextProgrammedTrip.
		database.delete(TABLE, "creationDate < ?", new String[] { now() });
	}

	public void deleteTrip(String id) {
		// An id that is not stored matches no row, so nothing changes.
		database.delete(TABLE, "_id = ?", new String[] { id });
	}

	/**
	 * Returns null when no row has the given id.
	 */
	public TripDto getTripDtoById(String id) {
		// _id is the primary key, so at most one row can match.
		List<TripDto> trips = query("_id = ?", new String[] { id }, null, null);
		return trips.isEmpty() ? null : trips.get(0);
	}

	/**
	 * The trip due soonest among those not yet due, or null if there is none.
	 */
	public TripDto getNextProgrammedTrip() {
		// Using >= keeps a trip that falls due in this very second. The ascending order with limit
		// "1" reads only the earliest such row.
		List<TripDto> trips = query("creationDate >= ?", new String[] { now() }, "creationDate ASC", "1");
		return trips.isEmpty() ? null : trips.get(0);
	}

	private static String now() {
		// Uses a new formatter on each call, in the device's default time zone, so stored dates
		// must use the same zone and pattern for the comparisons to hold.
		return new SimpleDateFormat(DATE_FORMAT).format(new Date());
	}

	private List<TripDto> query(String selection, String[] selectionArgs, String orderBy, String limit) {
		List<TripDto> trips = new ArrayList<TripDto>();
		// Passing null for the columns selects all of them, which cursorToTrip needs because it
		// looks up each column by name.
		Cursor cursor = database.query(TABLE, null, selection, selectionArgs, null, null, orderBy, limit);
		try {
			while (cursor.moveToNext()) {
				trips.add(cursorToTrip(cursor));
			}
		} finally {
			// Closed in finally so the cursor is released even when a row fails to convert.
			cursor.close();
		}
		return trips;
	}

	private static ContentValues toValues(TripDto trip) {
		ContentValues values = new ContentValues();
		// Stores the dto's own id, which createTrip then uses to read the row back.
		values.put("_id", trip.getId());
		values.put("creationDate", trip.getCreationDate());
		values.put("placeFrom", trip.getPlaceFrom());
		// Some column names differ from their getters, such as streetNumber and
		// placetoStreetNumber; cursorToTrip reads back under the same names.
		values.put("streetNumber", trip.getPlaceFromStreetNumber());
		values.put("placeFromFloor", trip.getPlaceFromFloor());
		values.put("placeFromApt", trip.getPlaceFromApt());
		values.put("cityCode", trip.getCityCode());
		values.put("countryCode", trip.getCountryCode());
		values.put("countryName", trip.getCountryName());
		values.put("placeFromLatitude", trip.getPlaceFromLatitude());
		values.put("placeFromLongitude", trip.getPlaceFromLongitude());
		values.put("placeTo", trip.getPlaceTo());
		values.put("placetoStreetNumber", trip.getPlaceToStreetNumber());
		values.put("placeToFloor", trip.getPlaceToFloor());
		values.put("placeToApt", trip.getPlaceToApt());
		values.put("placeToLatitude", trip.getPlaceToLatitude());
		values.put("placeToLongitude", trip.getPlaceToLongitude());
		values.put("status", trip.getStatus());
		values.put("comments", trip.getComments());
		values.put("favoriteName", trip.getFavoriteName());
		values.put("timeTravel", trip.getTimeTravel());
		values.put("companyName", trip.getCompanyName());
		values.put("carBrand", trip.getCarBrand());
		values.put("plateNumber", trip.getPlateNumber());
		values.put("driverName", trip.getDriverName());
		values.put("driverEmail", trip.getDriverEmail());
		values.put("carNumber", trip.getCarNumber());
		values.put("model", trip.getModel());
		values.put("companyPhone", trip.getCompanyPhone());
		values.put("rating", trip.getRating());
		values.put("optionsMessaging", trip.getOptionsMessaging());
		values.put("optionsPet", trip.getOptionsPet());
		values.put("optionsAirConditioning", trip.getOptionsAirConditioning());
		values.put("optionsSmoker", trip.getOptionsSmoker());
		values.put("optionsSpecialAssistant", trip.getOptionsSpecialAssistant());
		values.put("optionsLuggage", trip.getOptionsLuggage());
		values.put("optionsAirport", trip.getOptionsAirport());
		values.put("optionsInvoice", trip.getOptionsInvoice());
		values.put("optionsVip", trip.getOptionsVIP());
		return values;
	}

	private static TripDto cursorToTrip(Cursor cursor) {
		TripDto trip = new TripDto();
		trip.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		trip.setCreationDate(cursor.getString(cursor.getColumnIndex("creationDate")));
		trip.setPlaceFrom(cursor.getString(cursor.getColumnIndex("placeFrom")));
		trip.setPlaceFromStreetNumber(cursor.getString(cursor.getColumnIndex("streetNumber")));
		trip.setPlaceFromFloor(cursor.getString(cursor.getColumnIndex("placeFromFloor")));
		trip.setPlaceFromApt(cursor.getString(cursor.getColumnIndex("placeFromApt")));
		trip.setCityCode(cursor.getString(cursor.getColumnIndex("cityCode")));
		trip.setCountryCode(cursor.getString(cursor.getColumnIndex("countryCode")));
		trip.setCountryName(cursor.getString(cursor.getColumnIndex("countryName")));
		trip.setPlaceFromLatitude(cursor.getString(cursor.getColumnIndex("placeFromLatitude")));
		trip.setPlaceFromLongitude(cursor.getString(cursor.getColumnIndex("placeFromLongitude")));
		trip.setPlaceTo(cursor.getString(cursor.getColumnIndex("placeTo")));
		trip.setPlaceToStreetNumber(cursor.getString(cursor.getColumnIndex("placetoStreetNumber")));
		trip.setPlaceToFloor(cursor.getString(cursor.getColumnIndex("placeToFloor")));
		trip.setPlaceToApartment(cursor.getString(cursor.getColumnIndex("placeToApt")));
		trip.setPlaceToLatitude(cursor.getString(cursor.getColumnIndex("placeToLatitude")));
		trip.setPlaceToLongitude(cursor.getString(cursor.getColumnIndex("placeToLongitude")));
		// An option is true only when the column holds exactly 1; any other stored value gives
		// false.
		trip.setOptionsMessaging(cursor.getInt(cursor.getColumnIndex("optionsMessaging")) == 1);
		trip.setOptionsPet(cursor.getInt(cursor.getColumnIndex("optionsPet")) == 1);
		trip.setOptionsAirConditioning(cursor.getInt(cursor.getColumnIndex("optionsAirConditioning")) == 1);
		trip.setOptionsSmoker(cursor.getInt(cursor.getColumnIndex("optionsSmoker")) == 1);
		trip.setOptionsSpecialAssistant(cursor.getInt(cursor.getColumnIndex("optionsSpecialAssistant")) == 1);
		trip.setOptionsLuggage(cursor.getInt(cursor.getColumnIndex("optionsLuggage")) == 1);
		trip.setOptionsAirport(cursor.getInt(cursor.getColumnIndex("optionsAirport")) == 1);
		trip.setOptionsInvoice(cursor.getInt(cursor.getColumnIndex("optionsInvoice")) == 1);
		trip.setOptionsVIP(cursor.getInt(cursor.getColumnIndex("optionsVip")) == 1);
		trip.setStatus(cursor.getString(cursor.getColumnIndex("status")));
		trip.setComments(cursor.getString(cursor.getColumnIndex("comments")));
		trip.setFavoriteName(cursor.getString(cursor.getColumnIndex("favoriteName")));
		trip.setTimeTravel(cursor.getString(cursor.getColumnIndex("timeTravel")));
		trip.setCompanyName(cursor.getString(cursor.getColumnIndex("companyName")));
		trip.setCarBrand(cursor.getString(cursor.getColumnIndex("carBrand")));
		trip.setPlateNumber(cursor.getString(cursor.getColumnIndex("plateNumber")));
		trip.setDriverName(cursor.getString(cursor.getColumnIndex("driverName")));
		trip.setDriverEmail(cursor.getString(cursor.getColumnIndex("driverEmail")));
		trip.setDriverLatitude(cursor.getString(cursor.getColumnIndex("lat")));
		trip.setDriverLongitude(cursor.getString(cursor.getColumnIndex("lng")));
		trip.setCarNumber(cursor.getString(cursor.getColumnIndex("carNumber")));
		trip.setModel(cursor.getString(cursor.getColumnIndex("model")));
		trip.setCompanyPhone(cursor.getString(cursor.getColumnIndex("companyPhone")));
		trip.setRating(cursor.getString(cursor.getColumnIndex("rating")));
		return trip;
	}

	/**
	 * Owns programmed_trip.db. Like TripSQLiteHelper, an upgrade drops the stored trips.
	 */
	private static class ProgrammedTripSQLiteHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "programmed_trip.db";
		/**
		 * Raising this value makes onUpgrade run on existing installs, which drops every stored
		 * trip.
		 */
		private static final int DATABASE_VERSION = 1;

		ProgrammedTripSQLiteHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			// Built from the arrays, this gives "create table programmed_trip(_id integer primary
			// key, creationDate text, …, optionsVip integer);". Declaring _id as integer primary
			// key makes it SQLite's rowid alias.
			StringBuilder create = new StringBuilder("create table " + TABLE + "(_id integer primary key");
			for (String column : TEXT_COLUMNS) {
				create.append(", ").append(column).append(" text");
			}
			for (String column : OPTION_COLUMNS) {
				create.append(", ").append(column).append(" integer");
			}
			database.execSQL(create.append(");").toString());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(ProgrammedTripSQLiteHelper.class.getName(), "Upgrading database from version " + oldVersion
					+ " to " + newVersion + ", which will destroy all old data");
			// Drops and recreates the table from the current arrays, so the new schema matches
			// them and no old rows survive.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}
}
