/*
 * Drives Cobbler end to end against a MockWebServer. init fetches a JSON config with gameId,
 * appVer and sdkVer headers and saves it in ConfigCache. It matches the strategies listed under
 * the sdk version against game and app version, downloads each matching patch into the cache
 * directory under its md5, checks that md5 and tries to load it. Steps go out through
 * ICobblerData, high-priority results through CobblerCallback. Cobbler is a singleton that inits
 * once, so newCobbler clears it by reflection before each test.
 */
package com.calvalio.cobbler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.calvalio.cobbler.api.DefaultPatchApiImp;
import com.calvalio.cobbler.api.PatchApi;
import com.calvalio.cobbler.bean.Patch;
import com.calvalio.cobbler.bean.Strategy;
import com.calvalio.cobbler.callback.CobblerCallback;
import com.calvalio.cobbler.data.ConfigCache;
import com.calvalio.cobbler.data.ICobblerData;
import com.calvalio.cobbler.utils.SharedPreferencesProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class CobblerTest {
    /**
     * The bytes served as the patch download; a valid config names their md5 as patchSign.
     */
    public static final byte[] PATCH = "patch classes".getBytes(StandardCharsets.UTF_8);
    static final String PATCH_MD5 = md5(PATCH);

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /**
     * Each entry is action:patchName from trackData, in the order reported.
     */
    private final List<String> steps = Collections.synchronizedList(new ArrayList<>());
    private final List<String> results = Collections.synchronizedList(new ArrayList<>());
    /**
     * Opened by onAllHighPriorityPatchEnd. JUnit builds a new test instance per test, so every
     * test gets a fresh latch.
     */
    private final CountDownLatch allEnded = new CountDownLatch(1);
    /**
     * The body the server returns for the config request; each test sets it before init.
     */
    private String config;

    public static String md5(byte[] bytes) {
        try {
            // Lowercase hex of the MD5 digest, zero-padded to 32 characters because BigInteger
            // drops leading zeros.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private final ConfigProvider provider = new ConfigProvider() {
        public Application getApplication() {
            return app;
        }

        public String gameId() {
            return "g1";
        }

        public String sdkVer() {
            return "1.0.0";
        }

        public String appVer() {
            return "2.0";
        }

        public boolean debuggable() {
            return true;
        }

        public ICobblerData reporter() {
            return new ICobblerData() {
                public void trackData(String type, String action, String remark, Map<String, String> extra) {
                    steps.add(action + ":" + extra.get("patchName"));
                }

                public Map<String, String> deviceParams() {
                    return null;
                }
            };
        }

        public PatchApi patchRequest() {
            return new DefaultPatchApiImp();
        }

        // The config is fetched from the mock server, so every request a test makes can be
        // counted.
        public String configUrl() {
            return server.url("/config").toString();
        }

        public CobblerCallback getCallback() {
            return new CobblerCallback() {
                public void onResultForHighPriorityPatch(Patch patch, boolean success) {
                    results.add(patch.patchName + "=" + success);
                }

                public void onAllHighPriorityPatchEnd() {
                    results.add("all ended");
                    allEnded.countDown();
                }
            };
        }
    };

    /** Cobbler is a singleton that inits once: each test starts with a new one. */
    public static void newCobbler() throws Exception {
        // COBBLER holds the singleton; setting it to null makes the next getInstance build a new
        // one, which the tests rely on.
        Field instance = Cobbler.class.getDeclaredField("COBBLER");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Before
    public void start() throws Exception {
        newCobbler();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Any path other than /patch.jar gets the config, so the exact config path does
                // not matter here.
                return request.getPath().equals("/patch.jar") ? new MockResponse().setBody(new Buffer().write(PATCH))
                        : new MockResponse().setBody(config);
            }
        });
        server.start();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * cobblerSwitch turns patching on or off, gameIds decides whether strategy p1 matches game g1,
     * and patchSign is the md5 the download is checked against. Patch fix is high priority and
     * downloads from this server.
     */
    private String config(boolean cobblerSwitch, String gameIds, String patchSign) {
        return "{\"cobblerSwitch\":" + cobblerSwitch + ",\"1.0.0\":{\"strategy\":[{\"patchId\":\"p1\",\"gameIds\":" + gameIds
                + ",\"appVers\":[\"2.0\"]}],\"patches\":[{\"patchId\":\"p1\",\"patchName\":\"fix\",\"patchSign\":\""
                + patchSign + "\",\"downloadUrl\":\"" + server.url("/patch.jar") + "\",\"highPriority\":true,"
                + "\"patchesInfoImplClassFullName\":\"com.game.PatchesInfoImpl\"}]}}";
    }

    private void init(String config) throws Exception {
        this.config = config;
        Cobbler.getInstance().init(provider);
        // Waits up to 5 s for all ended, then 100 ms more, so steps reported after it are in the
        // list.
        assertTrue(allEnded.await(5, TimeUnit.SECONDS));
        Thread.sleep(100);
    }

    /**
     * Polls up to about 5 s for the item, because the work ends off the test thread and has no
     * latch.
     */
    private static void await(List<String> list, String item) throws InterruptedException {
        for (int i = 0; i < 500 && !list.contains(item); i++) {
            Thread.sleep(10);
        }
        assertTrue(list.toString(), list.contains(item));
    }

    @Test
    public void init_gets_the_config_then_downloads_checks_and_loads_the_matching_patch() throws Exception {
        init(config(true, "[\"g1\"]", PATCH_MD5));

        // The first request is the config, with the provider's values sent as headers.
        RecordedRequest request = server.takeRequest();
        assertEquals("/config", request.getPath());
        assertEquals("g1", request.getHeader("gameId"));
        assertEquals("2.0", request.getHeader("appVer"));
        assertEquals("1.0.0", request.getHeader("sdkVer"));
        assertEquals("/patch.jar", server.takeRequest().getPath());
        // The download is stored as cobbler/md5/patch.jar in the cache directory, bytes unchanged.
        assertEquals(PATCH_MD5, md5(Files.readAllBytes(
                new File(app.getCacheDir(), "cobbler/" + PATCH_MD5 + "/patch.jar").toPath())));
        // Robolectric has no ART, so the DexClassLoader cannot define the patch's class
        assertTrue(steps.toString(), steps.contains("patch_load_failed:fix"));
        // The failed load counts as false for the high-priority patch and is reported before all
        // ended.
        assertEquals(List.of("fix=false", "all ended"), results);
        // The fetched config is saved as the fallback for later inits.
        assertEquals(config, ConfigCache.getConfigCache());
    }

    @Test
    public void an_empty_config_response_falls_back_to_the_cached_config() throws Exception {
        // SharedPreferencesProvider is set up before the cache is written directly, ahead of any
        // init.
        SharedPreferencesProvider.init(app);
        ConfigCache.putConfigCache(config(true, "[\"g1\"]", PATCH_MD5));
        // An empty response body makes init use the cached config, so the same patch is tried.
        init("");

        assertTrue(steps.toString(), steps.contains("patch_load_failed:fix"));
        assertEquals(List.of("fix=false", "all ended"), results);
    }

    @Test
    public void a_download_with_another_md5_reports_false() throws Exception {
        // The sign is the md5 of other bytes, so the check fails and no load follows.
        init(config(true, "[\"g1\"]", md5(new byte[]{1})));

        assertTrue(steps.contains("patch_md5_failed:fix"));
        assertEquals(List.of("fix=false", "all ended"), results);
    }

    @Test
    public void switch_off_no_matching_strategy_or_a_second_init_end_at_once() throws Exception {
        // With the switch off, no patch is tried, but the callback still reports all ended.
        init(config(false, "[\"g1\"]", PATCH_MD5));
        assertEquals(List.of("all ended"), results);

        newCobbler();
        results.clear();
        // The switch is on, but the strategy names another game, so no patch matches.
        this.config = config(true, "[\"other\"]", PATCH_MD5);
        Cobbler.getInstance().init(provider);
        // The latch already opened in the first part, so the result list is polled instead.
        await(results, "all ended");
        assertEquals(List.of("all ended"), results);

        results.clear();
        // A second init on the same instance reports all ended before returning and makes no
        // request, so the total stays at two config fetches.
        Cobbler.getInstance().init(provider);
        assertEquals(List.of("all ended"), results);
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void strategies_match_what_they_name_and_any_value_of_a_kind_they_leave_out() throws Exception {
        Strategy strategy = new Strategy();
        // Only app versions and sdk ints are named; a kind left out, such as game id here, matches
        // any value.
        strategy.parse(new JSONObject("{\"patchId\":\"p1\",\"appVers\":[\"2.0\",\"2.1\"],\"sdkInts\":[35]}"));

        assertTrue(strategy.matchPatchIds("any", "2.1", 35, "brand", "model"));
        assertFalse(strategy.matchPatchIds("any", "3.0", 35, "brand", "model"));
        assertFalse(strategy.matchPatchIds("any", "2.0", 34, "brand", "model"));
    }

    @Test
    public void direct_loads_do_nothing_with_the_switch_off_and_check_the_md5_with_it_on() throws Exception {
        // With the switch off, init makes only the config request.
        init(config(false, "[\"g1\"]", PATCH_MD5));
        // With the switch off, loadPatch makes no request and loadLocalPatch has no file to work
        // on, so the count stays at one and nothing is written.
        Cobbler.getInstance().setCobblerSwitch(false);
        Cobbler.getInstance().loadPatch(server.url("/patch.jar").toString(), PATCH_MD5);
        File local = new File(app.getCacheDir(), "cobbler/" + PATCH_MD5 + "/patch.jar");
        Cobbler.getInstance().loadLocalPatch(local);
        Thread.sleep(300);
        assertEquals(1, server.getRequestCount());
        assertFalse(local.exists());

        Cobbler.getInstance().setCobblerSwitch(true);
        // Switched on, a direct load downloads to the same md5 path and reports under the patch
        // name test.
        Cobbler.getInstance().loadPatch(server.url("/patch.jar").toString(), PATCH_MD5);
        await(steps, "patch_load_failed:test");
        assertEquals(PATCH_MD5, md5(Files.readAllBytes(local.toPath())));

        steps.clear();
        // Loading the saved file makes no download: it reports verify, then the failed load, and
        // the request count stays at two.
        Cobbler.getInstance().loadLocalPatch(local);
        await(steps, "patch_load_failed:test");
        assertEquals(List.of("patch_verify:test", "patch_load_failed:test"), steps);
        assertEquals(2, server.getRequestCount());
    }
}
