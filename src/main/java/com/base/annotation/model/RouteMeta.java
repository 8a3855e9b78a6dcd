/*
 * Route record built only through the static factory and read through getters; the target is kept
 * as a class name plus loader and resolved only on demand.
 */
package com.base.annotation.model;

import com.base.annotation.enums.RouteType;

import java.util.Map;

/**
 * 一条路由的信息。目标类只记类名和类加载器，用到时才加载
 */
public class RouteMeta {
    private ClassLoader classLoader;
    private RouteType type;
    private String destination;
    private String path;
    private String group;
    private Map<String, Integer> paramsType;
    private int priority;
    private int extra;

    /**
     * The loader and map are stored as given, with no copy, so later changes to the passed
     * paramsType show through getParamsType.
     */
    public static RouteMeta build(ClassLoader classLoader, RouteType type, String destination, String path, String group,
                                  Map<String, Integer> paramsType, int priority, int extra) {
        RouteMeta meta = new RouteMeta();
        meta.classLoader = classLoader;
        meta.type = type;
        meta.destination = destination;
        meta.path = path;
        meta.group = group;
        meta.paramsType = paramsType;
        meta.priority = priority;
        meta.extra = extra;
        return meta;
    }

    /**
     * 用记录的类加载器加载目标类
     */
    public Class<?> getDestinationClass() throws ClassNotFoundException {
        // initialize is false, so the class is loaded but its static initialisers wait until first
        // real use; a name the loader cannot find throws ClassNotFoundException.
        return Class.forName(destination, false, classLoader);
    }

    public RouteType getType() {
        return type;
    }

    public String getDestination() {
        return destination;
    }

    public String getPath() {
        return path;
    }

    public String getGroup() {
        return group;
    }

    public Map<String, Integer> getParamsType() {
        return paramsType;
    }

    public int getPriority() {
        return priority;
    }

    public int getExtra() {
        return extra;
    }
}
