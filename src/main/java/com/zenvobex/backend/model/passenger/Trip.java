/*
 * Models a trip being built: pickup and destination addresses, comments, driver rating and
 * language, nine option flags, an amount and a scheduled date. A lazily created shared instance is
 * reached through getInstance and dropped by clear, while the public constructor still makes
 * independent objects. The class is Parcelable, writing fields in one fixed order and reading them
 * back in the same order so it can pass between Android components. OptionsRequestInfo reads the
 * flags back through the getters.
 */
package com.zenvobex.backend.model.passenger;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Trip implements Parcelable{


	private int driverRating;
	private int driverLanguage;
	private TripAddress addressFrom;
	private TripAddress addressTo;
	private String comments = "";
	private boolean mMessaging = false;
	private boolean mPet = false;
	private boolean mAirConditioning = false;
	private boolean mSmoker = false;
	private boolean mSpecialAssistant = false;
	private boolean mLuggage = false;
	private boolean mAirport = false;
	private boolean mInvoice = false;
	private boolean mVIP = false;
	private Double amount;
	private Date programmedDate;

	// singleton instance
	private static Trip _instance = null;

	public Trip() { 

	}

	/**
	 * The first call creates the shared Trip and every later call returns that same object until
	 * clear runs.
	 */
	public static Trip getInstance() {

		// lazy init
		if (_instance == null) {
			_instance = new Trip();
		}

		return _instance;
	}

	/**
	 * Only drops the shared reference; code still holding the old Trip keeps using it, and the
	 * next getInstance returns a fresh empty one.
	 */
	public static void clear() {
		_instance = null;
	}
	
	/**
	 * Never returns null: on first use an empty TripAddress is created and stored, so callers can
	 * set fields on the result and have them kept.
	 */
	public TripAddress getAddressFrom() {
		if (this.addressFrom == null) this.addressFrom = new TripAddress();
		return addressFrom;
	}

	/**
	 * Same lazy creation as getAddressFrom, for the destination.
	 */
	public TripAddress getAddressTo() {
		if (this.addressTo == null) this.addressTo = new TripAddress();
		return addressTo;
	}

	public String getComments() {
		return this.comments;
	}

	public int getDriverLanguage() {
		return this.driverLanguage;
	}

	public int getDriverRating() {
		return this.driverRating;
	}
	
	public boolean getMessaging() {
		return this.mMessaging;
	}
	
	public boolean getPet() {
		return this.mPet;
	}
	
	public boolean getAirConditioning() {
		return this.mAirConditioning;
	}
	
	public boolean getSmoker() {
		return this.mSmoker;
	}
	
	public boolean getSpecialAssistant() {
		return this.mSpecialAssistant;
	}
	
	public boolean getLuggage() {
		return this.mLuggage;
	}
	
	public boolean getAirport() {
		return this.mAirport;
	}
	
	public boolean getInvoice() {
		return this.mInvoice;
	}
	
	public boolean getVIP() {
		return this.mVIP;
	}

	public void setAddressFrom(TripAddress newAddressFrom) {
		this.addressFrom = newAddressFrom;
	}

	public void setAddressTo(TripAddress newAddressTo) {
		this.addressTo = newAddressTo;
	}

	public void setComments(String newComments) {
		this.comments = newComments;
	}

	public void setDriverLanguage(int newDriverLanguage) {
		this.driverLanguage = newDriverLanguage;
	}

	public void setDriverRating(int newDriverRating) {
		this.driverRating = newDriverRating;
	}
	
	/**
	 * The arguments must be passed in this exact order; swapping two of the same type compiles but
	 * sets the wrong options.
	 */
	public void setOptions(boolean newMessaging, boolean newPet, boolean newAirConditioning, boolean newSmoker, boolean newSpecialAssistant, boolean newLuggage, boolean newAirport, boolean newInvoice, boolean newVIP){
		mMessaging = newMessaging;
		mPet = newPet;
		mAirConditioning = newAirConditioning;
		mSmoker = newSmoker;
		mSpecialAssistant = newSpecialAssistant;
		mLuggage = newLuggage;
		mAirport = newAirport;
		mInvoice = newInvoice;
		mVIP = newVIP;
	}

	public Date getProgrammedDate() {
		return programmedDate;
	}

	public void setProgrammedDate(Date programmedDate) {
		this.programmedDate = programmedDate;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A null comment is written as an empty string, so it comes back as empty rather than
		// null.
		dest.writeString(comments != null ? comments : "");
		dest.writeInt(driverRating);
		dest.writeInt(driverLanguage);
		// Each flag is one byte, 1 or 0; the reading constructor treats any non-zero byte as true.
		dest.writeByte((byte) (mMessaging ? 1 : 0));
		dest.writeByte((byte) (mPet ? 1 : 0));
		dest.writeByte((byte) (mAirConditioning ? 1 : 0));
		dest.writeByte((byte) (mSmoker ? 1 : 0));
		dest.writeByte((byte) (mSpecialAssistant ? 1 : 0));
		dest.writeByte((byte) (mLuggage ? 1 : 0));
		dest.writeByte((byte) (mAirport ? 1 : 0));
		dest.writeByte((byte) (mInvoice ? 1 : 0));
		dest.writeByte((byte) (mVIP ? 1 : 0));
		// Each address writes its own fields through TripAddress.writeToParcel; a null address is
		// written as null and read back as null.
		dest.writeParcelable(addressFrom, flags);
		dest.writeParcelable(addressTo, flags);
		// The Date goes through Java serialization; amount is not written, so a copy rebuilt from
		// a parcel has a null amount.
		dest.writeSerializable(programmedDate);
	}
	
	/**
	 * Android looks up this public static field by name to rebuild Trip objects and arrays from a
	 * parcel.
	 */
	public static final Parcelable.Creator<Trip> CREATOR
    = new Parcelable.Creator<Trip>() {
        public Trip createFromParcel(Parcel in) {
            return new Trip(in);
        }

        public Trip[] newArray(int size) {
            return new Trip[size];
        }
    };
    
    /**
     * Reads in exactly the order writeToParcel writes; changing the order on one side only shifts
     * every later value into the wrong field.
     */
    private Trip(Parcel in) {
  
	    comments  = in.readString();
		driverRating = in.readInt();
		driverLanguage = in.readInt();
		mMessaging = in.readByte() != 0;
		mPet = in.readByte() != 0;
		mAirConditioning = in.readByte() != 0;
		mSmoker = in.readByte() != 0;
		mSpecialAssistant = in.readByte() != 0;
		mLuggage = in.readByte() != 0;
		mAirport = in.readByte() != 0;
		mInvoice = in.readByte() != 0;
		mVIP = in.readByte() != 0;
		// The TripAddress class loader is passed so the nested parcel can be resolved to that
		// class.
		addressFrom = in.readParcelable(TripAddress.class.getClassLoader());
		addressTo = in.readParcelable(TripAddress.class.getClassLoader());
		programmedDate = (Date) in.readSerializable();
		
	}

	public Double getAmount() {
		return amount;
	}

	public void setAmount(Double amount) {
		this.amount = amount;
	}
}
