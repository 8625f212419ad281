package com.zenvobex.android.genericpassenger.sqlite.city;

/**
 * Plain holder for one city row. The String fields start as "", so getters return non-null values
 * until a setter stores null; the id is null until set.
 */
public class CityDto {
	private Long id;
	private String creationDate;
	private String name;
	private String value;

	public CityDto() {
		creationDate = "";
		name = "";
		value = "";
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
