/*
 * Registers the router group's two provider routes into the given map, keyed by path, each built
 * with this class's own class loader.
 */
package com.base.router.routes;

import com.base.annotation.enums.RouteType;
import com.base.annotation.model.RouteMeta;
import com.base.router.facade.template.IRouteGroup;

import java.util.Map;

public class Router$$Group$$Router implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    ClassLoader cl = getClass().getClassLoader();
    // The map key keeps the capitalised "/Router" prefix, while the path argument and the group
    // are lower-case.
    atlas.put("/Router/service/autowired", RouteMeta.build(cl, RouteType.PROVIDER, "com.base.router.core.AutowiredServiceImpl", "/router/service/autowired", "router", null, -1, -2147483648));
    atlas.put("/Router/service/interceptor", RouteMeta.build(cl, RouteType.PROVIDER, "com.base.router.core.InterceptorServiceImpl", "/router/service/interceptor", "router", null, -1, -2147483648));
  }
}
