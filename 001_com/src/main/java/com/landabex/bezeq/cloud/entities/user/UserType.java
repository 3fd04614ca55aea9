/*
 * String constants for user types; User.defaults() assigns CHILD.
 */
package com.landabex.bezeq.cloud.entities.user;

public interface UserType
{
	String OWNER = "OWNER";
	String CHILD = "CHILD";
	String OPERATOR = "OPERATOR";
    
}
