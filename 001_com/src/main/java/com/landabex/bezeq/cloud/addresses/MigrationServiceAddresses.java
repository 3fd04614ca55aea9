/*
 * Constant address strings that start, stop and query the status of the migration service.
 */
package com.landabex.bezeq.cloud.addresses;

public interface MigrationServiceAddresses 
{
	public static final String START 	= "com.bezeq.cloud.services.migration.start";
	public static final String STOP 	= "com.bezeq.cloud.services.migration.stop";
	public static final String STATUS 	= "com.bezeq.cloud.services.migration.status";
}
