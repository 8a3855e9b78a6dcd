/*
 * Kinds of route target: an activity, a provider or unknown.
 */
package com.base.annotation.enums;

/**
 * 路由目标的类型
 */
public enum RouteType {
    ACTIVITY,
    PROVIDER,
    UNKNOWN
}
