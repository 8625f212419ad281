package com.oblania.common.users;

/**
 * What the shared code needs from a user service: who is logged in and with which session.
 */
public interface UserService {

	UserInfo userInfo();

	Session session();
}
