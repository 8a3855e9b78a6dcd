/*
 * Stand-in for the maker's HTTP library (com.http.lib): the callback of a request whose body is
 * read as a string. Every method may be overridden; none needs to be.
 */
package com.http.lib.callback;

import com.http.lib.exception.HttpException;

import okhttp3.Request;

public abstract class StringCallback {

    public void onSuccess(Request request, String response) {
    }

    public void onError(Request request, HttpException e) {
    }

    public void onFinish() {
    }
}
