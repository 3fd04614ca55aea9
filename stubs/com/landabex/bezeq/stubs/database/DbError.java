package com.landabex.bezeq.stubs.database;

/**
 * Stand-in for the database server: an error answer, carrying the HTTP status and the server's
 * errorNum, sent back as {error:true, code, errorNum, errorMessage}.
 */
public class DbError extends RuntimeException {

    public final int code;
    public final int errorNum;

    public DbError(int code, int errorNum, String message) {
        super(message);
        this.code = code;
        this.errorNum = errorNum;
    }
}
