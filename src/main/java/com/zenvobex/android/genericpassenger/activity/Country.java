package com.zenvobex.android.genericpassenger.activity;

/**
 * One entry of the country list on the sign-up form: its flag offset in the flags sprite, the name
 * shown in the list, the ISO short name and the phone dialing code.
 */
public class Country {

	private final int spriteOffsetY;
	private final String displayName;
	private final String shortName;
	private final Integer area;

	public Country(int spriteOffsetY, String displayName, String shortName, Integer area) {
		this.spriteOffsetY = spriteOffsetY;
		this.displayName = displayName;
		this.shortName = shortName;
		this.area = area;
	}

	public Integer getArea() {
		return area;
	}

	public String getShortName() {
		return shortName;
	}

	/**
	 * The row text of the country list, e.g. "Argentina (+54)".
	 */
	@Override
	public String toString() {
		return displayName + " (+" + area + ")";
	}
}
