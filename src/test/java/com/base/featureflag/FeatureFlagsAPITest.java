/*
 * Tests FeatureFlagsAPI against a MockWebServer. init sends a GET with eleven query parameters,
 * reads data.dataMap from the JSON body into the live flags, saves it through CacheHelper, and
 * calls its finish callback on the main looper even when the request fails or the body is not
 * JSON. getFeatureFlagByKey reads the fetched map, falls back to the saved copy, and then to the
 * given default. getCacheFeatureFlagByKey returns what was saved when the instance was built, even
 * after that instance fetches new flags.
 */
package com.base.featureflag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.base.cachelib.CacheHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class FeatureFlagsAPITest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void start() throws Exception {
        // The saved copy goes through CacheHelper, so it is set up before each test.
        CacheHelper.getInstance().init(app);
        server.start();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /** Runs init against the server's next response and returns once onFinish ran on the main looper. */
    private void init(FeatureFlagsAPI api, MockResponse response) throws Exception {
        server.enqueue(response);
        // Set to true only when onFinish ran on the main thread; a callback on another thread
        // leaves it false and fails the assert.
        AtomicBoolean finishedOnMain = new AtomicBoolean();
        api.init(app, "http://" + server.getHostName() + ":" + server.getPort(), "/feature/flags", "dev-1", "brand",
                "model", "35", "uid-1", "game-1", "channel-1", "6", "1.0.0",
                () -> finishedOnMain.set(Looper.myLooper() == Looper.getMainLooper()));
        // Polls up to 500 times at 10 ms, about 5 s, and idles the main looper each round so a
        // callback posted there from the network thread can run.
        for (int i = 0; i < 500 && !finishedOnMain.get(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(finishedOnMain.get());
    }

    /**
     * Wraps a JSON object as the data.dataMap that init parses.
     */
    private static MockResponse flags(String dataMap) {
        return new MockResponse().setBody("{\"data\":{\"dataMap\":" + dataMap + "}}");
    }

    @Test
    public void init_gets_the_flags_with_eleven_params_and_saves_them() throws Exception {
        FeatureFlagsAPI api = FeatureFlagsAPI.getInstance();
        init(api, flags("{\"k\":\"v\",\"n\":\"1\"}"));

        HttpUrl url = server.takeRequest().getRequestUrl();
        assertEquals("/feature/flags", url.encodedPath());
        // All eleven parameters go on the query string; gameId carries the passed game id and os
        // is added by init as android.
        assertEquals(11, url.queryParameterNames().size());
        assertEquals("game-1", url.queryParameter("gameId"));
        assertEquals("android", url.queryParameter("os"));
        assertEquals("v", api.getFeatureFlagByKey("k", "default"));
        assertEquals(Map.of("k", "v", "n", "1"), api.getAllFeature());
        // A fresh instance reads the value just fetched, so init saved the map.
        assertEquals("v", new FeatureFlagsAPI().getCacheFeatureFlagByKey("k", "default"));
    }

    @Test
    public void errors_fall_back_to_the_saved_copy_and_reads_fall_back_to_the_default() throws Exception {
        // Both are built before any flags are saved, which decides what their cache reads return.
        FeatureFlagsAPI beforeSave = new FeatureFlagsAPI();
        FeatureFlagsAPI alsoBeforeSave = new FeatureFlagsAPI();
        init(new FeatureFlagsAPI(), flags("{\"saved\":\"yes\"}"));

        // An HTTP 500 still ends in onFinish. The live read falls back to the saved copy, but the
        // cache read of an instance built before the save gives the default.
        init(beforeSave, new MockResponse().setResponseCode(500));
        assertEquals("yes", beforeSave.getFeatureFlagByKey("saved", "default"));
        assertEquals("default", beforeSave.getCacheFeatureFlagByKey("saved", "default"));
        // A body that is not JSON takes the same fallback as a failed request.
        init(alsoBeforeSave, new MockResponse().setBody("not json"));
        assertEquals("yes", alsoBeforeSave.getFeatureFlagByKey("saved", "default"));

        FeatureFlagsAPI afterSave = new FeatureFlagsAPI();
        assertEquals("yes", afterSave.getFeatureFlagByKey("saved", "default"));
        assertEquals("yes", afterSave.getCacheFeatureFlagByKey("saved", "default"));
        // An empty key and an unknown key both give the default.
        assertEquals("default", afterSave.getFeatureFlagByKey("", "default"));
        assertEquals("default", afterSave.getFeatureFlagByKey("missing", "default"));
        init(afterSave, flags("{\"fetched\":\"1\"}"));
        // After a successful fetch, the fetched map replaces the fallback: a key found only in the
        // saved copy reads as default live, while the cache read still has it.
        assertEquals("default", afterSave.getFeatureFlagByKey("saved", "default"));
        assertEquals("yes", afterSave.getCacheFeatureFlagByKey("saved", "default"));
    }
}
