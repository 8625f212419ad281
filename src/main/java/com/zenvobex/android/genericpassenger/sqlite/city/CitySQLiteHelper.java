/*
 * Defines the city table's name and columns and lets Android's SQLiteOpenHelper create city.db on
 * first open and rebuild it when the version changes. CityDataSource uses these constants to build
 * every query, so renaming one here changes the SQL it runs.
 */
package com.zenvobex.android.genericpassenger.sqlite.city;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CitySQLiteHelper extends SQLiteOpenHelper {

	public static final String TABLE_CITY = "city";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_VALUE = "value";
	public static final String COLUMN_CREATION_DATE = "creationDate";

	
	
	
	private static final String DATABASE_NAME = "city.db";
	/**
	 * Raising this number makes onUpgrade run, which drops the table and every cached city before
	 * creating it again.
	 */
	private static final int DATABASE_VERSION = 1;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " + TABLE_CITY + "(" 
			+ COLUMN_ID +" integer primary key, " 
			+ COLUMN_CREATION_DATE + " text ," 
			+ COLUMN_NAME + " text ," 
			+ COLUMN_VALUE + " text " + ");";


	public CitySQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(CitySQLiteHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CITY);
		onCreate(db);
	}

}
