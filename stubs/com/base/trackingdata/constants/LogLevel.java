/*
 * Stand-in for the maker's analytics service (com.base.trackingdata): the level of an event.
 */
package com.base.trackingdata.constants;

public enum LogLevel {
    normal("1");

    private final String level;

    LogLevel(String level) {
        this.level = level;
    }

    public String getLevel() {
        return level;
    }
}
