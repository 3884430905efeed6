/*
 * Tests DefaultBoomAdapter.request against a MockWebServer, plus two helper classes. The callback
 * turns each outcome into a string in a queue: "ok " plus the JSON on success, or the error code
 * alone. post enqueues one reply, sends a fixed body and waits up to five seconds for that string,
 * returning null on timeout.
 */
package com.landebex.boomhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.landebex.boom.BoomRequest;
import com.landebex.boomextension.SDKParam;
import com.landebex.boomextension.utils.HashParamUtils;
import com.landebex.boomextension.utils.Md5Utils;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DefaultBoomAdapterTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * A capacity of 4 is more than one request ever adds before being polled.
     */
    private final BlockingQueue<String> results = new ArrayBlockingQueue<>(4);
    private DefaultBoomAdapter adapter;
    private String host;

    private final BoomRequest.BoomRequestCallBack callBack = new BoomRequest.BoomRequestCallBack() {
        @Override
        public void onResponse(JSONObject jsonObject) {
            results.add("ok " + jsonObject);
        }

        @Override
        public void onError(int code, String message) {
            results.add(String.valueOf(code));
        }
    };

    @Before
    public void setUp() throws Exception {
        server.start();
        host = "http://127.0.0.1:" + server.getPort();
        // Cleared so that no boom.host left set by BoomTest is present here.
        System.clearProperty("boom.host");
        adapter = new DefaultBoomAdapter(RuntimeEnvironment.getApplication(),
                new SDKParam("g1", "p1", "c1", "a1", "pl1", "1.0"));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private String post(MockResponse response) throws Exception {
        server.enqueue(response);
        adapter.request(host, "/api/log/report", new JSONObject("{\"a\":1}"), callBack);
        return results.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void requestPostsSortedFormWithSign() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"data\":{}}"));
        JSONObject json = new JSONObject("{\"n\":3,\"b\":\"2\",\"a\":\"1\",\"data\":{\"x\":1},\"boom_message\":\"m\",\"e\":\"\"}");
        adapter.request(host, "/api/log/check", json, callBack);
        assertEquals("ok {\"code\":0,\"data\":{}}", results.poll(5, TimeUnit.SECONDS));
        // Keys come out sorted and values URL-encoded; the nested data object is sent as JSON
        // text, the empty e is kept as "e=", and sign is appended last.
        assertEquals("a=1&b=2&boom_message=m&data=%7B%22x%22%3A1%7D&e=&n=3&sign=7da1f9bad00c88f09a798fab8245aab6",
                server.takeRequest().getBody().readUtf8());
    }

    @Test
    public void requestErrorCodes() throws Exception {
        // The mapping traced by these cases: HTTP 500 gives 204 despite a valid body, a non-JSON
        // body gives 203, a non-zero code is passed on as is (7), and no server at all gives 201.
        assertEquals("204", post(new MockResponse().setResponseCode(500).setBody("{\"code\":0}")));
        assertEquals("203", post(new MockResponse().setBody("not json")));
        assertEquals("7", post(new MockResponse().setBody("{\"code\":7}")));
        server.shutdown();
        assertEquals("201", post(new MockResponse()));
    }

    @Test
    public void helpers() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Utils.getMD5("abc"));
        File file = File.createTempFile("md5", ".txt");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("abc");
        }
        // The string "abc" and a file holding "abc" give the same digest; a directory gives null.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Utils.getMd5ByFile(file));
        assertNull(Md5Utils.getMd5ByFile(file.getParentFile()));
        // toMap returns keys in sorted order, and an empty map for text that isn't JSON.
        assertEquals("[a, b, c]", HashParamUtils.toMap("{\"c\":1,\"a\":2,\"b\":3}").keySet().toString());
        assertEquals(0, HashParamUtils.toMap("not json").size());
    }
}
