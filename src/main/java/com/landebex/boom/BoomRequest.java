/*
 * Requests take a host, a path and JSON; the callback then gets either a JSON response or an error
 * code and message.
 */
package com.landebex.boom;

import org.json.JSONObject;

/**
 * 发送请求的接口，由BoomAdapter实现
 */
public interface BoomRequest {

    void onRequest(String host, String path, JSONObject jsonObject, BoomRequestCallBack callBack);

    interface BoomRequestCallBack {

        void onResponse(JSONObject jsonObject);

        void onError(int code, String message);
    }
}
