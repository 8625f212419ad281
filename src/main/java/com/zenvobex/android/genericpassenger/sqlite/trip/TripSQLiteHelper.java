/*
 * Defines the SQLite schema for stored trips and lets Android's SQLiteOpenHelper create or rebuild
 * it. The column name constants give the trip fields their column names, with boolean ride options
 * declared as integers and everything else, coordinates included, as text. The table is created
 * the first time trip.db is opened. Whenever the stored schema version is lower than
 * DATABASE_VERSION, the table is dropped and recreated empty, so an upgrade carries no rows
 * across.
 */
package com.zenvobex.android.genericpassenger.sqlite.trip;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class TripSQLiteHelper extends SQLiteOpenHelper {
	public static final String TABLE_TRIPS = "trip";
	/**
	 * Declared integer primary key, which in SQLite makes it an alias of the rowid, so an insert
	 * without it gets a new id assigned automatically.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_CREATION_DATE = "creationDate";
	public static final String COLUMN_PLACE_FROM = "placeFrom";
	public static final String COLUMN_PLACE_FROM_APT = "placeFromApt";
    /**
     * Column names do not always match TripDto field names: the pickup street number is stored as
     * streetNumber and the driver coordinates as lat and lng.
     */
    public static final String COLUMN_PLACE_FROM_STNUM = "streetNumber";
	public static final String COLUMN_PLACE_FROM_FLOOR = "placeFromFloor";
	public static final String COLUMN_CITY_CODE = "cityCode";
	public static final String COLUMN_COUNTRY_CODE = "countryCode";
    public static final String COLUMN_COUNTRY_NAME = "countryName";
	public static final String COLUMN_PLACE_FROM_LATITUDE = "placeFromLatitude";
	public static final String COLUMN_PLACE_FROM_LONGITUDE = "placeFromLongitude";
	public static final String COLUMN_PLACE_TO = "placeTo";
	public static final String COLUMN_PLACE_TO_STNUM = "placetoStreetNumber";
	public static final String COLUMN_PLACE_TO_APT = "placeToApt";
	public static final String COLUMN_PLACE_TO_FLOOR = "placeToFloor";
	public static final String COLUMN_PLACE_TO_LATITUDE = "placeToLatitude";
	public static final String COLUMN_PLACE_TO_LONGITUDE = "placeToLongitude";
    /**
     * Option columns are declared integer because SQLite has no boolean column type.
     */
    public static final String COLUMN_OPTIONS_INVOICE = "optionsInvoice";
    public static final String COLUMN_OPTIONS_AIRPORT = "optionsAirport";
	public static final String COLUMN_OPTIONS_LUGGAGE = "optionsLuggage";
	public static final String COLUMN_OPTIONS_SPECIAL_ASSISTANT = "optionsSpecialAssistant";
	public static final String COLUMN_OPTIONS_MESSAGING = "optionsMessaging";
	public static final String COLUMN_OPTIONS_PET = "optionsPet";
	public static final String COLUMN_OPTIONS_AIR_CONDITIONING = "optionsAirConditioning";
	public static final String COLUMN_OPTIONS_SMOKER = "optionsSmoker";
    public static final String COLUMN_OPTIONS_VIP = "optionsVip";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_COMMENTS = "comments";
	public static final String COLUMN_FAVORITE_NAME = "favoriteName";
	public static final String COLUMN_TIME_TRAVEL = "timeTravel";
	public static final String COLUMN_CAR_BRAND = "carBrand";
	public static final String COLUMN_PLATE_NUMBER = "plateNumber";
	public static final String COLUMN_COMPANY_NAME = "companyName";
	public static final String COLUMN_DRIVER_NAME = "driverName";
	public static final String COLUMN_DRIVER_EMAIL = "driverEmail";
	public static final String COLUMN_DRIVER_LAT = "lat";
	public static final String COLUMN_DRIVER_LNG = "lng";
	public static final String COLUMN_CAR_NUMBER = "carNumber";
	public static final String COLUMN_MODEL = "model";
	public static final String COLUMN_COMPANY_PHONE = "companyPhone";
	public static final String COLUMN_RATING = "rating";

	/**
	 * Built once, when the class loads, by string concatenation. A change here reaches devices
	 * that already have the database only through onUpgrade, which needs DATABASE_VERSION raised.
	 */
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_TRIPS + "(" + COLUMN_ID
			+ " integer primary key, " + COLUMN_CREATION_DATE + " text "
			+ "," + COLUMN_PLACE_FROM + " text "  + "," + COLUMN_PLACE_FROM_STNUM + " text "
			+ "," + COLUMN_PLACE_FROM_FLOOR + " text "  + "," + COLUMN_PLACE_FROM_APT + " text "
			+ "," + COLUMN_CITY_CODE + " text "  + "," + COLUMN_COUNTRY_CODE + " text "
            + "," + COLUMN_COUNTRY_NAME + " text "
			+ ","
						+ COLUMN_PLACE_FROM_LONGITUDE + " text " + "," + COLUMN_PLACE_FROM_LATITUDE + " text "
			+ "," + COLUMN_PLACE_TO + " text "  + "," + COLUMN_PLACE_TO_STNUM + " text "
			+ ","
			+ " text " + "," + COLUMN_PLACE_TO_FLOOR + " text "
			+ "," + COLUMN_PLACE_TO_APT + " text " + ","
			+ COLUMN_PLACE_TO_LATITUDE + " text " + ","
			+ COLUMN_PLACE_TO_LONGITUDE + " text "
			+ "," + COLUMN_OPTIONS_MESSAGING
			+ " integer " + "," + COLUMN_OPTIONS_PET
			+ " integer " + "," + COLUMN_OPTIONS_AIR_CONDITIONING
			+ " integer " + "," + COLUMN_OPTIONS_SMOKER
			+ " integer " + "," + COLUMN_OPTIONS_SPECIAL_ASSISTANT
			+ " integer " + "," + COLUMN_OPTIONS_LUGGAGE
			+ " integer " + "," + COLUMN_OPTIONS_AIRPORT
			+ " integer " + "," + COLUMN_OPTIONS_INVOICE
			+ " integer " + "," + COLUMN_OPTIONS_VIP
			+ " integer " + "," + COLUMN_STATUS + " text "
			+ "," + COLUMN_COMMENTS + " text "
			+ "," + COLUMN_FAVORITE_NAME + " text "
			+ "," + COLUMN_TIME_TRAVEL + " text "
			+ "," + COLUMN_COMPANY_NAME + " text "
			+ "," + COLUMN_CAR_BRAND + " text "
			+ "," + COLUMN_PLATE_NUMBER + " text "
			+ "," + COLUMN_DRIVER_NAME + " text "
			+ "," + COLUMN_DRIVER_EMAIL + " text "
			+ "," + COLUMN_DRIVER_LAT + " text "
			+ "," + COLUMN_DRIVER_LNG + " text "
			+ "," + COLUMN_CAR_NUMBER + " text "
			+ "," + COLUMN_MODEL + " text "
			+ "," + COLUMN_COMPANY_PHONE + " text "
			+ "," + COLUMN_RATING + " text " + ");";

	private static final String DATABASE_NAME = "trip.db";
	/**
	 * Raising this number triggers onUpgrade on devices that already hold the database; lowering
	 * it makes SQLiteOpenHelper's default onDowngrade throw.
	 */
	private static final int DATABASE_VERSION = 17;

	public TripSQLiteHelper(Context context) {
		// A null cursor factory selects the default cursors; the file is opened lazily by the
		// first getReadableDatabase or getWritableDatabase call.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Runs only when trip.db does not exist yet, inside the transaction SQLiteOpenHelper opens
		// for setup.
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TripSQLiteHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		// Dropping instead of altering means every stored trip is lost, e.g. a device at version
		// 16 ends with an empty table at version 17.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRIPS);
		// Recreates the table from the current DATABASE_CREATE so the schema matches
		// DATABASE_VERSION.
		onCreate(db);
	}

}
