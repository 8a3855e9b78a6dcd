/*
 * Links the group name gs_cloud_storage to the class string of Router$$Group$$gs_cloud_storage,
 * whose loadInto adds that group's activity route; the entry has no path, group or parameters.
 */
package com.base.router.routes;

import com.base.annotation.enums.RouteType;
import com.base.annotation.model.RouteMeta;
import com.base.router.facade.template.IRouteRoot;

import java.util.Map;

public class Router$$Root$$library implements IRouteRoot {
  @Override
  public void loadInto(Map<String, RouteMeta> routes) {
    ClassLoader cl = getClass().getClassLoader();
    routes.put("gs_cloud_storage", RouteMeta.build(cl, RouteType.UNKNOWN, "com.base.router.routes.Router$$Group$$gs_cloud_storage", null, null, null, -1, -2147483648));
  }
}
