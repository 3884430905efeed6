/*
 * Runs one scripted session against a live service. Logs go to standard output, a connected wifi
 * link is faked and debug logging is on. After init the session logs in, waits for the flag, ends
 * login successfully, ends pay with a failure message and sends a task broadcast. Nothing is
 * asserted; the output shows what was sent.
 */
package com.landebex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.landebex.boom.Boom;
import com.landebex.boom.BoomEvent;
import com.landebex.boomextension.SDKParam;
import com.landebex.boomhttp.DefaultBoomAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * An app's part, run under Robolectric against the log service that -Dboom.host points at (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class BoomExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));

        Boom.debug();
        Boom.init(app, new DefaultBoomAdapter(app, new SDKParam("1001", "1", "example", "7", "3", "1.0.0")));
        BoomEvent login = Boom.put("login", "user", "player1");
        // the check's answer stamps the flag on the events
        for (int i = 0; i < 50 && login.toJson().optString("flag").isEmpty(); i++) {
            // Up to 50 waits of 100 ms, about five seconds in all.
            Thread.sleep(100);
        }
        Boom.endEvent("login", true);
        Boom.put("pay", "amount", 6).put("item", "gem");
        Boom.endEvent("pay", false, "card declined");
        app.sendBroadcast(new Intent("com.landebex.boom.task").putExtra("task_id", "build-42"));
        // Idling the main looper delivers the broadcast; the 2 s sleep then lets background sends
        // finish before release.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(2000);
        Boom.release();
    }
}
