/*
 * Parses a JSON object string into a TreeMap whose keys iterate in ascending String.compareTo
 * order, giving callers a fixed key sequence for building signatures.
 */
package com.landebex.boomextension.utils;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 把JSON字符串转换成按key排序的Map
 */
public class HashParamUtils {

    /**
     * If the string is not valid JSON, the error is printed and an empty map is returned; nested
     * objects and arrays stay as single values and are not flattened.
     */
    static public Map<String, Object> toMap(String strJson) {
        Map<String, Object> map = new TreeMap<String, Object>(new MapKeyComparator());
        try {
            JSONObject object = new JSONObject(strJson);
            Iterator<String> it = object.keys();
            while (it.hasNext()) {
                String key = it.next();
                Object value = object.get(key);
                map.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Plain lexicographic UTF-16 order, the same as natural String ordering, so for example "Z"
     * sorts before "a".
     */
    private static class MapKeyComparator implements Comparator<String> {
        @Override
        public int compare(String str1, String str2) {
            return str1.compareTo(str2);
        }
    }
}
