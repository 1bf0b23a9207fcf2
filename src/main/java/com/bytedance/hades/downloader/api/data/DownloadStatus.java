/*
 * Maps a status code to whether it means downloading; only 4 counts, and every other code gives
 * false.
 */
package com.bytedance.hades.downloader.api.data;

/**
 * Download status codes as the notifications use them: 4 downloading, -2 paused, -1 failed,
 * -3 complete.
 */
public class DownloadStatus {

    public static boolean isDownloadingStatus(int status) {
        return status == 4;
    }
}
