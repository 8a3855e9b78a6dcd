/*
 * Maps the group name gsc_web to a RouteMeta of type UNKNOWN whose class string names
 * Router$$Group$$gsc_web, the class that fills that group's routes; path, group and parameters are
 * null.
 */
package com.base.router.routes;

import com.base.annotation.enums.RouteType;
import com.base.annotation.model.RouteMeta;
import com.base.router.facade.template.IRouteRoot;

import java.util.Map;

public class Router$$Root$$gsc_web_container_sdk implements IRouteRoot {
  @Override
  public void loadInto(Map<String, RouteMeta> routes) {
    ClassLoader cl = getClass().getClassLoader();
    routes.put("gsc_web", RouteMeta.build(cl, RouteType.UNKNOWN, "com.base.router.routes.Router$$Group$$gsc_web", null, null, null, -1, -2147483648));
  }
}
