/*
 * Constant address strings for the storage service, covering clouds, storages, collections, files,
 * per-user views and sharing. Each value is the same storage service prefix followed by a
 * hyphenated action name. Create, get, move and delete names are plural and act on several items,
 * while update names are singular. Two strings that differ only in the action part reach different
 * operations, so a value must match the counterpart's string exactly.
 */
package com.landabex.bezeq.cloud.addresses;

public interface StorageServiceAddresses {

	/**
	 * Cloud operations: create, get and delete are plural and update is singular, the same pattern
	 * the storage group below uses.
	 */
	public static final String CREATE_CLOUDS 					= "com.bezeq.cloud.services.storage.create-clouds";
	public static final String GET_CLOUDS	 					= "com.bezeq.cloud.services.storage.get-clouds";
	public static final String UPDATE_CLOUD 					= "com.bezeq.cloud.services.storage.update-cloud";
	public static final String DELETE_CLOUDS 					= "com.bezeq.cloud.services.storage.delete-clouds";

	/**
	 * Storage operations repeat the cloud pattern: plural create, get and delete, and a single
	 * update.
	 */
	public static final String CREATE_STORAGES 					= "com.bezeq.cloud.services.storage.create-storages";
	public static final String GET_STORAGES 					= "com.bezeq.cloud.services.storage.get-storages";
	public static final String UPDATE_STORAGE 					= "com.bezeq.cloud.services.storage.update-storage";
	public static final String DELETE_STORAGES 					= "com.bezeq.cloud.services.storage.delete-storages";

	/**
	 * Collection operations add moves, and adding or removing both files and nested collections
	 * inside a collection, on top of the create, get and update set.
	 */
	public static final String CREATE_COLLECTIONS 				= "com.bezeq.cloud.services.storage.create-collections";
	public static final String GET_COLLECTIONS 					= "com.bezeq.cloud.services.storage.get-collections";
	public static final String MOVE_COLLECTIONS			 		= "com.bezeq.cloud.services.storage.move-collections";
	public static final String UPDATE_COLLECTION				= "com.bezeq.cloud.services.storage.update-collection";
	public static final String ADD_FILES_TO_COLLECTION			= "com.bezeq.cloud.services.storage.add-files-to-collection";
	public static final String ADD_COLLECTIONS_TO_COLLECTION	= "com.bezeq.cloud.services.storage.add-collections-to-collection";
	public static final String REMOVE_FILES_FROM_COLLECTION		= "com.bezeq.cloud.services.storage.remove-files-from-collection";
	public static final String REMOVE_COLLECTIONS_FROM_COLLECTION	= "com.bezeq.cloud.services.storage.remove-collections-from-collection";
	
	/**
	 * Deleting collections sits here, next to the file operations. Files get create, move, get,
	 * delete and a single update.
	 */
	public static final String DELETE_COLLECTIONS 				= "com.bezeq.cloud.services.storage.delete-collections";
	public static final String CREATE_FILES 					= "com.bezeq.cloud.services.storage.create-files";
	public static final String MOVE_FILES 						= "com.bezeq.cloud.services.storage.move-files";
	public static final String GET_FILES 						= "com.bezeq.cloud.services.storage.get-files";
	public static final String DELETE_FILES 					= "com.bezeq.cloud.services.storage.delete-files";
	public static final String UPDATE_FILE						= "com.bezeq.cloud.services.storage.update-file";

	/**
	 * Addresses that fetch one user's root, photos, albums, music, family and shared content.
	 */
	public static final String GET_USER_ROOT 					= "com.bezeq.cloud.services.storage.get-user-root";
	public static final String GET_USER_PHOTOS 					= "com.bezeq.cloud.services.storage.get-user-photos";
	public static final String GET_USER_ALBUMS 					= "com.bezeq.cloud.services.storage.get-user-albums";
	public static final String GET_USER_MUSIC 					= "com.bezeq.cloud.services.storage.get-user-music";
	public static final String GET_USER_FAMILY 					= "com.bezeq.cloud.services.storage.get-user-family";
	public static final String GET_USER_SHARED 					= "com.bezeq.cloud.services.storage.get-user-shared";

	/**
	 * The values end in share-file and share-collection; the GET_ prefix appears only in the
	 * constant names.
	 */
	public static final String GET_SHARE_FILE 					= "com.bezeq.cloud.services.storage.share-file";
	public static final String GET_SHARE_COLLECTION				= "com.bezeq.cloud.services.storage.share-collection";
}
