package com.oblania.common.users;

/**
 * The account data of a user.
 */
public class UserInfo {
	public String email;
	public String password;
	public String rtaxi;
	public String id;
	public String rtaxiId;
	public String firstName;
	public String lastName;
	public String phone;
}
