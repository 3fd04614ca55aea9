/*
 * Constant address strings for the users service: verification and login, creating regular or
 * admin users, reading one or many users, updating, and removing a user either directly or through
 * the system path.
 */
package com.landabex.bezeq.cloud.addresses;

public interface UsersServiceAddresses {

	public static final String VERIFICATION 		= "com.bezeq.cloud.services.users.verification";
	public static final String LOGIN 				= "com.bezeq.cloud.services.users.login";
	
	public static final String CREATE_USER 			= "com.bezeq.cloud.services.users.create-user";
	public static final String CREATE_ADMIN_USER 	= "com.bezeq.cloud.services.users.create-admin-user";
	public static final String GET_USER 			= "com.bezeq.cloud.services.users.get-user";
	public static final String GET_USERS 			= "com.bezeq.cloud.services.users.get-users";
	public static final String UPDATE_USER 			= "com.bezeq.cloud.services.users.update-user";
	public static final String REMOVE_USER 			= "com.bezeq.cloud.services.users.remove-user";
	public static final String REMOVE_USER_BY_SYSTEM= "com.bezeq.cloud.services.users.remove-user-by-system";
}
