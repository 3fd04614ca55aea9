/*
 * String constants for user roles; User.defaults() assigns USER.
 */
package com.landabex.bezeq.cloud.entities.user;

public interface UserRole
{
	String GUEST = "GUEST";
	String USER = "USER";
	String ADMIN = "ADMIN";
	String SUPPORT = "SUPPORT";
	String PARTNER="PARTNER";
    
}
