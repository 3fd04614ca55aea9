/*
 * String constants for user states; User.defaults() assigns ENABLED.
 */
package com.landabex.bezeq.cloud.entities.user;

public interface UserState
{
	String DISABLED = "DISABLED";
	String ENABLED = "ENABLED";
	String REMOVED = "REMOVED";
    
}
