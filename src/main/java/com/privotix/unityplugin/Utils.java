/*
 * Turns an org.json object tree into plain HashMaps and ArrayLists, and copies one APK asset to a
 * file on disk. jsonToMap and jsonToList recurse through fromJson, which picks the branch for each
 * value, so nesting of any depth is converted. CopyAsset is how Z7Extractor gets its archive onto
 * disk.
 */
package com.privotix.unityplugin;

import android.content.res.AssetManager;

import com.weltara.sdk.Utile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    private static final String TAG = "MobaGame-Utils";

    /**
     * Values keep their JSON types: nested objects become maps, arrays become lists and JSON null
     * becomes null. For example {"a":"1","b":{"c":[2]}} gives {a="1", b={c=[2]}}.
     */
    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(json.get(key)));
        }
        return map;
    }

    private static List<Object> jsonToList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    /**
     * Strings, numbers and booleans pass through unchanged.
     */
    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return jsonToMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return jsonToList((JSONArray) value);
        }
        // JSONObject.NULL is a sentinel object, not null. It is swapped for a real null, which
        // HashMap and ArrayList accept.
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * Copies the asset to destDir/fileName, making destDir and its parents first. A file already
     * there is replaced. Returns false when the asset is missing or the copy fails (for example when
     * the disk is full); the file a failed copy began is deleted, so no partial file stays behind.
     */
    public static boolean CopyAsset(AssetManager assetManager, String assetPath, String destDir, String fileName) {
        File dir = new File(destDir);
        // mkdirs returns false when the folder already exists, so isDirectory is checked first.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            if (Utile.isDebug()) Utile.LogError(TAG, "CopyAsset, can not make folder: " + destDir);
            return false;
        }
        InputStream in;
        try {
            in = assetManager.open(assetPath);
        } catch (Throwable e) {
            if (Utile.isDebug()) Utile.LogError(TAG, "CopyAsset, no asset: " + assetPath);
            return false;
        }
        File target = new File(dir, fileName);
        try {
            OutputStream out = new FileOutputStream(target);
            // The inner finally closes out before true is returned, so a failing close also counts
            // as a failed copy and deletes the file.
            try {
                DirectoryUtil.CopyStream(in, out);
            } finally {
                out.close();
            }
            return true;
        } catch (Throwable e) {
            if (Utile.isDebug()) Utile.LogError(TAG, "CopyAsset, asset: " + assetPath + ", Throwable: " + e.toString());
            target.delete();
            return false;
        } finally {
            // in is closed on every path once it was opened, whether the copy succeeded or not.
            try {
                in.close();
            } catch (Throwable e) {
            }
        }
    }
}
