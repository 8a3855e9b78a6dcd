/*
 * Stand-in for the maker's device library (com.base.commonlib.device): where a device value is
 * read from.
 */
package com.base.commonlib.device;

public enum ValueType {
    CACHE
}
