/*
 * Drives the static Boom API end to end. setUp starts the server, points boom.host at its port and
 * fakes a connected wifi link; each test calls init; tearDown releases Boom and stops the server.
 * A dispatcher answers the check path with a flag and every other path with reportCode, so tests
 * switch between an accepted and a refused service by changing fields. Answers arrive on
 * background threads, so tests poll with awaitFlag and read requests with next.
 */
package com.landebex.boom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.landebex.boomextension.SDKParam;
import com.landebex.boomhttp.DefaultBoomAdapter;
import com.landebex.util.Logger;

import java.io.File;
import java.io.FileWriter;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Each test runs from Boom.init through DefaultBoomAdapter to a MockWebServer that boom.host points at.
 */
@RunWith(RobolectricTestRunner.class)
public class BoomTest {

    private final MockWebServer server = new MockWebServer();
    private Application app;
    /**
     * These are read on the server's dispatcher thread while tests set them, hence volatile. flag
     * is the check's answer, reportCode is the code every report gets (non-zero means refused),
     * and delay holds back the response headers.
     */
    private volatile String flag = "F1";
    private volatile int reportCode = 0;
    private volatile long delay = 0;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only the check path gets a data object; any other path, including reports, gets
                // just the code.
                String body = request.getPath().equals("/api/log/check")
                        ? "{\"code\":0,\"data\":{\"flag\":\"" + flag + "\"}}" : "{\"code\":" + reportCode + "}";
                return new MockResponse().setBody(body).setHeadersDelay(delay, TimeUnit.MILLISECONDS);
            }
        });
        server.start();
        System.setProperty("boom.host", "http://127.0.0.1:" + server.getPort());
        app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected wifi is faked so code reading the active network sees one.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() throws Exception {
        // Logger.DEBUG is static, so it is reset here; otherwise a test that called Boom.debug
        // would change the next test's logging.
        Logger.DEBUG = false;
        try {
            Boom.release();
        } catch (NullPointerException ignored) {
            // not initialised, or already released
        }
        server.shutdown();
    }

    private void init() {
        Boom.init(app, new DefaultBoomAdapter(app, new SDKParam("g1", "p1", "c1", "a1", "pl1", "1.0")));
    }

    /** Waits until the check has answered and the event carries its flag. */
    private static void awaitFlag(BoomEvent event) throws InterruptedException {
        // Up to 100 polls of 50 ms, about five seconds; it returns quietly on timeout and leaves
        // the failure to the caller's assertion.
        for (int i = 0; i < 100 && event.toJson().optString("flag").isEmpty(); i++) {
            Thread.sleep(50);
        }
    }

    private Map<String, String> next(String path) throws Exception {
        // Requests to other paths are consumed and dropped; null means no request arrived within
        // five seconds of the last take.
        while (true) {
            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            if (request == null)
                return null;
            if (request.getPath().equals(path))
                return form(request);
        }
    }

    private static Map<String, String> form(RecordedRequest request) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : request.getBody().readUtf8().split("&")) {
            // Each pair splits at its first = and both sides are URL-decoded, e.g. data=%7B%7D
            // becomes data -> {}.
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return form;
    }

    @Test
    public void initPostsSignedProfileAndFlagStampsEventsBeforeAndAfter() throws Exception {
        init();
        // This event is put before the check has answered, so its flag must be filled in later.
        BoomEvent before = Boom.put("login", "user", "u1");
        Map<String, String> check = next("/api/log/check");
        assertEquals("android", check.get("os"));
        assertEquals("g1", check.get("game_id"));
        assertEquals("1.0", check.get("sdk_version"));
        assertTrue(check.get("uuid").length() > 0);
        assertNotNull(check.get("time"));
        assertEquals(32, check.get("sign").length());
        awaitFlag(before);
        assertEquals("F1", before.toJson().optString("flag"));
        assertEquals("F1", Boom.put("later", "k", "v").toJson().optString("flag"));
    }

    @Test
    public void putChainsAndEndEventReportsSuccessAndFailure() throws Exception {
        init();
        // The chained boom_status 999 is replaced by 200 on a successful end, while the chained
        // boom_message survives.
        BoomEvent event = Boom.put("pay", "amount", 5).put("boom_message", "ok").put("boom_status", 999);
        // A put for an action whose event is still open returns that same event and adds the key
        // to its data.
        assertSame(event, Boom.put("pay", "item", "gem"));
        awaitFlag(event);
        Boom.endEvent("pay", true);
        Map<String, String> report = next("/api/log/report");
        assertEquals("pay", report.get("boom_event"));
        assertEquals("200", report.get("boom_status"));
        assertEquals("ok", report.get("boom_message"));
        assertEquals("F1", report.get("flag"));
        JSONObject data = new JSONObject(report.get("data"));
        assertEquals(5, data.getInt("amount"));
        assertEquals("gem", data.getString("item"));

        Boom.put("quiet", "k", "v");
        Boom.endEvent("quiet", false);
        Boom.put("fail", "k", "v");
        Boom.endEvent("fail", false, "timeout");
        // Ending "quiet" as failed with no message sends nothing, so the next report taken is
        // "fail", with status 201.
        report = next("/api/log/report");
        assertEquals("fail", report.get("boom_event"));
        assertEquals("201", report.get("boom_status"));
        assertEquals("timeout", report.get("boom_message"));
        assertNull("a failure without a message is not sent", next("/api/log/report"));

        // once uploaded, the action starts a new event
        BoomEvent again = Boom.put("pay", "amount", 6);
        assertTrue(again != event && !again.isEnd());
    }

    /** Ends "pay" while the service refuses every report, and takes the first send and its three retries. */
    private void endRefusedPay() throws Exception {
        reportCode = 1;
        init();
        awaitFlag(Boom.put("pay", "amount", 5));
        Boom.endEvent("pay", true);
        // With every report refused, the end produces four sends: the first attempt and three
        // retries.
        for (int i = 0; i < 4; i++) {
            assertEquals("pay", next("/api/log/report").get("boom_event"));
        }
    }

    @Test
    public void refusedReportIsRetriedThreeTimesThenSentOnNextEndEvent() throws Exception {
        endRefusedPay();
        assertNull(next("/api/log/report"));

        reportCode = 0;
        // The next end sends "other" and the held "pay" in no fixed order, so the event names are
        // compared as a sorted set.
        Boom.put("other", "k", "v");
        Boom.endEvent("other", true);
        Map<String, String> first = next("/api/log/report");
        Map<String, String> second = next("/api/log/report");
        assertEquals("[other, pay]", new TreeSet<>(Arrays.asList(first.get("boom_event"), second.get("boom_event"))).toString());
    }

    @Test
    public void emptyFlagSendsEveryPutToStatusClose() throws Exception {
        // An empty flag closes reporting and puts then return a single "status.close" event; the
        // loop polls because the flag is applied in the background.
        flag = "";
        init();
        next("/api/log/check");
        BoomEvent closed = null;
        for (int i = 0; i < 100 && closed == null; i++) {
            BoomEvent event = Boom.put("probe", "k", "v");
            if ("status.close".equals(event.toJson().optString("boom_event")))
                closed = event;
            else
                Thread.sleep(50);
        }
        assertNotNull(closed);
        // Once reporting is closed, a put for any action, here "pay", returns that same event.
        assertSame(closed, Boom.put("pay", "amount", 5));
        assertEquals("", closed.toJson().optString("flag"));
    }

    @Test
    public void releaseSavesUnsentEventsAndNextInitReplaysFreshFiles() throws Exception {
        endRefusedPay();
        Boom.put("open", "k", "v");
        // Release saves only the held "pay" and leaves the open "open" event out of the file.
        Boom.release();

        File dir = new File(app.getFilesDir(), "boom");
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        // The saved file is named by the time in epoch seconds, checked to within a minute.
        assertTrue(Math.abs(Long.parseLong(saved[0].getName()) - System.currentTimeMillis() / 1000) < 60);
        File old = new File(dir, "1");
        try (FileWriter writer = new FileWriter(old)) {
            writer.write("[{\"boom_status\":200,\"boom_event\":\"old\",\"flag\":\"F1\",\"data\":{}}]");
        }
        // File "1" is backdated 25 hours; the next init deletes it without sending it, while the
        // fresh file is replayed and deleted.
        old.setLastModified(System.currentTimeMillis() - 25L * 3600 * 1000);

        reportCode = 0;
        init();
        assertEquals("replayed and expired files are deleted", 0, dir.listFiles().length);
        Map<String, String> replayed = next("/api/log/report");
        assertEquals("pay", replayed.get("boom_event"));
        assertEquals("F1", replayed.get("flag"));
        assertEquals(5, new JSONObject(replayed.get("data")).getInt("amount"));
        assertNull("open events are not saved, old files are not sent", next("/api/log/report"));
    }

    @Test
    public void releaseWhileARefusedReportIsInFlightDoesNotCrash() throws Exception {
        // Failures on background threads go to the default handler, so one is installed to record
        // them for the final assertion.
        final Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            reportCode = 1;
            init();
            awaitFlag(Boom.put("pay", "amount", 5));
            // A 500 ms header delay keeps the refused report's answer pending when release runs;
            // the 1.5 s sleep lets that answer and any retry land afterwards.
            delay = 500;
            Boom.endEvent("pay", true);
            next("/api/log/report");
            Boom.release();
            Thread.sleep(1500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertNull(crash[0]);
    }

    @Test
    public void putWhilePruningWalksTheEventsLosesNone() throws Exception {
        init();
        awaitFlag(Boom.put("login", "k", "v"));
        final Throwable[] failure = new Throwable[1];
        // Ends an unknown event 2000 times from a second thread while this thread adds 2000
        // events, so both walk the event collection at once.
        Thread pruner = new Thread(() -> {
            try {
                for (int i = 0; i < 2000; i++)
                    Boom.endEvent("missing", true);
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        pruner.start();
        for (int i = 0; i < 2000; i++)
            Boom.put("a" + i, "k", i);
        pruner.join();
        assertNull(failure[0]);
        for (int i = 0; i < 2000; i++)
            assertEquals(i, Boom.put("a" + i, "k2", 0).toJson().getJSONObject("data").getInt("k"));
    }

    @Test
    public void taskBroadcastIsReportedAsJenkinsOnce() throws Exception {
        init();
        awaitFlag(Boom.put("login", "k", "v"));
        app.sendBroadcast(new Intent("com.landebex.boom.task").putExtra("task_id", "T42"));
        // Idling the main looper delivers the broadcast to the receiver registered by init.
        ShadowLooper.idleMainLooper();
        Map<String, String> report = next("/api/log/report");
        assertEquals("jenkins", report.get("boom_event"));
        assertEquals("200", report.get("boom_status"));
        // The task is reported once, with status 200 and task_id in its data, and the receiver is
        // then unregistered.
        assertEquals("T42", new JSONObject(report.get("data")).getString("task_id"));
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void taskReceiverIsReleasedAfterSixtySeconds() {
        init();
        assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
        // Advancing the main looper by 60 seconds runs the delayed unregister even when no
        // broadcast has arrived.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void debugTurnsOnWarnings() {
        init();
        Boom.endEvent("missing", true);
        // Without Boom.debug, the missing-event warning is not logged under tag "Boom"; after it,
        // the same call logs the warning once.
        assertEquals(0, warnings());
        Boom.debug();
        Boom.endEvent("missing", true);
        assertEquals(1, warnings());
    }

    private static long warnings() {
        long count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Boom")) {
            if (item.msg.equals("the event is no exist:missing"))
                count++;
        }
        return count;
    }
}
