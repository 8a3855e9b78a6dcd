/*
 * Stand-in for the maker's HTTP library (com.http.lib): the request methods it sends.
 */
package com.http.lib.model;

public enum HttpMethod {
    GET("GET");

    private final String method;

    HttpMethod(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }
}
