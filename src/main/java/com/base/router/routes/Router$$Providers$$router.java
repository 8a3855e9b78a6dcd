/*
 * Indexes the two router services by the fully qualified name of their service interface, rather
 * than by path as the group classes do, again building each entry with this class's loader.
 */
package com.base.router.routes;

import com.base.annotation.enums.RouteType;
import com.base.annotation.model.RouteMeta;
import com.base.router.facade.template.IProviderGroup;

import java.util.Map;

public class Router$$Providers$$router implements IProviderGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> providers) {
    ClassLoader cl = getClass().getClassLoader();
    // Here the path and group are written "/Router/..." and "Router", whereas the group class
    // builds the same services with lower-case values.
    providers.put("com.base.router.facade.service.AutowiredService", RouteMeta.build(cl, RouteType.PROVIDER, "com.base.router.core.AutowiredServiceImpl", "/Router/service/autowired", "Router", null, -1, -2147483648));
    providers.put("com.base.router.facade.service.InterceptorService", RouteMeta.build(cl, RouteType.PROVIDER, "com.base.router.core.InterceptorServiceImpl", "/Router/service/interceptor", "Router", null, -1, -2147483648));
  }
}
