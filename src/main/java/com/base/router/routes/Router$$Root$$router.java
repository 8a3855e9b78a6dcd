/*
 * Maps the group key "Router" to Router$$Group$$Router by class string; that class holds the
 * autowired and interceptor service routes, and path, group and parameters stay null.
 */
package com.base.router.routes;

import com.base.annotation.enums.RouteType;
import com.base.annotation.model.RouteMeta;
import com.base.router.facade.template.IRouteRoot;

import java.util.Map;

public class Router$$Root$$router implements IRouteRoot {
  @Override
  public void loadInto(Map<String, RouteMeta> routes) {
    ClassLoader cl = getClass().getClassLoader();
    routes.put("Router", RouteMeta.build(cl, RouteType.UNKNOWN, "com.base.router.routes.Router$$Group$$Router", null, null, null, -1, -2147483648));
  }
}
