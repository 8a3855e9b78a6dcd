/*
 * Adds the single route of the gs_cloud_storage group to the given map: an activity named by a
 * class string and keyed by its mixed-case path.
 */
package com.base.router.routes;

import com.base.annotation.enums.RouteType;
import com.base.annotation.model.RouteMeta;
import com.base.router.facade.template.IRouteGroup;

import java.util.HashMap;
import java.util.Map;

public class Router$$Group$$gs_cloud_storage implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    ClassLoader cl = getClass().getClassLoader();
    // The anonymous HashMap lists the three extra parameter names, each paired with an integer
    // code that is passed through as it is.
    atlas.put("/gs_cloud_storage/ArchiveManagerActivity", RouteMeta.build(cl, RouteType.ACTIVITY, "com.gs.cloudstorage.archive.ArchiveManagerActivity", "/gs_cloud_storage/archivemanageractivity", "gs_cloud_storage", new HashMap<String, Integer>() {{put("localArchiveDesc", 8); put("localArchiveTime", 4); put("localFilePath", 8); }}, -1, -2147483648));
  }
}
