/*
 * Sends Boom requests as form POSTs through OkHttp and signs each one. The JSON body is re-read
 * into a key-sorted map, and every field is added to the form. Fields other than boom_message,
 * data and empty strings are joined as key=value pairs; the private key is appended, and the MD5
 * of the result is sent as sign. The host comes from the system property boom.host when it is set.
 * Results arrive asynchronously on OkHttp's callback thread: 201 for network or read errors, 202
 * for a missing body, 203 for a parse failure, 204 for a non-200 status, and any nonzero server
 * code is passed through.
 */
package com.landebex.boomhttp;

import android.content.Context;
import android.text.TextUtils;

import com.landebex.boomextension.BoomAdapter;
import com.landebex.boomextension.SDKParam;
import com.landebex.boomextension.utils.Constants;
import com.landebex.boomextension.utils.HashParamUtils;
import com.landebex.boomextension.utils.Md5Utils;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 这个是默认的使用okhttp发请求和接收数据的实现类
 */
public class DefaultBoomAdapter extends BoomAdapter {

    private OkHttpClient okHttpClient = new OkHttpClient.Builder().build();

    public DefaultBoomAdapter(Context context, SDKParam sdkParam) {
        super(context, sdkParam);
    }

    @Override
    public void request(String host, String path, JSONObject jsonObject, final BoomRequestCallBack callBack) {
        //创建上传的参数FormBody , 其实是继承RequestBody
        //添加参数
        Map<String, Object> params = HashParamUtils.toMap(jsonObject.toString());


        // Iterating the TreeMap keeps the pairs sorted, e.g. {b:2, a:1} gives "a=1&b=2&".
        StringBuilder sign = new StringBuilder();
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        for (String key : params.keySet()) {
            bodyBuilder.add(key, String.valueOf(params.get(key)));
            if (!key.equals("boom_message") && !key.equals("data")
                    && !TextUtils.isEmpty(String.valueOf(params.get(key)))) {
                sign.append(key).append("=").append(params.get(key)).append("&");
            }
        }

        // The substring drops the trailing "&" before the key is appended. An empty builder would
        // make substring(0, -1) throw, so at least one signable field is required; the time field
        // added by onRequest normally supplies one. sign is added after the loop, so it is not
        // part of its own hash.
        bodyBuilder.add("sign", Md5Utils.getMD5(sign.substring(0, sign.length() - 1) + Constants.PRIVATE_KEY));

        FormBody formBody = bodyBuilder.build();

        //创建Request对象
        //系统属性boom.host设置时替换host
        Request request = new Request.Builder().post(formBody).url(System.getProperty("boom.host", host) + path).build();
        //创建Call对象
        // 使用Dispather,executorService实现异步
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.onError(201, e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = "";
                try {
                    ResponseBody body = response.body();
                    if (body != null) {
                        result = body.string();
                    } else {
                        callBack.onError(202, "body is null");
                    }
                    if (response.code() != 200) {
                        callBack.onError(204, result);
                    } else {
                        JSONObject jsonObject = new JSONObject(result);
                        // optInt returns 0 when "code" is missing or not numeric, so such a reply
                        // counts as success.
                        int code = jsonObject.optInt("code");
                        if (code == 0) {
                            callBack.onResponse(jsonObject);
                        } else {
                            //服务器返回的报错
                            callBack.onError(code, result);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    //JSON解析异常
                    callBack.onError(203, e.getLocalizedMessage());
                } catch (IOException e) {
                    //读取响应时网络中断
                    callBack.onError(201, e.getLocalizedMessage());
                }

            }
        });
    }
}
