/*
 * Stand-in for the maker's HTTP library (com.http.lib): a failed request, with the HTTP status as
 * its error code (-1 when no response came).
 */
package com.http.lib.exception;

public class HttpException extends Exception {
    private final int errorCode;

    public HttpException(Throwable cause, String message, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
