/*
 * Holds one trip record as plain mutable fields: pickup and destination addresses with their
 * coordinates, ride option flags, status, a favourite label, and the assigned car, company and
 * driver details. The no-argument constructor fills every field except id and countryName with an
 * empty string or false, so most getters return a non-null value on a fresh object. Each field is
 * then read or written through its own getter and setter. compareTo orders trips by id first and
 * then by a fixed chain of text fields, so id and those fields must be non-null on both trips
 * before they are compared or sorted.
 */
package com.zenvobex.android.genericpassenger.sqlite.trip;

/**
 * The natural order uses only id and nine text fields, so two trips that differ only in options,
 * coordinates, car or driver data compare as 0.
 */
public class TripDto implements Comparable<TripDto>{
	/**
	 * Boxed and left null by the constructor until setId is called; compareTo reads it first, so
	 * it must be set on both trips before comparing.
	 */
	private Long id;
	
	private String creationDate;
	private String placeFrom;
	private String placeFromStreetNumber;
	private String placeFromFloor;
	private String placeFromApt;
	private String countryCode;
	private String cityCode;
	/**
	 * Unlike the other text fields, this one is not initialised by the constructor and stays null
	 * until setCountryName runs.
	 */
	private String countryName;
	/**
	 * Coordinates are kept as strings, and an empty string means no value has been set.
	 */
	private String placeFromLatitude;
	private String placeFromLongitude;
	private String placeTo;
	private String placeToStreetNumber;
	private String placeToFloor;
	private String placeToApt;
	private String placeToLatitude;
	private String placeToLongitude;
	/**
	 * Boxed option flags; the constructor sets each to false, and the setters store whatever is
	 * passed, including null.
	 */
	private Boolean optionsMessaging;
	private Boolean optionsPet;
	private Boolean optionsAirConditioning;
	private Boolean optionsSmoker;
	private Boolean optionsSpecialAssistant;
	private Boolean optionsLuggage;
	private Boolean optionsAirport;
	private Boolean optionsInvoice;
	private Boolean optionsVIP;
	private String status;
	private String comments;
	private String favoriteName;
	private String timeTravel;
	private String companyName;
	private String plateNumber;
	private String carBrand;
	private String driverName;
	private String driverEmail;
	private String driverLatitude;
	private String driverLongitude;
	private String carNumber;
	private String model;
	private String rating;
	private String companyPhone;

	/**
	 * Empty-string defaults let compareTo's text comparisons run on a new object without null
	 * checks on those fields; id still has to be set separately.
	 */
	public TripDto() {
		creationDate = "";
		placeFrom = "";
		placeFromStreetNumber = "";
		placeFromFloor = "";
		placeFromApt = "";
		countryCode = "";
		cityCode = "";
		placeFromLatitude = "";
		placeFromLongitude = "";
		placeTo = "";
		placeToStreetNumber = "";
		placeToFloor = "";
		placeToApt = "";
		placeToLatitude = "";
		placeToLongitude = "";
		comments = "";
		status = "";
		favoriteName = "";
		timeTravel = "";
		companyName = "";
		plateNumber = "";
		carBrand = "";
		driverName = "";
		// The driver email and coordinates go through setters that only assign, so the result is
		// the same as the direct assignments around them.
		setDriverEmail("");
		carNumber = "";
		model = "";
		rating = "";
		companyPhone = "";
		setDriverLatitude("");
		setDriverLongitude("");
		optionsMessaging = false;
		optionsPet = false;
		optionsAirConditioning = false;
		optionsSmoker = false;
		optionsSpecialAssistant = false;
		optionsLuggage = false;
		optionsAirport = false;
		optionsInvoice = false;
		optionsVIP = false;
	}

	public String getPlaceFromStreetNumber() {
		return placeFromStreetNumber;
	}
	public String getPlaceToStreetNumber() {
		return placeToStreetNumber;
	}
	public String getCountryCode() {
		return countryCode;
	}
	public String getCityCode() {
		return cityCode;
	}
	public void setPlaceFromStreetNumber(String number) {
		placeFromStreetNumber = number;
	}
	public void setPlaceToStreetNumber(String number) {
		placeToStreetNumber = number;
	}
	public void setCountryCode(String code) {
		countryCode = code;
	}
	public void setCityCode(String code) {
		cityCode = code;
	}

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public void setPlateNumber(String patente) {
        this.plateNumber = patente;
    }

    public String getCarBrand() {
        return carBrand;
    }

    public void setCarBrand(String marca) {
        this.carBrand = marca;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public void setCarNumber(String number) {
        this.carNumber = number;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getCompanyPhone() {
        return companyPhone;
    }

    public void setCompanyPhone(String companyPhone) {
        this.companyPhone = companyPhone;
    }

    public String getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}

	public String getPlaceFrom() {
		return placeFrom;
	}

	public void setPlaceFrom(String placeFrom) {
		this.placeFrom = placeFrom;
	}

	public String getPlaceFromFloor() {
		return placeFromFloor;
	}

	public void setPlaceFromFloor(String floor) {
		placeFromFloor = floor;
	}

	public String getPlaceFromApt() {
		return placeFromApt;
	}

	public void setPlaceFromApt(String apt) {
		placeFromApt = apt;
	}

	public String getPlaceTo() {
		return placeTo;
	}

	public void setPlaceTo(String placeTo) {
		this.placeTo = placeTo;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getFavoriteName() {
		return favoriteName;
	}

	public void setFavoriteName(String favoriteName) {
		this.favoriteName = favoriteName;
	}

	public String getTimeTravel() {
		return timeTravel;
	}

	public void setTimeTravel(String timeTravel) {
		this.timeTravel = timeTravel;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getPlaceToFloor() {
		return placeToFloor;
	}

	public void setPlaceToFloor(String newPlaceToFloor) {
		this.placeToFloor = newPlaceToFloor;
	}

	public String getPlaceToApt() {
		return placeToApt;
	}

	/**
	 * Writes the same field that getPlaceToApt reads, despite the different method name.
	 */
	public void setPlaceToApartment(String newPlaceToApartment) {
		this.placeToApt = newPlaceToApartment;
	}

	public Boolean getOptionsMessaging() {
		return optionsMessaging;
	}

	public void setOptionsMessaging(Boolean newOptionsMessaging) {
		this.optionsMessaging = newOptionsMessaging;
	}

	public Boolean getOptionsPet() {
		return optionsPet;
	}

	public void setOptionsPet(Boolean newOptionsPet) {
		this.optionsPet = newOptionsPet;
	}

	public Boolean getOptionsAirConditioning() {
		return optionsAirConditioning;
	}

	public void setOptionsAirConditioning(Boolean newOptionsAirConditioning) {
		this.optionsAirConditioning = newOptionsAirConditioning;
	}

	public Boolean getOptionsSmoker() {
		return optionsSmoker;
	}

	public void setOptionsSmoker(Boolean newOptionsSmoker) {
		this.optionsSmoker = newOptionsSmoker;
	}

	public Boolean getOptionsSpecialAssistant() {
		return optionsSpecialAssistant;
	}

	public void setOptionsSpecialAssistant(Boolean newOptionsSpecialAssistant) {
		this.optionsSpecialAssistant = newOptionsSpecialAssistant;
	}

	public Boolean getOptionsLuggage() {
		return optionsLuggage;
	}

	public void setOptionsLuggage(Boolean newOptionsLuggage) {
		this.optionsLuggage = newOptionsLuggage;
	}
	public Boolean getOptionsAirport() {
		return optionsAirport;
	}

	public void setOptionsAirport(Boolean optionsAirport) {
		this.optionsAirport = optionsAirport;
	}
	public Boolean getOptionsInvoice() {
		return optionsInvoice;
	}

	public void setOptionsInvoice(Boolean optionsInvoice) {
		this.optionsInvoice = optionsInvoice;
	}
	
	public Boolean getOptionsVIP() {
		return optionsVIP;
	}

	public void setOptionsVIP(Boolean optionsVIP) {
		this.optionsVIP = optionsVIP;
	}
	public String getDriverName() {
		return driverName;
	}

	public void setDriverName(String name) {
		this.driverName = name;
	}
	public String getPlaceFromLongitude() {
		return placeFromLongitude;
	}

	public String getPlaceToLongitude() {
		return placeToLongitude;
	}

	public void setPlaceFromLongitude(String longitude) {
		this.placeFromLongitude = longitude;
	}

	public void setPlaceToLongitude(String longitude) {
		this.placeToLongitude = longitude;
	}

	public String getPlaceFromLatitude() {
		return placeFromLatitude;
	}

	public String getPlaceToLatitude() {
		return placeToLatitude;
	}

	public void setPlaceFromLatitude(String latitude) {
		this.placeFromLatitude = latitude;
	}

	public void setPlaceToLatitude(String latitude) {
		this.placeToLatitude = latitude;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}
	
	public String getCountryName() {
		return countryName;
	}
	public void setRating(String rating) {
		this.rating = rating;
	}
	
	public String getRating() {
		return rating;
	}

	/**
	 * Compares field by field and stops at the first non-zero result, in this order: id,
	 * creationDate, placeFrom, placeToFloor, placeToApt, placeTo, comments, status, favoriteName,
	 * timeTravel. Text fields compare lexicographically with String.compareTo, so a creationDate
	 * of "10" sorts before "9". A null in any of these fields on either trip throws
	 * NullPointerException.
	 */
	@Override
	public int compareTo(TripDto another) {
		int retVal = 0;
		// Example: ids 4 and 7 give a negative result here and no later field is read; only equal
		// ids fall through to creationDate.
		retVal = this.id.compareTo(another.id);
		if(retVal==0){
			retVal = this.creationDate.compareTo(another.creationDate);
			if(retVal==0){
				retVal = this.placeFrom.compareTo(another.placeFrom);
				if(retVal==0){
					// Destination floor and apartment take precedence over the destination address
					// itself, so with equal earlier fields floor "1" sorts before floor "2"
					// whatever placeTo holds.
					retVal = this.placeToFloor.compareTo(another.placeToFloor);
					if(retVal==0){
						retVal = this.placeToApt.compareTo(another.placeToApt);
						if(retVal==0){
							retVal = this.placeTo.compareTo(another.placeTo);
							if(retVal==0){
								retVal = this.comments.compareTo(another.comments);
								if(retVal==0){
									retVal = this.status.compareTo(another.status);
									if(retVal==0){
										retVal = this.favoriteName.compareTo(another.favoriteName);
										if(retVal==0){
											retVal = this.timeTravel.compareTo(another.timeTravel);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		// Zero only when id and all nine compared text fields are equal.
		return retVal;
	}

    /**
     * Driver position, stored as text like the pickup and destination coordinates and empty until
     * set.
     */
    public String getDriverLongitude() {
        return driverLongitude;
    }

    public void setDriverLongitude(String driverLongitude) {
        this.driverLongitude = driverLongitude;
    }

    public String getDriverLatitude() {
        return driverLatitude;
    }

    public void setDriverLatitude(String driverLatitude) {
        this.driverLatitude = driverLatitude;
    }

	public String getDriverEmail() {
		return driverEmail;
	}

	public void setDriverEmail(String driverEmail) {
		this.driverEmail = driverEmail;
	}
}
