/*
 * Fills a map keyed by route path with one group's route records.
 */
package com.base.router.facade.template;

import com.base.annotation.model.RouteMeta;

import java.util.Map;

/**
 * 分组路由表：路径到路由信息
 */
public interface IRouteGroup {
    void loadInto(Map<String, RouteMeta> atlas);
}
