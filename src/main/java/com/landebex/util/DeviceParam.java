/*
 * Gathers device and app facts as plain values: app version, build fields, network kind, a
 * persistent random id, memory, CPU, disk and screen size. Package, network and file lookups fall
 * back to defaults ("", 0, "none") instead of throwing. The /proc and /sys text files go through
 * readValue, which returns the value after a "name:" prefix.
 */
package com.landebex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.UUID;

/**
 * 读取设备信息
 */
public class DeviceParam {

    public static String getOs() {
        return "android";
    }

    /**
     * Any exception, such as the package not being found, is logged and turned into null, which
     * both version getters map to a default.
     */
    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            Logger.e("package info", e);
            return null;
        }
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getNetWorkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A null service, no active network, or a network that is not yet connected all count as
        // "none".
        if (info == null || !info.isConnected())
            return "none";
        // Only wifi and mobile get their own names; any other connected type is "other".
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            default:
                return "other";
        }
    }

    /**
     * 第一次生成后保存，之后每次都返回同一个
     */
    public static synchronized String getUUID(Context context) {
        // synchronized keeps two first calls from each storing a different id; commit writes
        // synchronously, so the value is stored before returning.
        SharedPreferences preferences = context.getSharedPreferences("boom", Context.MODE_PRIVATE);
        String uuid = preferences.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }

    /**
     * 总内存，单位kB
     */
    public static String getMemory() {
        // A line like "MemTotal:  3882032 kB" yields "3882032"; an unreadable file gives "".
        return readValue("/proc/meminfo", "MemTotal").replace("kB", "").trim();
    }

    public static String getCpuHardWare() {
        String hardware = readValue("/proc/cpuinfo", "Hardware");
        // Falls back to the build's hardware field when the file has no Hardware line or cannot be
        // read.
        return hardware.isEmpty() ? Build.HARDWARE : hardware;
    }

    public static int getCpuCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * 最大频率，单位kHz
     */
    public static String getCpuMaxFrequency() {
        // Reads the first line, so the result is the raw kHz value as text, or "" if the file is
        // missing.
        return readValue("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", null);
    }

    public static long getDiskSize() {
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
    }

    public static long getRemainDiskSize() {
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
    }

    public static String getResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "*" + metrics.heightPixels;
    }

    /**
     * 读取文件中以name开头的那一行冒号后的值；name为null时读取第一行
     */
    private static String readValue(String path, String name) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (name == null)
                    return line.trim();
                // Matches by prefix, so "Hardware\t: X" gives "X"; the value runs from the first
                // colon to the end of the line, trimmed.
                if (line.startsWith(name) && line.contains(":"))
                    return line.substring(line.indexOf(':') + 1).trim();
            }
        } catch (IOException e) {
            Logger.w("cannot read " + path);
        }
        // Reached when the file is unreadable, empty, or has no matching line; callers treat "" as
        // unknown.
        return "";
    }
}
