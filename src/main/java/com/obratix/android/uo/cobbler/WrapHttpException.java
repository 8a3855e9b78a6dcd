/*
 * Wraps an HttpException so that its string form begins with the error code, which is what
 * CobblerConfig records when a config request fails.
 */
package com.obratix.android.uo.cobbler;

import com.http.lib.exception.HttpException;

import java.util.Locale;

public class WrapHttpException extends HttpException {

    /**
     * Null passes through unchanged, so callers may wrap without checking.
     */
    public static HttpException wrap(HttpException httpException) {
        if (httpException == null) {
            return httpException;
        }
        return new WrapHttpException(httpException);
    }

    public WrapHttpException(HttpException e) {
        // Copies cause, message and error code from the original.
        super(e.getCause(), e.getMessage(), e.getErrorCode());
    }

    @Override
    public String toString() {
        // For error code 404 this yields "err_code:404, " followed by the parent's string form.
        return String.format(Locale.getDefault(), "err_code:%d, %s", getErrorCode(), super.toString());
    }
}
