/*
 * Static helpers with no shared state besides the two public channel fields, which none of these
 * methods assign. formatBytes depends only on its arguments and useMaterialBackground only on the
 * context's configuration.
 */
package common.hades.downloader;

import android.app.NotificationChannel;
import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Helpers for the download notifications: their two channels, created once per process, size
 * text and the background choice.
 */
public class DownloadUtils {

    public static NotificationChannel defaultChannel;
    public static NotificationChannel strongChannel;

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * Binary units. precise keeps one decimal above bytes: 31457280 gives "30.0MB", or "30MB"
     * when not precise.
     */
    public static String formatBytes(long bytes, boolean precise) {
        double value = bytes;
        int unit = 0;
        // Divides until the value is below 1024 or the unit is TB, so sizes past 1024 TB stay in
        // TB. For example, 1536 stops at 1.5 in KB.
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        if (unit == 0 || !precise) {
            // Truncates rather than rounds: 1535 bytes, not precise, gives "1KB". Negative input
            // never divides and comes out in B.
            return (long) value + UNITS[unit];
        }
        // Locale.US keeps the decimal point a dot whatever the device locale.
        return String.format(Locale.US, "%.1f%s", value, UNITS[unit]);
    }

    /**
     * The light material background is painted only outside night mode; in night mode the
     * system's dark notification background stays and the text follows the notification style.
     */
    public static boolean useMaterialBackground(Context context) {
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night != Configuration.UI_MODE_NIGHT_YES;
    }
}
