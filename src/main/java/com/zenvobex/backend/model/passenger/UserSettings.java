/*
 * Holds a passenger's first name, last name and phone in public fields; only the two names have
 * setters, so the phone is changed by assigning the field directly.
 */
package com.zenvobex.backend.model.passenger;

/**
 * The profile values a passenger can edit.
 */
public class UserSettings {

	public String firstName;
	public String lastName;
	public String phone;

	public UserSettings(String firstName, String lastName, String phone) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.phone = phone;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
}
