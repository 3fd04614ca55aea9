/*
 * Constant address strings that name the activities service's add, view and search operations.
 */
package com.landabex.bezeq.cloud.addresses;

public interface ActivitiesServiceAddresses {
	
	public static final String ADD		= "com.bezeq.cloud.services.activities.add";
	public static final String VIEW		= "com.bezeq.cloud.services.activities.view";
	public static final String SEARCH 	= "com.bezeq.cloud.services.activities.search";
}
