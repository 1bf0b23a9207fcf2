/*
 * Flattens one level of a JSON object into a HashMap for callers that want plain map access.
 */
package com.cynorix.msdk.tools;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

public class JsonUtil {

    /**
     * Copies the top-level entries of a JSON object into a map. Nested objects and arrays stay
     * JSONObject and JSONArray, so their toString() is JSON again; a JSON null becomes null.
     */
    public static HashMap<String, Object> jsonToHashMap(JSONObject jsonObject) {
        HashMap<String, Object> map = new HashMap<>();
        // The HashMap does not keep key order, and a null jsonObject throws a NullPointerException
        // here.
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObject.opt(key);
            if (value == JSONObject.NULL) {
                value = null;
            }
            map.put(key, value);
        }
        return map;
    }
}
