/*
 * Holds what a user enters to sign up plus integer codes naming validation failures; this class
 * only declares the codes and checks none of its fields.
 */
package com.zenvobex.backend.model.passenger;

public class UserSignupInfo {
	
	public String firstName;
	public String lastName;
	public String email;
	public String phone;
	public String password;

	/**
	 * The codes are distinct, running 0 through 7, so any one failure maps to a single value.
	 */
	public static final int ERR_FIRST_NAME_EMPTY   = 0x000;
	public static final int ERR_LAST_NAME_EMPTY    = 0x001;
	public static final int ERR_EMAIL_FORMAT       = 0x002;
	public static final int ERR_DNI      = 0x003;
	public static final int ERR_LICENSE_PLATE      = 0x004;
	public static final int ERR_PASSWORD	   = 0x005;
	public static final int ERR_PASSWORD_MISMATCH = 0x006;
	public static final int ERR_NOT_AGREED = 0x007;
	
	/**
	 * Output leaves the password out.
	 */
	@Override
	public String toString() {
		return String.format("%s %s %s", firstName, lastName, email);
	}
}
