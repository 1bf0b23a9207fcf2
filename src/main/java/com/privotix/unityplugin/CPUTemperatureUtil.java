/*
 * Finds the CPU temperature by walking a fixed list of sysfs and debugfs paths and returning the
 * first reading that is in range, scaled to degrees. readValue turns one file into a float, or -1
 * on any problem. An unreadable, empty or non-numeric file therefore just moves the loop on to the
 * next path.
 */
package com.privotix.unityplugin;

import com.weltara.sdk.Utile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * The CPU temperature read from the sensor files that devices commonly expose, tried in order.
 * It complements AndroidUtile.GetCpuTempByReadTempFile, which picks thermal zones by type.
 */
public class CPUTemperatureUtil {
    private static final String TAG = "MobaGame-CPUTemperatureUtil";

    /**
     * Order matters: the first path whose value is above zero and below 150000 wins, even when a
     * later path would be more precise.
     */
    private static final String[] TEMPERATURE_FILES = {
            "/sys/devices/system/cpu/cpu0/cpufreq/cpu_temp",
            "/sys/devices/system/cpu/cpu0/cpufreq/FakeShmoo_cpu_temp",
            "/sys/class/thermal/thermal_zone0/temp",
            "/sys/class/i2c-adapter/i2c-4/4-004c/temperature",
            "/sys/devices/platform/tegra-i2c.3/i2c-4/4-004c/temperature",
            "/sys/devices/platform/omap/omap_temp_sensor.0/temperature",
            "/sys/devices/platform/tegra_tmon/temp1_input",
            "/sys/kernel/debug/tegra_thermal/temp_tj",
            "/sys/devices/platform/s5p-tmu/temperature",
            "/sys/class/thermal/thermal_zone1/temp",
            "/sys/class/hwmon/hwmon0/device/temp1_input",
            "/sys/devices/virtual/thermal/thermal_zone1/temp",
            "/sys/devices/virtual/thermal/thermal_zone0/temp",
            "/sys/class/thermal/thermal_zone3/temp",
            "/sys/class/thermal/thermal_zone4/temp",
            "/sys/class/hwmon/hwmon0/temp1_input",
    };

    /**
     * Degrees Celsius from the first file that holds a plausible reading, or -1 when none does.
     * Files give whole degrees, tenths or thousandths: 45, 450 and 45000 all read as 45.
     */
    public static float getTemperature() {
        for (String path : TEMPERATURE_FILES) {
            float value = readValue(path);
            // Zero or below, including readValue's -1, skips to the next path.
            if (value > 0 && value < 150) {
                return value;
            }
            // Tenths of a degree: 452 becomes 45.2.
            if (value >= 150 && value < 1500) {
                return value / 10.0f;
            }
            // Thousandths: 45000 becomes 45.0. A value of 150000 or more fails every range and is
            // passed over.
            if (value >= 1500 && value < 150000) {
                return value / 1000.0f;
            }
        }
        return -1;
    }

    private static float readValue(String path) {
        File file = new File(path);
        if (!file.canRead()) {
            return -1;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();
            // Only the first line counts, and trim drops its newline. A non-number such as "abc"
            // makes parseFloat throw, which the catch turns into -1.
            return line == null ? -1 : Float.parseFloat(line.trim());
        } catch (Throwable e) {
            if (Utile.isDebug()) Utile.LogWarn(TAG, "getTemperature, " + path + ": " + e.toString());
            return -1;
        } finally {
            if (reader != null) {
                try {
                    // A failure to close is ignored, because the value has already been decided.
                    reader.close();
                } catch (Throwable e) {
                }
            }
        }
    }
}
