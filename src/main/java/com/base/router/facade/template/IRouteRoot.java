/*
 * Loads root route entries into a map keyed by group name.
 */
package com.base.router.facade.template;

import com.base.annotation.model.RouteMeta;

import java.util.Map;

/**
 * 根路由表：分组名到分组类
 */
public interface IRouteRoot {
    void loadInto(Map<String, RouteMeta> atlas);
}
