/*
 * Checks how AppConfigManager picks between the cached config in SharedPreferences and the config
 * file shipped in assets, and that the values it loads land in its static fields. Every test
 * writes the cache under MSDKApp-Config.json, calls GetLocalAppConfig or configActionImmediately,
 * and reads the statics. tearDown empties the cache and reloads, because those statics are shared
 * by every test in the run.
 */
package com.cynorix.msdk.core.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.cynorix.msdk.core.util.BaseUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppConfigManagerTest {

    private static final String CONFIG = "MSDKApp-Config.json";

    /**
     * This is the same preferences file that AppConfigManager caches its configs in, so writing to
     * it here acts as a cached config update.
     */
    private static SharedPreferences prefs() {
        return BaseUtil.getContext().getSharedPreferences("MSDK_APP_CONFIG_SHARED_PREFERENCE", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        // Back to the shipped config.
        prefs().edit().putString(CONFIG, "").commit();
        // With the cache emptied, this reload brings the statics back to the asset's values and
        // writes the asset into the cache again.
        AppConfigManager.GetLocalAppConfig(CONFIG);
    }

    /** Without a cached copy the shipped asset is read, applied and cached. */
    @Test
    public void loadsTheAssetAndCachesIt() throws Exception {
        prefs().edit().putString(CONFIG, "").commit();
        String text = AppConfigManager.GetLocalAppConfig(CONFIG);

        JSONObject report = new JSONObject(text).getJSONObject("report");
        // The report URL and key are read from the config's report object into statics.
        assertEquals(report.getString("sdk_report_url"), AppConfigManager.config_report_host);
        assertEquals(report.getString("sdk_report_key"), AppConfigManager.config_report_key);
        // The shipped config has this feature switched on.
        assertTrue(AppConfigManager.isUsSkyStoneEnable());
        // The text that GetLocalAppConfig returns is the one it writes to the cache.
        assertEquals(text, prefs().getString(CONFIG, ""));
    }

    /** A cached copy wins over the asset; one of 10 characters or fewer counts as none. */
    @Test
    public void cachedCopyWinsOverTheAsset() throws Exception {
        // The asset's own text is used as the starting point, so only the batch number differs
        // from it.
        JSONObject cached = new JSONObject(AppConfigManager.GetLocalAppConfig(CONFIG));
        cached.getJSONObject("report_strategy").put("report_batch_num", 9);
        prefs().edit().putString(CONFIG, cached.toString()).commit();
        AppConfigManager.GetLocalAppConfig(CONFIG);
        assertEquals(9, AppConfigManager.config_report_batch_num);

        // The text {"a":1} is 7 characters long, so it counts as no cache, and the reload below
        // falls back to the asset's batch number of 5.
        prefs().edit().putString(CONFIG, "{\"a\":1}").commit();
        AppConfigManager.GetLocalAppConfig(CONFIG);
        assertEquals(5, AppConfigManager.config_report_batch_num);
    }

    /** An updated cached config takes effect at once: disabled events, report strategy, no AB test. */
    @Test
    public void updatedConfigTakesEffectImmediately() throws Exception {
        JSONObject update = new JSONObject(AppConfigManager.GetLocalAppConfig(CONFIG));
        // The version is raised along with the other changes, as a newer config would carry.
        update.put("version", "2");
        update.getJSONObject("report").put("disable_event", new JSONArray().put("ev_off"));
        update.getJSONObject("report_strategy").put("report_timeout", 30);
        prefs().edit().putString(CONFIG, update.toString()).commit();

        // Reads the cached config again and applies it without a separate load call.
        AppConfigManager.configActionImmediately();

        assertTrue(AppConfigManager.config_report_disable_events.contains("ev_off"));
        assertEquals(30, AppConfigManager.config_report_timeout);
        // The config has no AB test section, so no AB test config is reported.
        assertNull(AppConfigManager.getAbTestConfig());
    }
}
