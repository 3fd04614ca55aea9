/*
 * Integer constants equal to standard HTTP status codes, from 200 OK through 503 Service
 * Unavailable.
 */
package com.landabex.bezeq.cloud.base.errors;

public interface ErrorCodes 
{
    int OK = 200;
    int BAD_REQUEST = 400;
    int UNAUTHORIZED = 401;
    int FORBIDDEN = 403;
    int NOT_FOUND = 404;
    int SERVER_ERROR = 500;
    int NOT_IMPLEMENTED = 501;
    int SERVICE_UNAVAILABLE = 503;
}
