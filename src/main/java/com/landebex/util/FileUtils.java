/*
 * Small static file helpers: a directory test, a whole-file read as UTF-8, creation of a directory
 * or of a file with its parents, and overwriting a file with UTF-8 text. The create and write
 * helpers log failures and return false.
 */
package com.landebex.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtils {

    public static boolean isFolderExists(String path) {
        return new File(path).isDirectory();
    }

    public static String readFileContent(String path) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(path)) {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
        // Read errors propagate; bytes are buffered whole and decoded once, so multi-byte
        // characters split across 1024-byte reads stay intact.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * 创建文件夹，或连同父目录创建文件
     */
    public static boolean checkFilePath(File file, boolean isDir) {
        if (isDir)
            return file.isDirectory() || file.mkdirs();
        try {
            File parent = file.getParentFile();
            // The mkdirs result is ignored; if it fails, createNewFile throws and the method
            // returns false.
            if (parent != null && !parent.isDirectory())
                parent.mkdirs();
            return file.isFile() || file.createNewFile();
        } catch (IOException e) {
            Logger.e("create file failed: " + file, e);
            return false;
        }
    }

    public static boolean writeData(String path, String data) {
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Logger.e("write file failed: " + path, e);
            return false;
        }
    }
}
