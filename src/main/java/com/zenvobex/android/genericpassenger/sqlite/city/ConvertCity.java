/*
 * Converts between the server's CityResponse, which has a string id, and the CityDto stored in the
 * database, which has a long id, either one at a time or element by element over a list.
 */
package com.zenvobex.android.genericpassenger.sqlite.city;

import com.zenvobex.backend.service.UserProtocol.CityResponse;

import java.util.ArrayList;
import java.util.List;

public final class ConvertCity
{


	public static CityDto convertToCityDto(CityResponse response)
	{
		CityDto dto = new CityDto();
		// Long.valueOf turns "12" into 12L and throws NumberFormatException for a non-numeric id.
		// The creation date is left unset.
		dto.setId(Long.valueOf(response.id));
		dto.setName(response.name);
		dto.setValue(response.value);	
		return dto;
	}

	public static List<CityDto> convertToCityDto(List<CityResponse> response)
	{
		List<CityDto> dtos = new ArrayList<CityDto>();
		for(CityResponse cityResponse : response)
		{
			dtos.add(convertToCityDto(cityResponse));
		}
		return dtos;		
	}
	
	public static List<CityResponse> convertToCityResponse(List<CityDto> response)
	{
		List<CityResponse> dtos = new ArrayList<CityResponse>();
		for(CityDto dto : response)
		{
			dtos.add(convertToCityResponse(dto));
		}
		return dtos;		
	}


	public static CityResponse convertToCityResponse(CityDto dto)
	{
		CityResponse response = new CityResponse();

		response.name = dto.getName();
		response.value = dto.getValue();
		// The Long id's toString turns 12L back into "12". The DTO's creation date is not carried
		// into the response.
		response.id = dto.getId().toString();

		return response;
	}


}
