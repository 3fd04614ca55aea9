package com.tortaro.util;

import com.arangodb.ArangoDBException;
import com.arangodb.velocypack.VPackSlice;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Map;

/**
 * Interface for de/serializing documents
 * 
 */
public interface ArangoSerializer {

	/**
	 * Deprecated; the same values can be passed through Options.type.
	 */
	@Deprecated
	VPackSlice serialize(final Object entity, final Type type) throws ArangoDBException;

	/**
	 * Serialize the document to a {@link VPackSlice}
	 * 
	 * @param entity
	 *            the document to be serialized
	 * @return The serialized Document
	 * @throws TortaRoException
	 */
	VPackSlice serialize(final Object entity) throws ArangoDBException;
	
	/**
	 * Deprecated; the same values can be passed through Options.serializeNullValues.
	 */
	@Deprecated
	VPackSlice serialize(final Object entity, final boolean serializeNullValues)
			throws ArangoDBException;

	/**
	 * Deprecated; the same values can be passed through Options.serializeNullValues and
	 * Options.stringAsJson.
	 */
	@Deprecated
	VPackSlice serialize(final Object entity, final boolean serializeNullValues, final boolean stringAsJson)
			throws ArangoDBException;
	
	@Deprecated
	VPackSlice serialize(final Object entity, final Type type, final boolean serializeNullValues)
			throws ArangoDBException;

	/**
	 * Deprecated; the same values can be passed through Options.type and Options.additionalFields.
	 */
	@Deprecated
	VPackSlice serialize(final Object entity, final Type type, final Map<String, Object> additionalFields)
			throws ArangoDBException;

	/**
	 * Each deprecated overload's parameters match one or more Options setters, so this single
	 * entry point covers all of them.
	 */
	VPackSlice serialize(final Object entity, Options options) throws ArangoDBException;
	
	/**
	 * Mutable builder: every setter returns this so calls can be chained.
	 */
	class Options {

		private Type type;
		private boolean serializeNullValues;
		private Map<String, Object> additionalFields;
		private boolean stringAsJson;

		/**
		 * Defaults are no null values, no extra fields and no string-as-JSON; type stays null
		 * unless set.
		 */
		public Options() {
			super();
			serializeNullValues = false;
			additionalFields = Collections.emptyMap();
			stringAsJson = false;
		}

		public Options type(Type type) {
			this.type = type;
			return this;
		}

		public Options serializeNullValues(boolean serializeNullValues) {
			this.serializeNullValues = serializeNullValues;
			return this;
		}

		/**
		 * Keeps the given map reference as is; passing null replaces the empty default with null.
		 */
		public Options additionalFields(Map<String, Object> additionalFields) {
			this.additionalFields = additionalFields;
			return this;
		}

		public Options stringAsJson(boolean stringAsJson) {
			this.stringAsJson = stringAsJson;
			return this;
		}

		public Type getType() {
			return type;
		}

		public boolean isSerializeNullValues() {
			return serializeNullValues;
		}

		public Map<String, Object> getAdditionalFields() {
			return additionalFields;
		}

		public boolean isStringAsJson() {
			return stringAsJson;
		}

	}

}
