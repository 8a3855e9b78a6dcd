/*
 * Like the other empty provider group, loadInto adds no entries and leaves the map passed in
 * untouched.
 */
package com.base.router.routes;

import com.base.annotation.model.RouteMeta;
import com.base.router.facade.template.IProviderGroup;

import java.util.Map;

public class Router$$Providers$$library implements IProviderGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> providers) {
    getClass().getClassLoader();
  }
}
