/*
 * Keeps a local SQLite table of cities, opened through CitySQLiteHelper, and converts rows to and
 * from CityDto, with ConvertCity translating to and from the server's CityResponse. open must be
 * called before any other method, because they all use the database field it sets, and close
 * releases the helper. syncronizeCitys replaces the whole table with a server list by deleting
 * every row and then inserting each response. Rows are read back by position in cursorToCity, so
 * the order of allColumns and the order of its reads must stay in step.
 */
package com.zenvobex.android.genericpassenger.sqlite.city;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zenvobex.backend.service.UserProtocol.CityResponse;

import java.util.ArrayList;
import java.util.List;

public class CityDataSource {

	// Database fields
	private SQLiteDatabase database;
	private CitySQLiteHelper dbHelper;
	/**
	 * The order here (id, creation date, name, value) is the order cursorToCity reads by index.
	 */
	private String[] allColumns = { CitySQLiteHelper.COLUMN_ID,
			CitySQLiteHelper.COLUMN_CREATION_DATE, CitySQLiteHelper.COLUMN_NAME,
			CitySQLiteHelper.COLUMN_VALUE };

	public CityDataSource(Context context) {
		dbHelper = new CitySQLiteHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	
	/**
	 * Inserts the row and then reads it back by id, so the returned DTO holds what the table
	 * stored. database.insert reports a failure such as a duplicate id by returning -1, and that
	 * value is not checked here, so the read-back returns whichever row already has that id.
	 */
	public CityDto createCity(CityDto city) {
		ContentValues values = new ContentValues();
		values.put(CitySQLiteHelper.COLUMN_ID, city.getId());
		values.put(CitySQLiteHelper.COLUMN_CREATION_DATE, city.getCreationDate());
		values.put(CitySQLiteHelper.COLUMN_NAME, city.getName());
		values.put(CitySQLiteHelper.COLUMN_VALUE, city.getValue());
		values.put(CitySQLiteHelper.COLUMN_ID, city.getId());

		database.insert(CitySQLiteHelper.TABLE_CITY, null,
				values);
		Cursor cursor = database.query(CitySQLiteHelper.TABLE_CITY,
				allColumns, CitySQLiteHelper.COLUMN_ID + " = " + city.getId(), null,
				null, null, null);

		cursor.moveToFirst();
		CityDto newCityDto = cursorToCity(cursor);
		cursor.close();
		return newCityDto;
	}
	

	/**
	 * ConvertCity.convertToCityDto does not set a creation date, so this update writes whatever
	 * CityDto holds for it when unset.
	 */
	public void updateCity(CityResponse resp)
	{
		updateCity(ConvertCity.convertToCityDto(resp));
	}
	
	/**
	 * Writes the same three columns as updateCity(CityDto). The id is used only to select the row
	 * and is never changed.
	 */
	public void updateCityMessage(CityDto city) {
		String strFilter = "_id=?";
		
		String[] args = new String[] {String.valueOf(city.getId())};
		
		ContentValues values = new ContentValues();		
		values.put(CitySQLiteHelper.COLUMN_CREATION_DATE, city.getCreationDate());
		values.put(CitySQLiteHelper.COLUMN_NAME, city.getName());
		values.put(CitySQLiteHelper.COLUMN_VALUE, city.getValue());		
		database.update(CitySQLiteHelper.TABLE_CITY, values, strFilter, args);
	}
	
	
	/**
	 * Matches the row through a bound _id argument. If no row has that id, nothing is updated and
	 * no error is raised.
	 */
	public void updateCity(CityDto city) {
		String strFilter = "_id=?";
		
		String[] args = new String[] {String.valueOf(city.getId())};
		
		ContentValues values = new ContentValues();		
		values.put(CitySQLiteHelper.COLUMN_CREATION_DATE, city.getCreationDate());
		values.put(CitySQLiteHelper.COLUMN_NAME, city.getName());
		values.put(CitySQLiteHelper.COLUMN_VALUE, city.getValue());		
		database.update(CitySQLiteHelper.TABLE_CITY, values, strFilter, args);
	}
	
	

	/**
	 * removeAll runs first so that ids left from the previous list cannot collide with the new
	 * inserts on the primary key.
	 */
	public void syncronizeCitys(List<CityResponse> response) {
		removeAll();
		createCitys(response);
	}
	
	
	
	public void removeAll() {
		database.delete(CitySQLiteHelper.TABLE_CITY, null, null);
	}
	
	
	public void createCitys(List<CityResponse> resp) {
		for(CityResponse cityResponse : resp)
		{
			CityDto city = ConvertCity.convertToCityDto(cityResponse);
			createCity(city);
		}
	}
	
	public CityDto createCity(CityResponse response)
	{
		return createCity(ConvertCity.convertToCityDto(response));
	}

	/**
	 * Deletes by primary key after logging the id to standard output.
	 */
	public void deleteCity(CityDto city) {
		long id = city.getId();
		System.out.println("CityDto deleted with id: " + id);
		database.delete(CitySQLiteHelper.TABLE_CITY, CitySQLiteHelper.COLUMN_ID
				+ " = " + id, null);
	}

	/**
	 * An empty table gives an empty list, because isAfterLast is true straight away when the
	 * cursor has no rows.
	 */
	public List<CityDto> getAllCitys() {
		List<CityDto> cities = new ArrayList<CityDto>();

		Cursor cursor = database.query(CitySQLiteHelper.TABLE_CITY,
				allColumns, null, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			CityDto city = cursorToCity(cursor);
			cities.add(city);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return cities;
	}

	/**
	 * The string id is bound to the _id filter, so "7" matches the row with id 7 and a non-numeric
	 * id matches no row.
	 */
	public CityResponse getCityById(String id)
	{
		String strFilter = "_id=?";
		CityResponse ans;
		
		String[] args = new String[] {id};
		
		Cursor cursor = database.query(CitySQLiteHelper.TABLE_CITY,
				allColumns, strFilter, args, null, null, null);
		// an unknown id falls back to an empty response
		if(cursor != null && cursor.moveToFirst())
		{
			CityDto city = cursorToCity(cursor);
			ans = ConvertCity.convertToCityResponse(city);			
		}
		else
		{
			ans = new CityResponse();
		}		
		if (cursor != null) cursor.close();
		return ans;
	}
	
	
	/**
	 * Reads columns by index starting at 0. Adding a column to allColumns needs a matching read
	 * here at the same position.
	 */
	private CityDto cursorToCity(Cursor cursor) {
		CityDto city = new CityDto();
		int x = 0;
		city.setId(cursor.getLong(x++));
		city.setCreationDate(cursor.getString(x++));
		city.setName(cursor.getString(x++));
		city.setValue(cursor.getString(x++));		
		return city;
	}

}
