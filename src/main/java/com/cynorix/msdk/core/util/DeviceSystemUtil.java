/*
 * Static getters, each reading one fact from Build, Locale, system services, the file system or
 * MediaDrm. Each guards its own failure and falls back to "", 0, "0" or "unknown", so callers can
 * fill parameters without try blocks. Getters that need a context go through BaseUtil.getContext()
 * and return their fallback until a context is available.
 */
package com.cynorix.msdk.core.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.MediaDrm;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Device and system facts for the request and report parameters. Every getter answers without
 * throwing; the flags (emulator, proxy, root) and the zone offset are strings that parse as int.
 */
public class DeviceSystemUtil extends BaseUtil {
    private static final String TAG = "DeviceSystemUtil";

    /**
     * The scheme UUID that getDrmId opens MediaDrm with; if the device lacks that scheme, the
     * constructor throws and the id comes back empty.
     */
    private static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    public static String getSystemVersion() {
        // The null check keeps the contract of never returning null.
        return Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
    }

    /**
     * Language and country of the default locale, such as "en-US"; only the language when the
     * locale has no country.
     */
    public static String getSystemLanguage() {
        Locale locale = Locale.getDefault();
        // Example: Locale("en", "US") gives "en-US" and Locale("fr") gives "fr"; script and
        // variant are left out.
        if (TextUtils.isEmpty(locale.getCountry())) {
            return locale.getLanguage();
        }
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
    }

    public static String getDeviceBrand() {
        return Build.BRAND == null ? "" : Build.BRAND;
    }

    public static String getSystemModel() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    /**
     * Full display width in pixels (system bars included); 0 when it cannot be read.
     */
    public static int getDisplayWidth() {
        return getRealMetrics().widthPixels;
    }

    public static int getDisplayHeight() {
        // Same source as getDisplayWidth; this is the full height in the current orientation, so
        // width and height swap on rotation.
        return getRealMetrics().heightPixels;
    }

    /**
     * getRealMetrics includes the system bars, unlike getMetrics. getDefaultDisplay is deprecated
     * on newer API levels, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    private static DisplayMetrics getRealMetrics() {
        // A new DisplayMetrics is all zeros, and those zeros are what the display getters return
        // when the try fails.
        DisplayMetrics metrics = new DisplayMetrics();
        try {
            // A null context or a missing window service throws here and is caught.
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getRealMetrics(metrics);
        } catch (Throwable e) {
            MSDKLogE(TAG, "getRealMetrics: " + e);
        }
        return metrics;
    }

    /**
     * The preferred ABI, such as "arm64-v8a".
     */
    public static String getCpuType() {
        // SUPPORTED_ABIS lists ABIs in order of preference, so index 0 is the primary one.
        if (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) {
            return Build.SUPPORTED_ABIS[0];
        }
        return "";
    }

    public static int getCpuCores() {
        // Counts the processors available to the VM right now, which can be fewer than the
        // physical cores.
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * "wifi", "2g", "3g", "4g", "5g", "mobile" (another mobile kind), "ethernet", "none" without a
     * connection, "unknown" when it cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static String getNetworkType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Needs the ACCESS_NETWORK_STATE permission; without it the SecurityException is
            // caught and "unknown" returned.
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return "none";
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            }
            if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
                return "ethernet";
            }
            // Connection types other than wifi, ethernet and mobile, such as Bluetooth or VPN, end
            // here as "unknown" before any subtype is checked.
            if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
                return "unknown";
            }
            // Example: subtype HSPAP gives "3g" and LTE gives "4g"; an unlisted newer subtype
            // falls through to "mobile".
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "2g";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return "3g";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "4g";
                // NETWORK_TYPE_NR is a compile-time constant, so this case builds for every API
                // level; on releases that predate it no subtype matches it.
                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5g";
                default:
                    return "mobile";
            }
        } catch (Throwable e) {
            MSDKLogE(TAG, "getNetworkType: " + e);
            return "unknown";
        }
    }

    public static String getCarrier() {
        try {
            // The name of the registered network's operator. A device without telephony gives a
            // null manager, whose exception is caught, so the answer is "".
            TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String name = tm.getNetworkOperatorName();
            return name == null ? "" : name;
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * The app's private files directory.
     */
    public static String getReadWritePath() {
        try {
            // getFilesDir creates the directory if it is missing.
            return getContext().getFilesDir().getAbsolutePath();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Offset of the default time zone from UTC now, in seconds, daylight saving included: "28800"
     * for UTC+8, "-18000" for UTC-5.
     */
    public static String getZoneOffset() {
        // getOffset at the current instant includes daylight saving; the integer division drops
        // leftover milliseconds, so 19800000 ms gives "19800" for UTC+5:30.
        return String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
    }

    /**
     * versionName of the app, "" when it cannot be read.
     */
    public static String getAppVersion() {
        try {
            Context context = getContext();
            // Flags 0 read only the basic package info; NameNotFoundException or a null context
            // fall through to "".
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * "1" on an emulator (emulator build or hardware, or an x86 ABI first), otherwise "0".
     */
    public static String IsEmulatorX86() {
        String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT;
        String hardware = Build.HARDWARE == null ? "" : Build.HARDWARE;
        String product = Build.PRODUCT == null ? "" : Build.PRODUCT;
        // Any one clue is enough, so a real device whose primary ABI is x86 also reads as an
        // emulator.
        boolean emulator = fingerprint.startsWith("generic") || fingerprint.contains("emulator")
                || hardware.contains("goldfish") || hardware.contains("ranchu")
                || product.contains("sdk_gphone") || getCpuType().startsWith("x86");
        return emulator ? "1" : "0";
    }

    /**
     * SHA-256 hex of the Widevine device unique id; "" when the device has no Widevine.
     */
    public static String getDrmId() {
        MediaDrm mediaDrm = null;
        try {
            mediaDrm = new MediaDrm(WIDEVINE_UUID);
            // A device that refuses this property throws, and the result is "".
            byte[] id = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            // Only the hash leaves this method, always as 64 hex characters, never the raw id.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(id);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (Throwable e) {
            return "";
        } finally {
            // Runs on every path, the successful return included; a failing close, as on releases
            // without MediaDrm.close, is ignored so it cannot change the result.
            if (mediaDrm != null) {
                try {
                    mediaDrm.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * "1" when an http or https proxy is set for the process, otherwise "0".
     */
    public static String getNetworkProxyStatus() {
        String httpProxy = System.getProperty("http.proxyHost");
        String httpsProxy = System.getProperty("https.proxyHost");
        // Either property being non-empty is enough; the proxy port is not looked at.
        return (!TextUtils.isEmpty(httpProxy) || !TextUtils.isEmpty(httpsProxy)) ? "1" : "0";
    }

    /**
     * "1" when an su binary is found in the usual places or the build is test-keys signed,
     * otherwise "0".
     */
    public static String getIsRoot() {
        String tags = Build.TAGS;
        // A build signed with test keys counts as rooted without any of the file checks.
        if (tags != null && tags.contains("test-keys")) {
            return "1";
        }
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
                "/su/bin/su", "/system/app/Superuser.apk"};
        for (String path : paths) {
            try {
                // An exception on one path is ignored and the loop goes on, so one unreadable path
                // cannot stop the scan.
                if (new File(path).exists()) {
                    return "1";
                }
            } catch (Throwable ignored) {
            }
        }
        return "0";
    }
}
