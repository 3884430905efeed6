/*
 * Holds one event's fields and uploads them to the report endpoint. Reserved keys passed to put
 * fill the status, message and event name, and any other key goes into the data object. toJson
 * turns all of it into the record that the three-argument constructor reads back. endEvent marks
 * the event finished, checks it with validator and has performUpload queue a send on the shared
 * executor. uploadStatus moves from 0 to 1 while sending, to 2 once the service answers code 0, or
 * back to 0 after the retries run out.
 */
package com.landebex.boom;

import android.content.Context;
import android.text.TextUtils;

import com.landebex.util.Logger;

import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class BoomEvent {

    private static final String TAG = "BoomEvent";

    private JSONObject data;
    private String boomTag,event,message=null;
    private long createTime,endTime;
    private int status,retryCount=0;
    private boolean isEnd;
    /**
     * 0 means idle or failed, 1 sending, 2 uploaded; volatile because the upload task writes it
     * outside the callers' thread.
     */
    private volatile int uploadStatus=0;
    /**
     * Extra send attempts allowed after the first one.
     */
    private int retry=3;

    private ExecutorService executorService;
    private BoomRequest boomRequest;

    public BoomEvent(ExecutorService executorService, BoomRequest boomRequest) {
        data=new JSONObject();
        this.executorService = executorService;
        this.boomRequest =boomRequest;
        createTime = System.currentTimeMillis();
    }
    /**
     * Rebuilds an event from a toJson record saved by Boom.release. isEnd and uploadStatus start
     * fresh, so endEvent sends it again and stamps a new end time.
     */
    public BoomEvent(ExecutorService executorService, BoomRequest boomRequest,JSONObject object) {
        this.executorService = executorService;
        this.boomRequest =boomRequest;
        createTime = object.optLong("create_time");
        endTime = object.optLong("end_time");
        data= object.optJSONObject("data");
        boomTag = object.optString("flag");
        event = object.optString("boom_event");
        message = object.optString("boom_message");
        status = object.optInt("boom_status");
    }
    /**
     * 编写自己对应的参数
     */
    public BoomEvent put(String key,Object value){
        try {
            // For the reserved keys, a null or non-numeric value throws here; the exception is
            // printed and the event is returned unchanged.
            switch (key){
                case "boom_message":
                    message = value.toString();
                    break;
                case "boom_status":
                    // Accepts a number or a numeric string; only 200 for success and 201 for
                    // failure are kept, the same values status(boolean) sets.
                    int status = Integer.parseInt(String.valueOf(value));
                    if (status==200||status==201)
                        this.status=status;
                    else
                        Logger.e(TAG,"status cannot be " +status+" ,option: success - 100 ,fail - 101");
                    break;
                case "boom_event":
                    event = value.toString();
                    break;
                default:
                    data.put(key,value);
                    break;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    public BoomEvent boomTag(String boomTag){
        this.boomTag = boomTag;
        return this;
    }
    protected BoomEvent stackWrap(Context context){
        return this;
    }
    public BoomEvent status(boolean success){
        this.status  = success ? 200 : 201;
        return this;
    }
    public BoomEvent message(String  message){
        this.message  =message;
        return this;
    }

    /**
     * Does nothing while sending or once uploaded. It marks the event ended even when validation
     * fails, so Boom's sweep will try it again. uploadStatus is set to 1 before the send is
     * queued, so a second call cannot queue it twice.
     */
    public synchronized void endEvent(){
        if (uploadStatus==2||uploadStatus==1)
            return;
        this.isEnd =true;
        endTime = System.currentTimeMillis();
        if (validator()){
            if (boomRequest==null)
                throw  new NullPointerException("BoomRequest cannot be null");
            uploadStatus=1;
            performUpload();
        }else
            Logger.e(TAG," Event:"+this.event+"  of Parameter check failed, please make sure the parameters are valid and complete, and then try again");
    }

    /**
     * 执行上报
     */
    private synchronized void performUpload() {
        // Boom.release() has shut the executor down and saved the ended, unsent events
        if (isSuccessUpload()||executorService.isShutdown()){
            return;
        }

        // The request runs on the executor, and its callback chooses between success and retry.
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                boomRequest.onRequest("https://api.logsvc.example", "/api/log/report", toJson(), new BoomRequest.BoomRequestCallBack() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // A response with no code counts as a failure.
                        if (jsonObject != null && jsonObject.has("code") && jsonObject.optInt("code") == 0) {
                            uploadStatus=2;
                            Logger.i(jsonObject.toString());
                        }else
                            retry();
                    }

                    @Override
                    public void onError(int code, String message) {
                        retry();
                        Logger.i(code+","+message);
                    }
                });
            }
        });


    }

    /**
     * One first send plus up to three retries. After that uploadStatus goes back to 0 and the
     * counter resets, so a later endEvent gets a fresh set of attempts.
     */
    private void  retry() {
        if (retryCount<retry){
            performUpload();
            retryCount=retryCount+1;
        }else {

            uploadStatus=0;
            retryCount=0;
        }
    }

    public boolean isEnd() {
        return isEnd;
    }

    public boolean isSuccessUpload() {
        return uploadStatus==2 ;
    }

    /**
     *  校验
     */
    private boolean validator() {

        // Rules checked in order: status must be 200 or 201, a 201 needs a message, and both the
        // event name and the tag must be non-empty.
        if (status!=200 && status != 201){
             Logger.e(TAG,"status cannot be " +status+",option: success - BoomCode.Status.SUCCESS ,fail - BoomCode.Status.FAIL");
             return false;
         }
         if (status== 201&& TextUtils.isEmpty(message)){
             Logger.e(TAG,"message  cannot be null when status is BoomCode.Status.FAIL ,please use BoomCode.Invariable.MESSAGE to config ");
            return false;
         }
        if (TextUtils.isEmpty(event)){
             Logger.e(TAG,"event cnnot be null");
             return false;
         }
        if (TextUtils.isEmpty(boomTag)){
             Logger.e(TAG,"boomTag  cannot be empty ");
             return false;
         }
       return true;
    }

    @Override
    public String toString() {
       return toJson().toString();
    }

    /**
     * Uses the same keys the restoring constructor reads; a null or empty message is written as an
     * empty string.
     */
    public JSONObject toJson(){
        JSONObject object = new JSONObject();
        try {
            object.put("boom_status",status);
            object.put("boom_message", TextUtils.isEmpty(message) ? "" : message);
            object.put("boom_event",event);
            object.put("create_time",createTime);
            object.put("end_time",endTime);
            object.put("flag",boomTag);
            object.put("data",data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

}
