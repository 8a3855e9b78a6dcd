/*
 * Robolectric tests that run CobblerTask against a MockWebServer and check what it sends,
 * downloads and logs. The server gives the patch bytes for /patch.jar and the response held in the
 * config field for every other request. run sets that field before starting the task, then waits
 * on a latch that either listener callback releases. Requests are taken from the server in the
 * order they arrived. Track events are found in the log that ShadowLog records under Track.TAG.
 */
package com.obratix.android.uo.cobbler;

import static com.calvalio.cobbler.CobblerTest.PATCH;
import static com.calvalio.cobbler.CobblerTest.md5;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import com.base.commonlib.device.DeviceUtil;
import com.base.taskcontainer.listener.TaskStateListener;
import com.base.trackingdata.Track;
import com.calvalio.cobbler.CobblerTest;
import com.obratix.android.uo.BSGameInfo;
import com.obratix.android.uo.utils.HotFixTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class CobblerTaskTest {
    /**
     * The encoded path that the first test expects for the task's first request.
     */
    private static final String CONFIG_PATH = "/sdk-hot-deploy/patchPackage/client/config";

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /**
     * Served for every path except /patch.jar, so run must set it before the task sends its config
     * request.
     */
    private MockResponse config;

    /**
     * Every test starts from a fresh CobblerTest.newCobbler() and fixed values: app g1, channel
     * c1, user u1. The first test expects these back as query parameters.
     */
    @Before
    public void start() throws Exception {
        CobblerTest.newCobbler();
        DeviceUtil.getInstance(app).init(app);
        BSGameInfo.getInstance().appId = "g1";
        BSGameInfo.getInstance().channelId = "c1";
        HotFixTool.getInstance().application = app;
        HotFixTool.getInstance().setAgreeUserPrivacy(true);
        HotFixTool.getInstance().setLoginUid("u1");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return request.getPath().equals("/patch.jar") ? new MockResponse().setBody(new Buffer().write(PATCH)) : config;
            }
        });
        server.start();
        // HOST points the task's requests at this test's server, whose port differs on each start.
        HotDeployConfigCons.HOST = "http://" + server.getHostName() + ":" + server.getPort();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * The latch counts down once on either callback, so one await covers both success and failure;
     * finished or error then tells which one came.
     */
    private static class Result implements TaskStateListener {
        final CountDownLatch ended = new CountDownLatch(1);
        boolean finished;
        Throwable error;

        @Override
        public void onFinish() {
            finished = true;
            ended.countDown();
        }

        @Override
        public void onError(Throwable e) {
            error = e;
            ended.countDown();
        }
    }

    private Result run(MockResponse response) throws Exception {
        config = response;
        Result result = new Result();
        new CobblerTask(app).run(result);
        // Fails the test when neither callback came within 5 s. The latch also makes the fields
        // written before countDown visible to the reads that follow await.
        assertTrue(result.ended.await(5, TimeUnit.SECONDS));
        return result;
    }

    /**
     * A success body, code "0000", with one package p9 named hot. Its md5 matches PATCH and its
     * URL is this server's /patch.jar; only the highPriority flag varies between tests.
     */
    private MockResponse packages(boolean highPriority) {
        return new MockResponse().setBody("{\"code\":\"0000\",\"data\":[{\"packageId\":\"p9\",\"packageName\":\"hot\",\"packageMd5\":\"" + md5(PATCH)
                + "\",\"packageUrl\":\"" + server.url("/patch.jar") + "\",\"highPriority\":" + highPriority + "}]}");
    }

    /**
     * Returns the first message under Track.TAG that contains eventId as a substring, or null when
     * there is none.
     */
    private static String trackLog(String eventId) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Track.TAG)) {
            if (item.msg.contains(eventId)) {
                return item.msg;
            }
        }
        return null;
    }

    @Test
    public void the_task_gets_the_config_with_the_interceptor_params_and_loads_the_high_priority_patch() throws Exception {
        Result result = run(packages(true));

        assertTrue(result.finished);
        // The first recorded request is the config request; the second, taken below, is expected
        // to be the patch download.
        RecordedRequest request = server.takeRequest();
        HttpUrl url = request.getRequestUrl();
        assertEquals(CONFIG_PATH, url.encodedPath());
        assertEquals("Mozilla/5.0 ObraTix", request.getHeader("User-Agent"));
        assertEquals("g1", url.queryParameter("gameId"));
        assertEquals("c1", url.queryParameter("channelId"));
        assertEquals("3.3.9", url.queryParameter("sdkVersion"));
        assertEquals("6", url.queryParameter("productId"));
        assertEquals("u1", url.queryParameter("userId"));
        assertEquals(Build.BRAND, url.queryParameter("deviceBrand"));
        assertEquals(Build.MODEL, url.queryParameter("deviceModel"));
        assertEquals("/patch.jar", server.takeRequest().getPath());
        String track = trackLog("eventId=cobbler_high_priority");
        // The message itself is the assertion text, so a failure shows the whole logged event.
        assertTrue(track, track.contains("\"patchId\":\"p9\"") && track.contains("\"patchName\":\"hot\""));
    }

    @Test
    public void no_high_priority_patch_another_code_or_an_http_error_finish_without_loading() throws Exception {
        // With privacy not agreed, userId is expected as an empty string rather than u1.
        HotFixTool.getInstance().setAgreeUserPrivacy(false);
        assertTrue(run(packages(false)).finished);
        assertEquals("", server.takeRequest().getRequestUrl().queryParameter("userId"));
        assertNull(trackLog("eventId=cobbler_high_priority"));

        // Each sub-case gets a fresh cobbler while keeping the same server; only config is
        // replaced.
        CobblerTest.newCobbler();
        assertTrue(run(new MockResponse().setBody("{\"code\":\"0001\",\"data\":[]}")).finished);

        CobblerTest.newCobbler();
        assertTrue(run(new MockResponse().setResponseCode(500)).finished);
        // trackLog runs twice: the first call gives the failure message and the second gives the
        // string that is checked for err_code:500.
        assertTrue(trackLog("action=config_error"), trackLog("action=config_error").contains("err_code:500"));
    }

    @Test
    public void nothing_ending_within_the_flag_time_gives_a_timeout() throws Exception {
        long start = System.currentTimeMillis();
        // The 3 s header delay holds back the config response, and the error is expected to be a
        // TimeoutException.
        Result result = run(packages(true).setHeadersDelay(3, TimeUnit.SECONDS));

        assertTrue(result.error instanceof TimeoutException);
        // At least 2000 ms must pass, so an error raised at once fails the test; the 5 s await in
        // run is the upper bound.
        assertTrue(System.currentTimeMillis() - start >= 2000);
    }
}
