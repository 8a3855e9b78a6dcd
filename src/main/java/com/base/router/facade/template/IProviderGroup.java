/*
 * Fills a map keyed by provider interface name with route records.
 */
package com.base.router.facade.template;

import com.base.annotation.model.RouteMeta;

import java.util.Map;

/**
 * 服务路由表：服务接口名到路由信息
 */
public interface IProviderGroup {
    void loadInto(Map<String, RouteMeta> atlas);
}
