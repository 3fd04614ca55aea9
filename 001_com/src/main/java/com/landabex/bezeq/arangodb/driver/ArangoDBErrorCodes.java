/*
 * Gives names to the numeric error codes the ArangoDB server returns, from 1200 to 1239, so code
 * can test a parsed error number by name instead of by a bare value.
 * ArangoDBExceptionWrapper.getErrorCode() supplies such a number. For example, a message ending
 * "Response: 404, Error: 1202 - not found" gives 1202, which equals
 * ERROR_ARANGO_DOCUMENT_NOT_FOUND. A message that does not parse gives -1, which equals no
 * constant here.
 */
package com.landabex.bezeq.arangodb.driver;

/**
 * Numeric error codes as reported by the ArangoDB server. The values are fixed by the server, so
 * altering one stops it matching the server's errors. Constants in an interface are implicitly
 * public static final. Numbers skipped in the sequence, such as 1211, 1215 and 1223, have no
 * constant here.
 */
public interface ArangoDBErrorCodes {

    /**
     * These are compile-time constants, so callers copy the value into their own class files when
     * they are compiled. Changing a value here means rebuilding those callers as well.
     */
    public static final int ERROR_ARANGO_CONFLICT = 1200;
    public static final int ERROR_ARANGO_DATADIR_INVALID = 1201;
    /**
     * Compare this with getErrorCode(), not getResponseCode(). The HTTP status (404 in the
     * example) and this server code are parsed into separate fields.
     */
    public static final int ERROR_ARANGO_DOCUMENT_NOT_FOUND = 1202;
    public static final int ERROR_ARANGO_COLLECTION_NOT_FOUND = 1203;
    public static final int ERROR_ARANGO_COLLECTION_PARAMETER_MISSING = 1204;
    public static final int ERROR_ARANGO_DOCUMENT_HANDLE_BAD = 1205;
    public static final int ERROR_ARANGO_MAXIMAL_SIZE_TOO_SMALL = 1206;
    public static final int ERROR_ARANGO_DUPLICATE_NAME = 1207;
    public static final int ERROR_ARANGO_ILLEGAL_NAME = 1208;
    public static final int ERROR_ARANGO_NO_INDEX = 1209;
    /**
     * This is a separate number from ERROR_ARANGO_DUPLICATE_NAME (1207). A caller that treats both
     * as duplicates must test each code.
     */
    public static final int ERROR_ARANGO_ID_IS_ALREADY_EXIST = 1210;

    public static final int ERROR_ARANGO_INDEX_NOT_FOUND = 1212;
    public static final int ERROR_ARANGO_CROSS_COLLECTION_REQUEST = 1213;
    public static final int ERROR_ARANGO_INDEX_HANDLE_BAD = 1214;
    public static final int ERROR_ARANGO_DOCUMENT_TOO_LARGE = 1216;
    public static final int ERROR_ARANGO_COLLECTION_NOT_UNLOADED = 1217;
    public static final int ERROR_ARANGO_COLLECTION_TYPE_INVALID = 1218;

    public static final int ERROR_ARANGO_VALIDATION_FAILED = 1219;
    public static final int ERROR_ARANGO_ATTRIBUTE_PARSER_FAILED = 1220;

    public static final int ERROR_ARANGO_DOCUMENT_KEY_BAD = 1221;
    public static final int ERROR_ARANGO_DOCUMENT_KEY_UNEXPECTED = 1222;

    public static final int ERROR_ARANGO_DATADIR_NOT_WRITABLE = 1224;

    public static final int ERROR_ARANGO_OUT_OF_KEYS = 1225;
    public static final int ERROR_ARANGO_DOCUMENT_KEY_MISSING = 1226;

    public static final int ERROR_ARANGO_DOCUMENT_TYPE_INVALID = 1227;
    public static final int ERROR_ARANGO_DATABASE_NOT_FOUND = 1228;

    public static final int ERROR_ARANGO_DATABASE_NAME_INVALID = 1229;
    public static final int ERROR_ARANGO_USE_SYSTEM_DATABASE = 1230;
    public static final int ERROR_ARANGO_ENDPOINT_NOT_FOUND = 1231;

    public static final int ERROR_ARANGO_INVALID_KEY_GENERATOR = 1232;
    public static final int ERROR_ARANGO_INVALID_EDGE_ATTRIBUTE = 1233;

    public static final int ERROR_ARANGO_INDEX_DOCUMENT_ATTRIBUTE_MISSING = 1234;
    public static final int ERROR_ARANGO_INDEX_CREATION_FAILED = 1235;

    public static final int ERROR_ARANGO_WRITE_THROTTLE_TIMEOUT = 1236;
    public static final int ERROR_ARANGO_COLLECTION_TYPE_MISMATCH = 1237;
    public static final int ERROR_ARANGO_COLLECTION_NOT_LOADED = 1238;
    /**
     * This is the highest code listed. A parsed code below 1200 or above 1239 matches no constant
     * here.
     */
    public static final int ERROR_ARANGO_DOCUMENT_REV_BAD = 1239;

}
