/*
 * Robolectric test that starts the SDK the way a game does and prints what each part produces. A
 * MockWebServer dispatcher answers feature-flag, patch-config and patch-file requests by path.
 * Flags are loaded first, then a TaskGroup runs a CobblerTask against the same server. After that,
 * touches go through ExampleActivity to the capture manager and the common error dialog is shown.
 * Results are printed to standard output, not asserted.
 */
package com.base.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import com.base.commonwidget.CommonWidget;
import com.base.featureflag.FeatureFlagsAPI;
import com.base.taskcontainer.listener.TaskStateListener;
import com.base.taskcontainer.task.TaskGroup;
import com.base.trackingdata.Track;
import com.calvalio.base.sm.GscDeviceEventManager;
import com.obratix.android.uo.cobbler.CobblerTask;
import com.obratix.android.uo.cobbler.HotDeployConfigCons;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * The SDK started as a game app starts it, under Robolectric, against okhttp's mockwebserver on
 * loopback (feature flags, the hot-deploy config and one patch file). Run: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class GameExample {

    @Test
    public void run() throws Exception {
        ExampleApp app = (ExampleApp) RuntimeEnvironment.getApplication();
        final byte[] patch = "example patch".getBytes("UTF-8");
        // Lower-case hex MD5 of the patch bytes; signum 1 keeps the BigInteger positive and %032x
        // pads leading zeros, so a digest starting with byte 0x0a still gives 32 characters.
        final String patchMd5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(patch)));
        final MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Requests are matched by path prefix, so query strings do not matter; any path
                // not matched by the first two rules gets the patch bytes.
                if (request.getPath().startsWith("/feature/flags")) {
                    return new MockResponse().setBody("{\"data\":{\"dataMap\":{\"uo_cobbler_timeout\":\"3000\"}}}");
                }
                if (request.getPath().startsWith("/sdk-hot-deploy/patchPackage/client/config")) {
                    // The config names the patch file by a URL on this same server, so the
                    // download lands in the fallback branch.
                    return new MockResponse().setBody("{\"code\":\"0000\",\"data\":[{\"packageId\":\"p1\",\"packageName\":\"example-fix\","
                            + "\"packageMd5\":\"" + patchMd5 + "\",\"packageUrl\":\"" + server.url("/patch.jar") + "\",\"highPriority\":true}]}");
                }
                return new MockResponse().setBody(new Buffer().write(patch));
            }
        });
        server.start();
        String host = "http://" + server.getHostName() + ":" + server.getPort();

        final boolean[] flagsDone = {false};
        FeatureFlagsAPI.getInstance().init(app, host, "/feature/flags", "device-1", "brand", "model", "35", "player-1",
                "example-game", "1", "6", "1.0.0", () -> flagsDone[0] = true);
        // Waits for the init callback; each pass runs what has been posted to the main looper,
        // which Robolectric holds until it is idled.
        while (!flagsDone[0]) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("flag uo_cobbler_timeout = " + FeatureFlagsAPI.getInstance().getFeatureFlagByKey("uo_cobbler_timeout", "unset"));

        // Points the hot-deploy host at the mock server before the task is created.
        HotDeployConfigCons.HOST = host;
        final String[] taskResult = {null};
        new TaskGroup().addTask(new CobblerTask(app)).run(new TaskStateListener() {
            @Override
            public void onFinish() {
                taskResult[0] = "onFinish";
            }

            @Override
            public void onError(Throwable e) {
                taskResult[0] = "onError " + e;
            }
        });
        // Only sleeps, without idling the looper, and has no time limit: the loop ends only once
        // onFinish or onError has set the result.
        while (taskResult[0] == null) {
            Thread.sleep(10);
        }
        System.out.println("task tree with CobblerTask: " + taskResult[0]);

        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        GscDeviceEventManager.addCaptureEventTask("example_1", 1000, null);
        Thread.sleep(100);
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 200, 0));
        Thread.sleep(100);
        // Advances the main looper's clock by 1.6 seconds, running every delayed post due in that
        // window, then sleeps again so background threads can finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        Thread.sleep(200);

        CommonWidget.showErrorView(activity, fragment -> System.out.println("refresh clicked"));
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog counts as shown when a fragment with its tag is attached after the looper has
        // been idled.
        System.out.println("error dialog shows: " + (activity.getFragmentManager().findFragmentByTag("COMMON_ERROR_FRAGMENT") != null));

        // Track output is read back from ShadowLog, which keeps Log calls made under Robolectric.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Track.TAG)) {
            System.out.println("Track: " + item.msg);
        }
        server.shutdown();
    }
}
