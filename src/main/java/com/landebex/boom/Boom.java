/*
 * Keeps one process-wide registry of BoomEvent objects, keyed by action name, and drives their
 * upload. init builds the singleton. The singleton at once asks the log service for a tag, starts
 * a periodic sweep and replays events saved on disk by an earlier release. Callers add fields with
 * put and finish an event with endEvent. The tag response sets status to 1 or 0 and copies the tag
 * into every queued event, because BoomEvent will not upload without one. The sweep drops uploaded
 * events and resends ended, unsent ones, and release writes the ones still unsent to a file before
 * shutting both executors down.
 */
package com.landebex.boom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.landebex.util.DeviceParam;
import com.landebex.util.FileUtils;
import com.landebex.util.Logger;
import com.landebex.util.MilitaryBox;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 黑匣子
 */
public class Boom {
    /**
     * Singleton set by init and cleared by release; volatile so the double-checked locking in init
     * sees a fully built instance.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile Boom  boom ;
    /**
     * Open and finished events keyed by the action given to put; there is one event per action
     * until it has both ended and uploaded.
     */
    private volatile HashMap<String, BoomEvent> hashMap;
    private ExecutorService  executorService;
    private ScheduledExecutorService timerService;
    private BoomRequest boomRequest;
    private Context context;
    private String boomTag="";
    /**
     * retry caps how many extra tag requests onError makes; retryCount counts them and is not
     * reset anywhere.
     */
    private int  retry=3,retryCount=0;
    /**
     * Subfolder of the app files directory that holds events saved by release.
     */
    private String  cacheDir="boom";
    //1 正常  0关闭  ,2未初始化
    private int  status=2;

    private Boom(Context context, BoomRequest request) {
       this.context =context;
       this.boomRequest = request;
        hashMap = new HashMap<>();
        // One pool, sized to the CPU count, runs the upload tasks of every event.
        executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        timerService = Executors.newSingleThreadScheduledExecutor();
        // The tag request goes first so it can set status. The timer's first sweep waits 30
        // seconds, and saved events are replayed at once, each with the tag stored in its file.
        getBoomTag();
        openTimer();
        retryOldEvent();

    }

    /**
     * Only the first call builds the instance; later calls log a warning and keep the first
     * context and request. A null request fails before any locking.
     */
    public static void init(Context context, BoomRequest request){
        if (request==null){
            throw  new NullPointerException("BoomRequest cannot be null");
        }
        if (boom==null){
            synchronized (Boom.class){
                // Second check under the lock, so two threads racing past the first check build
                // only one instance.
                if (boom==null){
                    boom = new Boom(context,request);
                }else
                    Logger.w("repeat  initialization");
            }
        }else
            Logger.w("repeat  initialization");

    }

    /**
     * Posts the device description and expects code 0 with a data object holding flag. A non-empty
     * flag sets status 1. An empty flag, a missing data object or any other code sets status 0,
     * which stops the timer and makes put return a placeholder event.
     */
    private void  getBoomTag(){
       try {
           JSONObject object = devicePhysical(context);
           boomRequest.onRequest("https://api.logsvc.example", "/api/log/check", object, new BoomRequest.BoomRequestCallBack() {
               @Override
               public void onResponse(JSONObject jsonObject) {
                   if (jsonObject.optInt("code")==0&&jsonObject.has("data")){
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (data!=null){

                            Logger.i(data.toString());
                            boomTag =data.optString("flag");
                            if (TextUtils.isEmpty(boomTag)){
                                status = 0;
                            }else {
                                status = 1;
                                // Boom.class is the same monitor as the static synchronized
                                // realPut and removeEndEvent, so the map does not change while the
                                // tag is copied into it.
                                synchronized (Boom.class){
                                    for (String key : hashMap.keySet()) {
                                        BoomEvent event = hashMap.get(key);
                                        if (event != null){
                                            event.boomTag(boomTag);
                                        }
                                    }
                                }
                            }
                        }else
                            status=0;
                   }else
                       status=0;



               }
               @Override
               public void onError(int code, String message) {
                   // Repeats the whole request. With retry at 3 there are at most four attempts,
                   // after which status stays at 2 and the timer sweeps nothing.
                   if (retryCount<retry){
                       getBoomTag();
                       retryCount=retryCount+1;
                   }
               }
           });
       } catch (Exception e) {
           e.printStackTrace();
       }
   }

    /**
     * Replays events saved by release(). Each file holds a JSON array of BoomEvent.toJson()
     * objects and is sent only when the network is up. Files that are sent, expired or not regular
     * files are deleted; a file that cannot be read is skipped and the rest are still sent.
     */
    private void  retryOldEvent(){
        if (!MilitaryBox.isNetWorkAvailable(context))
            return;
        try {
            File dir = new File(context.getFilesDir(), cacheDir);
            if (FileUtils.isFolderExists(dir.getAbsolutePath())){
               File[] files = dir.listFiles();
               if (files!=null){
                   for (File oldFile : files) {
                       try {
                           if (oldFile.isFile() && !isExpire(oldFile)){
                               String s = FileUtils.readFileContent(oldFile.getAbsolutePath());
                               JSONArray jsonArray = new JSONArray(s);
                               for (int i=0;i<jsonArray.length();i++){
                                   JSONObject  object =jsonArray.getJSONObject(i);
                                   // Restored events keep the flag saved in the file, so they can
                                   // be sent before the new tag arrives.
                                   BoomEvent event = new BoomEvent(executorService, boomRequest, object);
                                   event.endEvent();
                               }
                               // The file is removed once every event in it has been handed to
                               // endEvent; the results of those uploads are not awaited.
                               oldFile.delete();
                           }else
                               oldFile.delete();
                       } catch (Exception e) {
                           e.printStackTrace();
                       }
                   }
               }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts whole days by integer division. For example, a file last modified 30 hours ago gives
     * 108000000 ms, which is 1.25 days, truncated to 1, so it is expired; a file from 23 hours ago
     * gives 0 and is kept.
     */
    private boolean isExpire(File file){
        long time = System.currentTimeMillis();
        long lastModified = file.lastModified();
        long days = (time - lastModified)/1000/60/60/24;
        return days>0;
    }

    /**
     * Body of the tag request; the app version name is sent under both version and app_version,
     * and the CPU count is sent as a string.
     */
    protected JSONObject devicePhysical(Context context) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("os", DeviceParam.getOs());
        String version = DeviceParam.getAppVersionName(context);
        data.put("version",version );
        data.put("app_version",version);
        data.put("app_version_code", DeviceParam.getAppVersionCode(context));
        data.put("device_brand", DeviceParam.getDeviceBrand());
        data.put("model", DeviceParam.getDeviceModel());
        data.put("system_version", DeviceParam.getSystemVersion());
        data.put("mnos", DeviceParam.getNetWorkType(context));
        data.put("uuid", DeviceParam.getUUID(context));
        data.put("memory", DeviceParam.getMemory());
        data.put("cpu_name", DeviceParam.getCpuHardWare());
        data.put("cpu_count", String.valueOf(DeviceParam.getCpuCount()));
        data.put("cpu_max_frequency", DeviceParam.getCpuMaxFrequency());
        data.put("disk_size", DeviceParam.getDiskSize());
        data.put("remain_disk_size", DeviceParam.getRemainDiskSize());
        data.put("resolution",  DeviceParam.getResolution(context));
        return data;
    }


    /**
     * Runs first 30 seconds after construction, then every 60 seconds. While status is 2 a run
     * does nothing, status 0 shuts the timer down for good, and status 1 sweeps the map.
     */
    private void  openTimer(){
        timerService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (status==0)
                    timerService.shutdownNow();
                if (status==1)
                    removeEndEvent();
            }
        },30,60, TimeUnit.SECONDS);
    }

    /**
     * With status 0, every call gets the same placeholder event stored under action status.close,
     * so callers still get an object, but their key and value are dropped.
     */
    public static BoomEvent put(String action,String key,Object value){
        if (boom.status==0)
            return realPut("status.close","","");
        return realPut(action, key, value);
    }
    /**
     * Returns the event for action, creating it on first use with boom_event set and the current
     * tag, which may still be empty until the tag response stamps it. Example: after put(a,x,1),
     * endEvent(a,true) and a successful upload, put(a,y,2) removes the old event and recurses once
     * to start a fresh one holding only y.
     */
    private static synchronized BoomEvent  realPut(String action,String key,Object value){
        if (boom ==null){
            throw new NullPointerException("please invoke init method");
        }
        BoomEvent boomEvent=null;
        if (boom.hashMap.containsKey(action)){
            boomEvent = boom.hashMap.get(action);

            if (boomEvent!=null && boomEvent.isEnd() && boomEvent.isSuccessUpload()){
                boom.hashMap.remove(action);
                return  realPut(action, key, value);
            }

        }else {
            boomEvent = new BoomEvent(boom.executorService, boom.boomRequest);
            boomEvent.put("boom_event",action)
                    .stackWrap(boom.context)
                    .boomTag(boom.boomTag);

            boom.hashMap.put(action,boomEvent);
        }
        if (boomEvent!=null)
            boomEvent.put(key,value);

       return  boomEvent;
    }


    /**
     * A false status with no message fails validation in BoomEvent, since a failed event needs a
     * message.
     */
    public static void endEvent(String action,boolean status){
        endEvent(action, status,"");
    }

    /**
     * Ends an event only once; a repeat call for an ended event only logs. The sweep afterwards
     * runs whether or not anything was ended here.
     */
    public static void endEvent(String action,boolean status,String message){

        if (boom.hashMap.containsKey(action)){
            BoomEvent boomEvent = boom.hashMap.get(action);
            if (boomEvent !=null&&!boomEvent.isEnd()){
                boomEvent.status(status);
                if (!TextUtils.isEmpty(message))
                    boomEvent.message(message);
                boomEvent.endEvent();
            }else Logger.w("the event is  null or end :"+action);
        }else Logger.w("the event is no exist:"+action);
        removeEndEvent();

    }

    /**
     * Works only while status is 1. Events that are still sending ignore the repeated endEvent, so
     * the ones sent again are those whose retries ran out or which failed validation.
     */
    private static synchronized void removeEndEvent(){
        if (boom.status==2|| boom.status==0)
            return;

        if (boom ==null)
            throw new NullPointerException("please invoke init method");

        // Removal goes through the iterator so entries can be dropped during the loop.
        Iterator<String> iterator = boom.hashMap.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            BoomEvent value = boom.hashMap.get(key);
            if (value!=null&& value.isEnd()&& value.isSuccessUpload())
                 iterator.remove();
            //标记结束但是不是成功上报的。再上报一次
            if (value != null && value.isEnd() && !value.isSuccessUpload()){
                value.endEvent();
            }
        }
    }



    public static void debug(){
        Logger.DEBUG =true;
    }

    /**
     * Saves ended, unsent events into one file named after the current time in seconds; events
     * never ended are not saved. shutdownNow cancels queued uploads and makes performUpload refuse
     * new ones. Clearing boom lets init build a new instance, which replays this file.
     */
    public static synchronized void release(){
        JSONArray jsonArray = new JSONArray();
        for (String key : boom.hashMap.keySet()) {
            BoomEvent value = boom.hashMap.get(key);
            if (value !=null&& value.isEnd()&& !value.isSuccessUpload()) {
                jsonArray.put(value.toJson());
            }
        }
        File dir = new File(boom.context.getFilesDir(), boom.cacheDir);
        FileUtils.checkFilePath(dir,true);
        File cacheFile = new File(dir,String.valueOf(System.currentTimeMillis()/1000));
        FileUtils.checkFilePath(cacheFile,false);
        FileUtils.writeData(cacheFile.getAbsolutePath(),jsonArray.toString());

        boom.timerService.shutdownNow();
        boom.executorService.shutdownNow();
        boom.context =null;
        boom=null;

    }

}
