/*
 * Keeps a local SQLite copy of passenger trips in a table named trip, and converts between its
 * rows, TripDto objects and the UserProtocol response types through ConvertTrip. open() must run
 * before any other call, because every method works through the database handle it sets. Server
 * data comes in through the createTrip variants or through syncronizeTrips, which empties the
 * table and refills it. Data goes out as single DTOs or as converted response lists.
 * rescueOperation and updateStatusForBrokenTrips share one status filter and one age cutoff: the
 * first resumes a recent unfinished trip, the second marks older unfinished trips CANCELED.
 */
package com.zenvobex.android.genericpassenger.sqlite.trip;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.bugsense.trace.BugSenseHandler;
import com.zenvobex.android.genericpassenger.Settings;
import com.zenvobex.backend.model.passenger.Trip;
import com.zenvobex.backend.service.UserProtocol;
import com.zenvobex.backend.service.UserProtocol.IdResponse;
import com.zenvobex.backend.service.UserProtocol.TripApiResponse;
import com.zenvobex.backend.service.UserProtocol.TripResponse;
import com.zenvobex.backend.service.UserProtocol.TripsResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * SimpleDateFormat is built here from a fixed pattern with the default locale, which is what the
 * suppressed lint check warns about.
 */
@SuppressLint("SimpleDateFormat")
public class TripDataSource {

	/**
	 * Null until open() runs. Every query, insert, update and delete uses it, so calling any of
	 * them first throws NullPointerException.
	 */
	private SQLiteDatabase database;
	private TripSQLiteHelper dbHelper;
	/**
	 * Columns requested by every query. cursorToTrip finds each column by name, so the order here
	 * does not matter. Any name it reads must appear here, though, or getColumnIndex returns -1
	 * and the read fails.
	 */
	private String[] allColumns = { 
            "_id",
            "creationDate",
            "placeFrom",
            "streetNumber",
            "placeFromFloor",
            "placeFromApt",
            "cityCode",
            "countryCode",
            "countryName",
            "placeFromLatitude",
            "placeFromLongitude", 
            "placeTo",
            "placetoStreetNumber",
            "placeToFloor",
            "placeToApt",
            "placeToLatitude",
            "placeToLongitude",
            "optionsMessaging",
            "optionsPet",
            "optionsAirConditioning",
            "optionsSmoker",
            "optionsSpecialAssistant",
            "optionsLuggage",
            "optionsAirport",
            "optionsInvoice",
            "optionsVip",
            "status",
            "comments",
            "favoriteName",
            "timeTravel",
            "companyName",
            "carBrand",
            "plateNumber",
            "driverName",
            "driverEmail",
            "lat",
            "lng",
            "carNumber",
            "model",
            "companyPhone",
            "rating"
    };


  /**
   * Only builds the helper; no database is opened until open() is called.
   */
  public TripDataSource(Context context) {
    dbHelper = new TripSQLiteHelper(context);
  }

  public void open() throws SQLException {
    // May let the helper create or upgrade the schema first; it throws if the database cannot be
    // opened for writing.
    database = dbHelper.getWritableDatabase();
  }

  public void close() {
    dbHelper.close();
  }

  /**
   * Inserts one row keyed by the DTO's own id, then returns a DTO rebuilt from the stored row. The
   * lat, lng and rating columns are not written here, so they start at whatever the table defines
   * for them.
   */
  public TripDto createTrip(TripDto trip) {
    ContentValues values = new ContentValues();
    values.put("_id", trip.getId());
    values.put("creationDate", trip.getCreationDate());
    values.put("placeFrom", trip.getPlaceFrom());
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
    values.put("plateNumber", trip.getPlateNumber());
    values.put("driverName", trip.getDriverName());
    values.put("driverEmail", trip.getDriverEmail());
    values.put("carNumber", trip.getCarNumber());
    values.put("model", trip.getModel());
    values.put("companyPhone", trip.getCompanyPhone());
    values.put("carBrand", trip.getCarBrand());
    values.put("optionsMessaging", trip.getOptionsMessaging());
    values.put("optionsPet", trip.getOptionsPet());
    values.put("optionsAirConditioning", trip.getOptionsAirConditioning());
    values.put("optionsSmoker", trip.getOptionsSmoker());
    values.put("optionsSpecialAssistant", trip.getOptionsSpecialAssistant());
    values.put("optionsLuggage", trip.getOptionsLuggage());
    values.put("optionsAirport", trip.getOptionsAirport());
    values.put("optionsInvoice", trip.getOptionsInvoice());
    values.put("optionsVip", trip.getOptionsVIP());

    // Reading the row back by _id means the returned object carries exactly what the table holds,
    // including columns this method did not set.
    database.insert("trip", null, values);
    Cursor cursor = database.query("trip",
        allColumns, "_id = " + trip.getId(), null,
        null, null, null);

    // The result is taken from the first row that matches the id.
    cursor.moveToFirst();
    TripDto newTripDto = cursorToTrip(cursor);
    cursor.close();
    return newTripDto;
  }
  
  /**
   * Converts the server response and rewrites the existing row with the same id. A trip with no
   * local row is not inserted.
   */
  public void updateTrip(UserProtocol.TripResponse resp) {

	  updateTrip(ConvertTrip.convertToTripDto(resp));

  }
  
  /**
   * Changes only the status column. An id with no matching row updates nothing and raises no
   * error.
   */
  public void updateStatus(String id, String status) {
	  
	  String strFilter = "_id=?";
	  String[] whereArgs = new String[1];
	  whereArgs[0]= id;	  
	  ContentValues args = new ContentValues();
	  args.put("status", status);
	  database.update("trip", args, strFilter, whereArgs);
  }
  
  /**
   * Rewrites only status, timeTravel and the company, driver and car fields that come with a trip
   * update. Addresses, options, model, carBrand and rating keep their stored values.
   */
  public void updateTripMessage(TripDto trip) {
	  
	  String strFilter = "_id=?";
	  String[] whereArgs = new String[1];
	  whereArgs[0]= String.valueOf(trip.getId());	  
	  ContentValues args = new ContentValues();
	  args.put("status", trip.getStatus());
	  args.put("timeTravel", trip.getTimeTravel());
	  args.put("companyName", trip.getCompanyName());	  
	  args.put("driverName", trip.getDriverName());
	  args.put("driverEmail", trip.getDriverEmail());
	  args.put("plateNumber", trip.getPlateNumber());
	  args.put("carNumber", trip.getCarNumber());
	  args.put("companyPhone", trip.getCompanyPhone());
	  database.update("trip", args, strFilter, whereArgs);
  }
  
  /**
   * The only method here that writes the rating column; createTrip and both updateTrip overloads
   * leave it untouched.
   */
  public void updateRating(String id, String rating) {
	  
	  String strFilter = "_id=?";
	  String[] whereArgs = new String[1];
	  whereArgs[0]= id;	  
	  ContentValues args = new ContentValues();
	  args.put("rating", rating);
	  database.update("trip", args, strFilter, whereArgs);
  }
  
  /**
   * Rewrites every column that createTrip sets except _id, which is used as the key. The lat, lng
   * and rating columns keep their stored values.
   */
  public void updateTrip(TripDto trip) {

	  String strFilter = "_id=?";
	  String[] whereArgs = new String[1];
	  whereArgs[0]= String.valueOf(trip.getId());	  
	  ContentValues args = new ContentValues();
	  args.put("creationDate", trip.getCreationDate());
	  args.put("placeFrom", trip.getPlaceFrom());
	  args.put("streetNumber", trip.getPlaceFromStreetNumber());
	  args.put("placeFromFloor", trip.getPlaceFromFloor());
	  args.put("placeFromApt", trip.getPlaceFromApt());
	  args.put("cityCode", trip.getCityCode());
	  args.put("countryCode", trip.getCountryCode());
	  args.put("countryName", trip.getCountryName());
	  args.put("placeFromLatitude", trip.getPlaceFromLatitude());
	  args.put("placeFromLongitude", trip.getPlaceFromLongitude());
	  args.put("placeTo", trip.getPlaceTo());
	  args.put("placetoStreetNumber", trip.getPlaceToStreetNumber());
	  args.put("placeToFloor", trip.getPlaceToFloor());
	  args.put("placeToApt", trip.getPlaceToApt());
	  args.put("placeToLatitude", trip.getPlaceToLatitude());
	  args.put("placeToLongitude", trip.getPlaceToLongitude());
	  args.put("status", trip.getStatus());
	  args.put("comments", trip.getComments());
	  args.put("favoriteName", trip.getFavoriteName());
	  args.put("timeTravel", trip.getTimeTravel());
	  args.put("companyName", trip.getCompanyName());	  
	  args.put("plateNumber", trip.getPlateNumber());
	  args.put("driverName", trip.getDriverName());
	  args.put("driverEmail", trip.getDriverEmail());
	  args.put("carNumber", trip.getCarNumber());
	  args.put("model", trip.getModel());
	  args.put("companyPhone", trip.getCompanyPhone());
	  args.put("carBrand", trip.getCarBrand());	  
	  args.put("optionsMessaging", trip.getOptionsMessaging());
	  args.put("optionsPet", trip.getOptionsPet());
	  args.put("optionsAirConditioning", trip.getOptionsAirConditioning());
	  args.put("optionsSmoker", trip.getOptionsSmoker());
	  args.put("optionsSpecialAssistant", trip.getOptionsSpecialAssistant());
	  args.put("optionsLuggage", trip.getOptionsLuggage());
	  args.put("optionsAirport", trip.getOptionsAirport());
	  args.put("optionsInvoice", trip.getOptionsInvoice());
	  args.put("optionsVip", trip.getOptionsVIP());
	  database.update("trip", args, strFilter, whereArgs);
	  
  }
  
  /**
   * Replaces the local table with the server's list. Nothing local survives, including ratings
   * saved through updateRating.
   */
  public void syncronizeTrips(TripsResponse response) {

	  List<TripApiResponse> operations = new ArrayList<TripApiResponse>();
	  operations.addAll(response.operations);

	  // Deleting first means each server operation can be inserted with its own _id without
	  // clashing with an old copy.
	  this.removeAll();
	  this.createTripsApi(operations);

  }
  
  /**
   * A null where clause deletes every row in the table.
   */
  public void removeAll(){

	  database.delete("trip", null, null);

  }

  /**
   * Each response is inserted and read back one at a time, in list order.
   */
  public void createTrips(List<TripResponse> resp) {

  	for (TripResponse tripResponse : resp) {

  		TripDto trip = ConvertTrip.convertToTripDto(tripResponse);
  		this.createTrip(trip);
  	}

  }
  
  /**
   * Same as createTrips but for API-shaped responses, which use a different converter.
   */
  public void createTripsApi(List<TripApiResponse> resp) {

	  	for (TripApiResponse tripResponse : resp) {

	  		TripDto trip = ConvertTrip.convertTripApiToTripDto(tripResponse);
	  		this.createTrip(trip);
	  	}

	  }
  
  /**
   * Converts a single response and returns the row as stored after insertion.
   */
  public TripDto createTrip(UserProtocol.TripResponse response) {

	  TripDto trip = ConvertTrip.convertToTripDto(response);

      return this.createTrip(trip);

  }

  /**
   * Builds the DTO from the id response together with the trip object, then inserts it like any
   * other trip.
   */
  public TripDto createTrip(IdResponse response, Trip encapsulatedTrip) {

	  TripDto trip = ConvertTrip.convertTripToTripDto(response, encapsulatedTrip);
      return this.createTrip(trip);

  }

  /**
   * The numeric id is placed straight into the where clause. The message is printed whether or not
   * a row matched.
   */
  public void deleteTrip(TripDto trip) {
    long id = trip.getId();
    System.out.println("TripDto deleted with id: " + id);
    database.delete("trip", "_id"
        + " = " + id, null);
  }

  /**
   * Returns every row, highest _id first. On an empty table moveToFirst leaves the cursor after
   * the last row, so the loop body never runs and the list is empty.
   */
  public List<TripDto> getAllTrips() {
    List<TripDto> trips = new ArrayList<TripDto>();

    Cursor cursor = database.query("trip",
        allColumns, null, null, null, null, "_id" + " DESC");

    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      TripDto trip = cursorToTrip(cursor);
      trips.add(trip);
      cursor.moveToNext();
    }
    // make sure to close the cursor
    if (!cursor.isClosed()) cursor.close();
    return trips;
  }
  
  /**
   * Returns null when no row has this id; the id is bound as a query argument.
   */
  public TripDto getTripDtoById(String id) {
	    TripDto trip = null;   
	    String strFilter = "_id"+"=?";
	    String[] whereArgs = new String[1];
	    whereArgs[0]= id;
	   
	    Cursor cursor = database.query("trip", allColumns, strFilter, whereArgs, null, null, null);
	    if(cursor.moveToFirst())
	    	trip = cursorToTrip(cursor);  
	    if (!cursor.isClosed()) cursor.close();

	    return trip;
	  }
  
  /**
   * Returns null when no local row has this id; otherwise it returns the stored row converted to
   * the response type.
   */
  public UserProtocol.TripResponse getTripById(String id) {
    TripDto trip = null;
    UserProtocol.TripResponse tripResponse = null;
    trip = this.getTripDtoById(id);

    if(trip != null)
      tripResponse = ConvertTrip.convertToTripResponse(trip);

    return tripResponse;
  }

  /**
   * An empty selection string adds no WHERE clause, so all rows are read, highest _id first. An
   * empty table returns an empty list without calling the converter.
   */
  public List<UserProtocol.TripResponse> getTrips() {
    List<TripDto> trips = new ArrayList<TripDto>();
    List<UserProtocol.TripResponse> tripResp = new ArrayList<>();
    Cursor cursor = database.query("trip",
        allColumns, "", null, null, null, "_id" + " DESC");

    if(cursor.moveToFirst()){
      while (!cursor.isAfterLast()) {
        TripDto trip = cursorToTrip(cursor);
        trips.add(trip);
        cursor.moveToNext();
      }
      // make sure to close the cursor
      if (!cursor.isClosed()) cursor.close();
      tripResp = ConvertTrip.convertToTripResponse(trips);
      return tripResp;
    }else{


      if (!cursor.isClosed()) cursor.close();
      return tripResp;

    }

  }
  
  /**
   * Orders by the creationDate text. With dates stored as yyyy-MM-dd HH:mm:ss, the form
   * rescueOperation parses, text order is chronological, so the newest trip comes first.
   */
  public List<TripApiResponse> getTripsApi() {
	  
    List<TripDto> trips = new ArrayList<TripDto>();
    List<TripApiResponse> tripResp = new ArrayList<>();

    Cursor cursor = database.query("trip",
        allColumns, "", null, null, null, "creationDate" + " DESC");
    if(cursor.moveToFirst()){


              while (!cursor.isAfterLast()) {
                TripDto trip = cursorToTrip(cursor);
                trips.add(trip);
                cursor.moveToNext();
              }
              // make sure to close the cursor
              if (!cursor.isClosed()) cursor.close();
              tripResp =  ConvertTrip.convertToTripApiResponse(trips);
              return tripResp;

    }else{

          if (!cursor.isClosed()) cursor.close();
          return tripResp;
    }

  }

  /**
   * The filter has exactly four placeholders, so the array passed in must hold four status values.
   * Rows whose status is NULL are left out too, because NULL NOT IN (...) is not true in SQL. No
   * ORDER BY is given, so the row order is not specified.
   */
  public List<TripApiResponse> getTripsApiByStatus(String[] whereForSelect){
    List<TripDto> trips = new ArrayList<TripDto>();
    List<TripApiResponse> tripResp = new ArrayList<>();

    Cursor cursor;

    String strFilter = "status" + " not in (?,?,?,?)";

    try {
       cursor = database.query("trip",
               allColumns, strFilter, whereForSelect, null, null, null);
    }catch (Exception ex){
        BugSenseHandler.sendException(ex);
        ex.printStackTrace();
        // the query failed: drop the matching rows and report nothing
        database.delete("trip", strFilter, whereForSelect);
        return new ArrayList<TripApiResponse>();
    }

    if(cursor.moveToFirst()){

          while (!cursor.isAfterLast()) {
            TripDto trip = cursorToTrip(cursor);
            trips.add(trip);
            cursor.moveToNext();
          }

          // make sure to close the cursor
          if (!cursor.isClosed()) cursor.close();
          tripResp =  ConvertTrip.convertToTripApiResponse(trips);
          return tripResp;

     }else{

          if (!cursor.isClosed()) cursor.close();
          return tripResp;
    }

  }

  // Returns the first unfinished trip created within the last TIME_DEAD_TRIP minutes, or null.
  public TripApiResponse rescueOperation(){

      // Cutoff example: with TIME_DEAD_TRIP at 30 and the clock at 12:00, the cutoff becomes 11:30
      // on the same day.
      Calendar currCal = Calendar.getInstance();
      currCal.add(Calendar.MINUTE, -Settings.CONFIG.TIME_DEAD_TRIP.intValue());
      // Trips in any of these four statuses count as finished; the query returns only the others.
      String[] whereForSelect = {"CANCELED","CANCELED_EMP","COMPLETED","CALIFICATED" };
      SimpleDateFormat df = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss" );

      // Returns the first qualifying trip in query order, not necessarily the newest one.
      for (TripApiResponse response : getTripsApiByStatus(whereForSelect)) {

          try {
              Date date = df.parse(response.creationDate);
              // Strictly after the cutoff: with the 11:30 cutoff, a trip created at 11:45 is
              // returned. One created at exactly 11:30 is neither rescued here nor canceled by
              // updateStatusForBrokenTrips. A date that cannot be parsed is reported and that trip
              // is skipped.
              if(date.after( currCal.getTime())){
                  return response;
              }
          }catch (ParseException e) {
              BugSenseHandler.sendException(e);
          }
      }

      return null;

  }

  /**
   * Uses the same filter and cutoff as rescueOperation, but marks each unfinished trip created
   * before the cutoff as CANCELED.
   */
  public void updateStatusForBrokenTrips(){

              Calendar currCal = Calendar.getInstance();
              currCal.add(Calendar.MINUTE, -Settings.CONFIG.TIME_DEAD_TRIP.intValue());
              String[] whereForSelect = {"CANCELED","CANCELED_EMP","COMPLETED","CALIFICATED" };
              SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

              for (TripApiResponse tripApi : getTripsApiByStatus(whereForSelect)) {

                  Date date;
                  try {
                      date = df.parse(tripApi.creationDate);
                      // Strictly before the cutoff: with an 11:30 cutoff, a trip created at 11:10
                      // is canceled, while one created at 11:45 stays as it is.
                      if(date.before( currCal.getTime())){

                          String strFilter = "_id=?";
                          String[] whereArgs = new String[1];
                          whereArgs[0]= tripApi.id;
                          ContentValues args = new ContentValues();
                          // CANCELED is one of the four excluded statuses, so a trip changed here
                          // is skipped by every later status query.
                          args.put("status", "CANCELED");
                          database.update("trip", args, strFilter, whereArgs);

                      }
                  }catch (ParseException e) {
                      BugSenseHandler.sendException(e);
                  }
               }

  }


  /**
   * Reads the row at the cursor's current position; the caller positions the cursor and closes it.
   */
  private TripDto cursorToTrip(Cursor cursor) {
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
    // Option flags come back as integers: only a stored 1 becomes true, and any other value
    // becomes false.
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
    trip.setPlateNumber(cursor.getString(cursor.getColumnIndex("plateNumber")));
    trip.setDriverName(cursor.getString(cursor.getColumnIndex("driverName")));
    trip.setDriverEmail(cursor.getString(cursor.getColumnIndex("driverEmail")));
    // The lat and lng columns are read here but never written by this class, so they hold only
    // what other code or the table itself puts there.
    trip.setDriverLatitude(cursor.getString(cursor.getColumnIndex("lat")));
    trip.setDriverLongitude(cursor.getString(cursor.getColumnIndex("lng")));
    trip.setCarNumber(cursor.getString(cursor.getColumnIndex("carNumber")));
    trip.setModel(cursor.getString(cursor.getColumnIndex("model")));
    trip.setCompanyPhone(cursor.getString(cursor.getColumnIndex("companyPhone")));
    trip.setRating(cursor.getString(cursor.getColumnIndex("rating")));

    return trip;
  }
}
