/*
 * Shared base for the data API operation classes: it holds the ArangoDB driver, platform, language
 * bundle and graph name, and wraps query execution so that a query runs only after the database is
 * seen to answer. exetureQuery returns just the first row of a result, exetureQueryList returns
 * all rows, and both call checkConnectivity before executing. It also derives per-user collection
 * names and deterministic edge keys from SHA-1 hex digests.
 */
package com.landabex.bezeq.cloud.library.dataapi.operations;

import com.arangodb.ArangoCursor;
import com.arangodb.ArangoDBException;
import com.arangodb.entity.DatabaseEntity;
import com.google.common.collect.Lists;
import com.landabex.bezeq.arangodb.driver.ArangoDBDriver;
import com.landabex.bezeq.cloud.base.BaseLibrary;
import com.landabex.bezeq.cloud.entities.dataapi.ObjectQuery;
import com.landabex.bezeq.cloud.library.commons.configuration.LanguageConfiguration;
import com.landabex.bezeq.cloud.library.commons.platform.Platform;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

public class BaseDBOprtations extends BaseLibrary {

	protected ArangoDBDriver driver;
	protected Platform platform;
	protected LanguageConfiguration bundle;

	protected String graphName;

	/**
	 * The platform must be non-null; its language bundle and graph name are read once here, when
	 * the object is built.
	 */
	public BaseDBOprtations(ArangoDBDriver driver, Platform platform) {
		this.platform = platform;
		this.driver = driver;
		this.bundle = platform.getLang();
		this.graphName = platform.getDbConf().getGraphname();
	}

	public <T> T delete(String collection, String key, Class<T> clz) throws ArangoDBException {

		// A null key returns null without touching the driver.
		if (key == null)
			return null;

		return driver.delete(collection, key, clz).getOld();

	}

	public <T> List<T> getObjects(ObjectQuery query, Class<T> clz) throws ArangoDBException {
		List<T> list = exetureQueryList(query.getQuery(), query.getParams(), clz);
		return list;

	}

	public <T> T exetureQuery(String query, Map<String, Object> params, Class<T> clz) throws ArangoDBException {
		entry("exetureQuery: query = " + query + ", params = ", params + ", clz = " + clz);
		T obj = null;
		checkConnectivity();

		ArangoCursor<T> arangoCursorAsync = driver.execute(query, params, clz);

		debug("exetureQuery: count = ", arangoCursorAsync.getCount());

		// Only the first row is taken; further rows are ignored and an empty result leaves obj
		// null.
		if (arangoCursorAsync.hasNext()) {

			obj = arangoCursorAsync.next();
		}

		try {
			arangoCursorAsync.close();
		} catch (IOException e) {
			// A failure to close is only logged, so the first row is still returned.
			exception("exetureQuery::IOException:", e);
		}

		exit("exetureQuery: return: obj = ", obj);

		return obj;
	}

	private void checkConnectivity() throws ArangoDBException {
		try {

			DatabaseEntity dbInfo = driver.getDBInfo();

			debug("exetureQueryList: dbInfo = ", dbInfo);

		} catch (ArangoDBException e) {
			exception("reconnect::ArangoDBException:", e);

			// keeps reconnecting until the database answers again
			while (!checkConnection()) {
				driver.connect(platform.getDbConf().getPoolsize());
				debug("reconnect: try to reconnect!");
			}

		}
	}

	/**
	 * Turns an ArangoDBException from getDBInfo into false and success into true.
	 */
	private boolean checkConnection() {
		try {

			driver.getDBInfo();

			return true;

		} catch (ArangoDBException e) {

			return false;
		}

	}

	public <T> List<T> exetureQueryList(String query, Map<String, Object> params, Class<T> clz)
			throws ArangoDBException {

		entry("exetureQuery: query = " + query + ", params = ", params + ", clz = " + clz);
		List<T> arr = Lists.newArrayList();

		checkConnectivity();

		ArangoCursor<T> arangoCursorAsync = driver.execute(query, params, clz);

		// All remaining rows are read into a list, which replaces the empty list created above.
		arr = arangoCursorAsync.asListRemaining();

		exit("exetureQueryList: return: arr = ", arr);

		return arr;
	}

	/**
	 * Collection names are the SHA-1 hex of a fixed prefix plus the user key, so each user gets
	 * one stable 40-character name per kind.
	 */
	public String getUserMusicCollection(String userKey) {
		return generateHash("Music_" + userKey);
	}

	public String getUserGalleryCollection(String userKey) {
		return generateHash("Gallery_" + userKey);
	}

	public String getUserDocsCollection(String userKey) {
		return generateHash("Documents_" + userKey);
	}

	/**
	 * Returns the lowercase hex SHA-1 of the input's bytes in the platform default charset, so 20
	 * digest bytes become 40 characters. If SHA-1 is unavailable the decimal hashCode is returned
	 * instead, which is shorter and can start with a minus sign.
	 */
	public static String generateHash(String input) {

		StringBuilder hash = new StringBuilder();

		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			byte[] hashedBytes = sha.digest(input.getBytes());
			char[] digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
			for (int idx = 0; idx < hashedBytes.length; ++idx) {
				byte b = hashedBytes[idx];
				// Masking before shifting keeps negative bytes in range: for (byte)0xA3, which is
				// -93, b & 0xf0 is 160, shifted right by 4 gives 10 and so 'a', and b & 0x0f is 3
				// giving '3'.
				hash.append(digits[(b & 0xf0) >> 4]);
				hash.append(digits[b & 0x0f]);
			}
		} catch (NoSuchAlgorithmException e) {
			// falls back to the string's hash code
			hash.append(input.hashCode() + "");
		}

		return hash.toString();
	}
	
	/**
	 * The two keys are joined with no separator before hashing.
	 */
	public String generateKey(String from, String to){
		return generateHash(from + to);
	}

}
