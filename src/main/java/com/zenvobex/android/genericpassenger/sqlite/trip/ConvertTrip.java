/*
 * Maps trip data between the server's protocol types (TripResponse, TripApiResponse, IdResponse),
 * the domain Trip and the TripDto kept for local storage. Inbound conversions copy fields and
 * parse string ids into longs. The two built from a newly created trip set the creation date to
 * the current time, and the Trip-based one also sets the status to PENDING. Outbound conversions
 * rebuild nested address and driver objects and attach the driver only when its company name is
 * non-empty. The list variants apply the single-item conversion to each element in order.
 */
package com.zenvobex.android.genericpassenger.sqlite.trip;

import com.zenvobex.backend.Utils;
import com.zenvobex.backend.model.passenger.Trip;
import com.zenvobex.backend.service.UserProtocol.AddressApiResponse;
import com.zenvobex.backend.service.UserProtocol.DriverApiResponse;
import com.zenvobex.backend.service.UserProtocol.IdResponse;
import com.zenvobex.backend.service.UserProtocol.OptionsApiResponse;
import com.zenvobex.backend.service.UserProtocol.TaxiResponse;
import com.zenvobex.backend.service.UserProtocol.TripApiResponse;
import com.zenvobex.backend.service.UserProtocol.TripResponse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class ConvertTrip {

	/**
	 * Copies the origin's street text, apartment and floor, plus the destination text. Coordinates
	 * and trip options are not read from a TripResponse.
	 */
	public static TripDto convertToTripDto(TripResponse response) {
		TripDto dto = new TripDto();

		dto.setComments(response.comments);
		dto.setCreationDate(response.creationDate);
		dto.setPlaceFromApt(response.depto);
		dto.setFavoriteName(response.favoriteName);
		dto.setId(Long.valueOf(response.opid));
		dto.setPlaceFromFloor(response.piso);
		dto.setPlaceFrom(response.placeFrom);
		dto.setPlaceTo(response.placeTo);
		dto.setStatus(response.status);

		// Driver details, and timeTravel with them, are copied only when a taxista exists with a
		// company phone and a non-empty company name; otherwise those DTO fields stay unset.
		if ((response.taxista != null)
				&& (response.taxista.companyPhone != null)
				&& (response.taxista.empresa != null)
				&& (!response.taxista.empresa.equals(""))) {
			dto.setCompanyName(response.taxista.empresa);
			dto.setPlateNumber(response.taxista.patente);
			dto.setDriverName(response.taxista.nombre);
			dto.setCarNumber(response.taxista.numeroMovil);
			dto.setModel(response.taxista.modelo);
			dto.setCompanyPhone(response.taxista.companyPhone);
			dto.setCarBrand(response.taxista.marca);
			dto.setTimeTravel(response.timeTravel);
			dto.setDriverEmail(response.taxista.email);
		}

		return dto;
	}

	/**
	 * Builds the DTO for a trip just requested on the device. Addresses and options come from
	 * trip, and only the operation id comes from the server's IdResponse.
	 */
	public static TripDto convertTripToTripDto(IdResponse response, Trip trip) {
		TripDto dto = new TripDto();

		dto.setComments(trip.getComments());
		dto.setPlaceFrom(trip.getAddressFrom().getStreet());
		dto.setPlaceFromStreetNumber(trip.getAddressFrom().getStreetNumber());
		dto.setPlaceFromApt(trip.getAddressFrom().getApartment());
		dto.setPlaceFromFloor(trip.getAddressFrom().getFloor());
		// Origin coordinates are required here, because toString is called on them with no null
		// check.
		dto.setPlaceFromLatitude(trip.getAddressFrom().getLatitude().toString());
		dto.setPlaceFromLongitude(trip.getAddressFrom().getLongitude()
				.toString());
		dto.setPlaceTo(trip.getAddressTo().getStreet());
		dto.setPlaceToStreetNumber(trip.getAddressTo().getStreetNumber());

		// Destination coordinates are optional, but only the latitude is checked, so a present
		// latitude needs a present longitude.
		Double toLat = trip.getAddressTo().getLatitude();
		if (toLat != null) {
			dto.setPlaceToLatitude(toLat.toString());
			dto.setPlaceToLongitude(trip.getAddressTo().getLongitude()
					.toString());
		}

		dto.setStatus("PENDING");
		// creation date is the current time
		final Calendar cal = Calendar.getInstance();
		dto.setCreationDate(Utils.convertDateToString(cal.getTime()));

		// Long.valueOf turns the server's opId "345" into 345L and throws NumberFormatException if
		// the id is not numeric.
		dto.setId(Long.valueOf(response.opId));

		dto.setOptionsMessaging(trip.getMessaging());
		dto.setOptionsPet(trip.getPet());
		dto.setOptionsAirConditioning(trip.getAirConditioning());
		dto.setOptionsSmoker(trip.getSmoker());
		dto.setOptionsSpecialAssistant(trip.getSpecialAssistant());
		dto.setOptionsLuggage(trip.getLuggage());
		dto.setOptionsAirport(trip.getAirport());
		dto.setOptionsInvoice(trip.getInvoice());
		dto.setOptionsVIP(trip.getVIP());

		return dto;
	}

	/**
	 * For a scheduled trip, programmedDate replaces the current-time creation date exactly as
	 * given, without parsing.
	 */
	public static TripDto convertTripToTripDto(IdResponse response, Trip trip,
			String programmedDate) {
		TripDto ans = convertTripToTripDto(response, trip);
		ans.setCreationDate(programmedDate);
		return ans;
	}

	/**
	 * Street and number are joined into one place string, so "Main" and "12" become "Main 12", and
	 * the separate street-number fields stay unset. Origin coordinates, status and options must be
	 * non-null, because they are dereferenced directly.
	 */
	public static TripDto convertTripApiToTripDto(TripApiResponse tripApi) {
		TripDto dto = new TripDto();

		dto.setComments(tripApi.comments);
		dto.setPlaceFrom(tripApi.addressFrom.street + " "
				+ tripApi.addressFrom.streetNumber);
		dto.setPlaceFromApt(tripApi.addressFrom.appartment);
		dto.setPlaceFromFloor(tripApi.addressFrom.floor);
		dto.setPlaceFromLatitude(tripApi.addressFrom.lat.toString());
		dto.setPlaceFromLongitude(tripApi.addressFrom.lng.toString());
		dto.setPlaceTo(tripApi.addressTo.street + " "
				+ tripApi.addressTo.streetNumber);

		Double toLat = tripApi.addressTo.lat;
		if (toLat != null) {
			dto.setPlaceToLatitude(toLat.toString());
			dto.setPlaceToLongitude(tripApi.addressTo.lng.toString());
		}

		dto.setStatus(tripApi.status.toString());
		// creation date is the current time, in the same format as requests made on the device
		final Date newDate = new Date();
		dto.setCreationDate(Utils.convertDateToString(newDate));

		dto.setId(Long.valueOf(tripApi.id));

		dto.setOptionsMessaging(tripApi.options.messaging);
		dto.setOptionsPet(tripApi.options.pet);
		dto.setOptionsAirConditioning(tripApi.options.airConditioning);
		dto.setOptionsSmoker(tripApi.options.smoker);
		dto.setOptionsSpecialAssistant(tripApi.options.specialAssistant);
		dto.setOptionsLuggage(tripApi.options.luggage);
		dto.setOptionsAirport(tripApi.options.airport);
		dto.setOptionsInvoice(tripApi.options.invoice);
		dto.setOptionsVIP(tripApi.options.vip);

		return dto;
	}

	/**
	 * Converts each element in order; an empty list gives an empty list.
	 */
	public static List<TripDto> convertToTripDto(List<TripResponse> response) {
		List<TripDto> dtos = new ArrayList<TripDto>();
		for (TripResponse tripResponse : response) {
			dtos.add(convertToTripDto(tripResponse));
		}
		return dtos;
	}

	public static List<TripResponse> convertToTripResponse(List<TripDto> response) {
		List<TripResponse> dtos = new ArrayList<TripResponse>();
		for (TripDto dto : response) {
			dtos.add(convertToTripResponse(dto));
		}
		return dtos;
	}

	/**
	 * Each element goes through convertToTripApiResponse(TripDto), in order.
	 */
	public static List<TripApiResponse> convertToTripApiResponse(
			List<TripDto> response) {
		List<TripApiResponse> dtos = new ArrayList<TripApiResponse>();
		for (TripDto dto : response) {
			dtos.add(convertToTripApiResponse(dto));
		}
		return dtos;
	}

	/**
	 * Rebuilds the nested address, driver and options objects that the API format expects from the
	 * flat DTO fields.
	 */
	public static TripApiResponse convertToTripApiResponse(TripDto dto) {
		TripApiResponse response = new TripApiResponse();
		response.id = String.valueOf(dto.getId());
		response.comments = dto.getComments();
		response.creationDate = dto.getCreationDate();
		response.status = dto.getStatus();
		AddressApiResponse addressFrom = new AddressApiResponse();
		addressFrom.street = dto.getPlaceFrom();
		addressFrom.streetNumber = dto.getPlaceFromStreetNumber();
		// The DTO's city code and country name go into admin1Code and locality exactly as read.
		addressFrom.admin1Code = dto.getCityCode();
		addressFrom.locality = dto.getCountryName();
		addressFrom.floor = dto.getPlaceFromFloor();
		addressFrom.appartment = dto.getPlaceFromApt();
		// Coordinates are parsed from the stored strings only when the latitude is non-null and
		// non-empty, so "-34.6" becomes -34.6. Without it, lat and lng stay null, and a present
		// latitude needs a parseable longitude.
		if ((dto.getPlaceFromLatitude() != null)
				&& (!dto.getPlaceFromLatitude().equals(""))) {
			addressFrom.lat = Double.valueOf(dto.getPlaceFromLatitude());
			addressFrom.lng = Double.valueOf(dto.getPlaceFromLongitude());
		}
		response.addressFrom = addressFrom;

		AddressApiResponse addressTo = new AddressApiResponse();
		addressTo.street = dto.getPlaceTo();
		addressTo.streetNumber = dto.getPlaceToStreetNumber();
		if ((dto.getPlaceToLatitude() != null)
				&& (!dto.getPlaceToLatitude().equals(""))) {
			addressTo.lat = Double.valueOf(dto.getPlaceToLatitude());
			addressTo.lng = Double.valueOf(dto.getPlaceToLongitude());
		}
		response.addressTo = addressTo;

		DriverApiResponse taxi = new DriverApiResponse();

		taxi.companyName = dto.getCompanyName();
		taxi.companyPhone = dto.getCompanyPhone();
		taxi.carLicense = dto.getPlateNumber();
		taxi.vehicleModel = dto.getModel();
		taxi.brandName = dto.getCarBrand();
		taxi.driverName = dto.getDriverName();
		taxi.movilNumber = dto.getCarNumber();
		// The driver block is attached only when the company name is non-empty, so a trip with no
		// assigned driver has no driver object.
		if ((taxi.companyName != null) && (!taxi.companyName.equals(""))) {
			response.driver = taxi;
		}

		// An empty OptionsApiResponse is sent; none of the DTO's option flags are copied into it.
		OptionsApiResponse options = new OptionsApiResponse();

		response.options = options;

		return response;
	}

	/**
	 * Flattens the DTO into TripResponse, keeping coordinates as strings. Because
	 * getId().toString() is called, the DTO's id must be set.
	 */
	public static TripResponse convertToTripResponse(TripDto dto) {
		TripResponse response = new TripResponse();

		response.comments = dto.getComments();
		response.creationDate = dto.getCreationDate();
		response.depto = dto.getPlaceFromApt();
		response.favoriteName = dto.getFavoriteName();
		response.opid = dto.getId().toString();
		response.piso = dto.getPlaceFromFloor();
		response.placeFrom = dto.getPlaceFrom();
		response.placeFromLat = dto.getPlaceFromLatitude();
		response.placeFromLng = dto.getPlaceFromLongitude();
		response.placeTo = dto.getPlaceTo();
		response.status = dto.getStatus();
		response.timeTravel = dto.getTimeTravel();
		response.rating = dto.getRating();

		TaxiResponse taxi = new TaxiResponse();

		taxi.empresa = dto.getCompanyName();
		taxi.patente = dto.getPlateNumber();
		taxi.nombre = dto.getDriverName();
		taxi.numeroMovil = dto.getCarNumber();
		taxi.modelo = dto.getModel();
		taxi.companyPhone = dto.getCompanyPhone();
		taxi.marca = dto.getCarBrand();
		taxi.email = dto.getDriverEmail();
		// The same non-empty company name test as the API conversion decides whether taxista is
		// attached.
		if ((taxi.empresa != null) && (!taxi.empresa.equals(""))) {
			response.taxista = taxi;
		}

		return response;
	}

}
