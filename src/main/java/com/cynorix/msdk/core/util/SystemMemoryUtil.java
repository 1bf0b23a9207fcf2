/*
 * Reports total RAM and total external-storage capacity in whole megabytes, returning 0 when the
 * query fails.
 */
package com.cynorix.msdk.core.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class SystemMemoryUtil extends BaseUtil {
    /**
     * Reciprocal of 1024*1024, so multiplying a byte count by it gives megabytes as a float.
     */
    private final static float MB = 1.0f / (1024 * 1024);

    public static int getSystemMemory() {
        int temp = 0;
        try {
        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        long availSize = mi.availMem;
        long total = mi.totalMem;
        // Total RAM rather than available RAM is reported. Example: totalMem 4294967296 times MB
        // gives 4096.0, which is cast to 4096.
        temp = (int) (total * MB);
        }catch( Throwable e ){
            e.printStackTrace();
        }
        return temp;
    }

    public static int getSystemDiskMemory() {

        long blockSize = 0;
        long blockCount = 0;

        try {
            File cacheFile = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(cacheFile.getPath());
            blockSize = stat.getBlockSizeLong();
            blockCount = stat.getBlockCountLong();

        } catch (Throwable e) {
            return 0;
        }

        // Block size times block count is the volume's total capacity, not its free space.
        // Example: 4096 * 15000000 = 61440000000 bytes, about 58593 MB after truncation.
        return (int) (blockSize * blockCount * MB);
    }
}
