/*
 * Loads the generated route tables by hand, with no router runtime. The three Root tables fill one
 * map with group entries keyed by group name, each naming the group class as its destination.
 * Creating that class and calling its loadInto fills a second map with its routes, keyed by path.
 * The three Providers tables fill a third map with provider routes keyed by service interface
 * name. Across the three modules this gives three groups and two providers.
 */
package com.base.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.base.annotation.enums.RouteType;
import com.base.annotation.model.RouteMeta;
import com.base.router.facade.template.IRouteGroup;
import com.base.router.routes.Router$$Providers$$gsc_web_container_sdk;
import com.base.router.routes.Router$$Providers$$library;
import com.base.router.routes.Router$$Providers$$router;
import com.base.router.routes.Router$$Root$$gsc_web_container_sdk;
import com.base.router.routes.Router$$Root$$library;
import com.base.router.routes.Router$$Root$$router;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class RouteTablesTest {

    @Test
    public void roots_name_their_groups_and_groups_and_providers_hold_their_routes() throws Exception {
        Map<String, RouteMeta> groups = new HashMap<>();
        // All roots write into one HashMap, so a group name repeated in another module would
        // overwrite the earlier entry.
        new Router$$Root$$gsc_web_container_sdk().loadInto(groups);
        new Router$$Root$$library().loadInto(groups);
        new Router$$Root$$router().loadInto(groups);
        assertEquals(3, groups.size());
        assertEquals("com.base.router.routes.Router$$Group$$gs_cloud_storage", groups.get("gs_cloud_storage").getDestination());
        assertEquals("com.base.router.routes.Router$$Group$$Router", groups.get("Router").getDestination());
        // A group entry has type UNKNOWN; what it holds is the group class in its destination.
        assertEquals(RouteType.UNKNOWN, groups.get("gsc_web").getType());

        Map<String, RouteMeta> routes = new HashMap<>();
        ((IRouteGroup) groups.get("gsc_web").getDestinationClass().newInstance()).loadInto(routes);
        RouteMeta web = routes.get("/gsc_web/ContainerActivity");
        assertEquals(RouteType.ACTIVITY, web.getType());
        assertEquals("com.calvalio.webcontainer.outer.WebContainerActivity", web.getDestination());
        // The stored path is lowercased, while the map key keeps the original case.
        assertEquals("/gsc_web/containeractivity", web.getPath());
        assertEquals("gsc_web", web.getGroup());
        assertEquals(12, web.getParamsType().size());
        // Parameter types are kept as integer codes per parameter name.
        assertEquals(Integer.valueOf(8), web.getParamsType().get("url"));
        assertEquals(-1, web.getPriority());
        assertEquals(Integer.MIN_VALUE, web.getExtra());

        Map<String, RouteMeta> providers = new HashMap<>();
        new Router$$Providers$$router().loadInto(providers);
        new Router$$Providers$$library().loadInto(providers);
        new Router$$Providers$$gsc_web_container_sdk().loadInto(providers);
        // Three provider tables yield two entries, each keyed by its service's full interface
        // name.
        assertEquals(2, providers.size());
        RouteMeta autowired = providers.get("com.base.router.facade.service.AutowiredService");
        assertEquals(RouteType.PROVIDER, autowired.getType());
        assertEquals("com.base.router.core.AutowiredServiceImpl", autowired.getDestination());
        assertEquals("/Router/service/autowired", autowired.getPath());
        // A provider route has no parameter map, so getParamsType returns null, not an empty map.
        assertNull(autowired.getParamsType());
        assertTrue(providers.containsKey("com.base.router.facade.service.InterceptorService"));
    }
}
