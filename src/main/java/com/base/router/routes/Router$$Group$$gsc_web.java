/*
 * Adds the one route of the gsc_web group, a web container activity, to the given map; its key is
 * mixed-case while the path argument is lower-case.
 */
package com.base.router.routes;

import com.base.annotation.enums.RouteType;
import com.base.annotation.model.RouteMeta;
import com.base.router.facade.template.IRouteGroup;

import java.util.HashMap;
import java.util.Map;

public class Router$$Group$$gsc_web implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    ClassLoader cl = getClass().getClassLoader();
    // Twelve parameter names are declared, all with the same integer code; a HashMap keeps no
    // order, so the order they are written in carries no meaning.
    atlas.put("/gsc_web/ContainerActivity", RouteMeta.build(cl, RouteType.ACTIVITY, "com.calvalio.webcontainer.outer.WebContainerActivity", "/gsc_web/containeractivity", "gsc_web", new HashMap<String, Integer>() {{put("web_size", 8); put("container_matching_url", 8); put("web_business_device_info", 8); put("route", 8); put("container_height", 8); put("container_url_extra_object", 8); put("web_business_game_info", 8); put("enable_close", 8); put("url", 8); put("auto_params", 8); put("container_width", 8); put("web_business_user_info", 8); }}, -1, -2147483648));
  }
}
