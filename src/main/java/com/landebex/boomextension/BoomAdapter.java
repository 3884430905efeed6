/*
 * Adds fields to outgoing Boom requests and passes them to a subclass's request for transport. For
 * the /api/log/check path, onRequest adds the SDK parameters and a fixed sdk_id of 1; for every
 * path it adds the current time. The constructor also registers a receiver for the broadcast
 * action "com.landebex.boom.task". On its first broadcast the receiver records a Boom event with
 * that task_id, then unregisters itself. A main-thread timer unregisters it after one minute if no
 * broadcast arrives.
 */
package com.landebex.boomextension;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.landebex.boom.Boom;
import com.landebex.boom.BoomEvent;
import com.landebex.boom.BoomRequest;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BoomAdapter implements BoomRequest {

    private Context context;
    private SDKParam sdkParam;
    private BroadcastReceiver broadcastReceiver = null;

    public BoomAdapter(Context context, SDKParam sdkParam) {
        this.context = context;
        this.sdkParam = sdkParam;

        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The event starts with an empty task_id, which is replaced only when the
                // broadcast carries one; status records whether it did.
                BoomEvent event = Boom.put("jenkins", "task_id", "");
                if (intent.hasExtra("task_id")) {
                    event.put("task_id", intent.getStringExtra("task_id"))
                            .status(true);
                } else {
                    event.status(false);
                }
                event.endEvent();
                //接收广播，一次之后释放掉
                releaseReceiver();
            }
        };

        context.registerReceiver(broadcastReceiver, new IntentFilter("com.landebex.boom.task"));

        // Fallback after 60000 ms (one minute) so the receiver does not stay registered when no
        // broadcast ever comes.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                releaseReceiver();
            }
        }, 60000L);
    }

    /**
     * Either the broadcast or the timeout can run this first; nulling the field under the lock
     * turns the later call into a no-op instead of a second unregisterReceiver, which would throw
     * IllegalArgumentException.
     */
    private synchronized void releaseReceiver() {
        if (context != null && broadcastReceiver != null) {
            context.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    @Override
    public void onRequest(String host, String path, JSONObject jsonObject, BoomRequestCallBack callBack) {
        try {
            if (path.equals("/api/log/check")) {
                jsonObject.put("game_id", sdkParam.getGameId());
                jsonObject.put("platform_id", sdkParam.getPlatformId());
                jsonObject.put("channel", sdkParam.getChannel());
                jsonObject.put("agent_id", sdkParam.getAgentId());
                jsonObject.put("place_id", sdkParam.getPlaceId());
                jsonObject.put("sdk_version", sdkParam.getSdkVersion());
                jsonObject.put("sdk_id", 1);
            }
            // Whole seconds as a string, e.g. 1234567 ms becomes "1234".
            jsonObject.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        } catch (JSONException e) {
            // A JSON error is only printed, and the request is still sent with whatever fields
            // were already added.
            e.printStackTrace();
        }
        request(host, path, jsonObject, callBack);
    }

    public abstract void request(String host, String path, JSONObject jsonObject, BoomRequestCallBack callBack);
}
