/*
 * Reaches ShareDeviceUtils in two ways: Init calls its init directly, while GetValue finds the
 * class by name, keeps its instance in a static field and calls a no-argument method by name,
 * returning the result as a string or "" on any error.
 */
package com.cynorix.msdk.core.platform;

import android.util.Log;

import java.lang.reflect.Method;

public class DeviceUtilsManager {
    public static final String TAG = "[MSDK]DeviceUtilsManager";
    /**
     * Set on the first GetValue call that obtains an instance and reused by later calls.
     */
    private static  Object ShareDeviceUtilsObj = null;

    public static void Init() {
        ShareDeviceUtils.getInstance().init();
    }

    public static String GetValue(String funcName) {
        Class cls = null;
        String GuidKey = "";
        try {
            cls = Class.forName("com.cynorix.msdk.core.platform.ShareDeviceUtils");
            if (ShareDeviceUtilsObj == null) {
                Method obj = cls.getDeclaredMethod("getInstance");
                if (obj != null) {
                    // getInstance is looked up with no parameters; invoke is passed the Class
                    // object, which Java ignores when the method is static.
                    ShareDeviceUtilsObj = obj.invoke(cls);
                }
                if (ShareDeviceUtilsObj == null) {
                    // Falls back to the no-argument constructor when getInstance returns null.
                    ShareDeviceUtilsObj = cls.newInstance();
                }
            }
            if (ShareDeviceUtilsObj != null) {
                // getDeclaredMethod finds only methods declared on this class with no parameters,
                // so an unknown name throws and yields "".
                Method obj = cls.getDeclaredMethod(funcName);
                if (obj != null) {
                    Object ret = obj.invoke(ShareDeviceUtilsObj);
                    if (ret != null) {
                        GuidKey = ret.toString();
                    }
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "GetValue funcName:" + funcName + ":" + e);
            GuidKey = "";
        }
        if (GuidKey == null) {
            GuidKey = "";
        }

        return GuidKey;
    }
}
