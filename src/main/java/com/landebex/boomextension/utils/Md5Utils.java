/*
 * Computes MD5 digests as lowercase 32-character hex strings, either by streaming a file in
 * 1024-byte chunks or by hashing a string's UTF-8 bytes. The file path returns null when the file
 * is null or not a regular file, and on any exception. The string path returns null when the
 * algorithm or the encoding is unavailable.
 */
package com.landebex.boomextension.utils;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    public static String getMd5ByFile(@Nullable File file) {
        String value = null;
        // Null, directories and missing paths skip hashing and return null.
        if (file != null && file.isFile()) {

            MessageDigest digest = null;
            FileInputStream in = null;
            byte buffer[] = new byte[1024];
            int len;
            try {
                digest = MessageDigest.getInstance("MD5");
                in = new FileInputStream(file);
                while ((len = in.read(buffer, 0, 1024)) != -1) {
                    digest.update(buffer, 0, len);
                }
                in.close();
            } catch (Exception e) {
                return null;
            }

            value = bytesToHexString(digest.digest());
        }
        return value;
    }

    private static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (byte aSrc : src) {
            // Masking turns a signed byte such as -1 into 255, so toHexString gives "ff" rather
            // than "ffffffff".
            int v = aSrc & 0xFF;
            String hv = Integer.toHexString(v);
            // Values below 16 get a leading zero, e.g. 10 gives "0a", keeping exactly two
            // characters per byte.
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    public static String getMD5(String info) {
        byte[] srcBytes = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(info.getBytes("UTF-8"));
            srcBytes = md5.digest();
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        String result = null;
        // srcBytes stays null when getInstance or getBytes threw, so the result is null.
        if (srcBytes != null && srcBytes.length > 0) {
            result = getString(srcBytes);
        }
        return result;
    }

    private static String getString(final byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte aB : b) {
            int v = aB & 0xFF;
            // Same two-digit padding as bytesToHexString; toLowerCase changes nothing because
            // toHexString already emits lowercase.
            if (v <= 0xF)
                sb.append(0);
            sb.append(Integer.toHexString(v));
        }
        return sb.toString().toLowerCase();
    }

}
