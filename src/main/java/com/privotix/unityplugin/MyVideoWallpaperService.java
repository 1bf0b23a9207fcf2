/*
 * Plays a looping local video file as a live wallpaper. Each engine builds a MediaPlayer when its
 * surface appears, prepares it asynchronously and starts it once ready. It pauses and resumes the
 * player as visibility changes and releases it when the surface goes away. The path comes from a
 * static field set by setVideoPath or, when that is empty, from a stored preference, so all
 * engines in the process share one path.
 */
package com.privotix.unityplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.service.wallpaper.WallpaperService;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import java.io.File;

public class MyVideoWallpaperService extends WallpaperService {

    private static final String TAG = "MyVideoWallpaperService";

    /**
     * Shared by all engines. Once non-empty it is not reread from preferences, so after that only
     * setVideoPath changes it.
     */
    private static String videoPath;

    public static void setVideoPath(String path) {
        videoPath = path;
    }

    @Override
    public Engine onCreateEngine() {
        return new VideoEngine();
    }

    private final class VideoEngine extends Engine {

        MediaPlayer mediaPlayer;
        /**
         * Set by the prepared listener and cleared on release. onVisibilityChanged checks it so
         * start is never called on a player that is still preparing.
         */
        boolean prepared;
        
        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            isPreview();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            isPreview();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            isPreview();
            createMediaPlayer(holder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            isPreview();
            destroyMediaPlayer();
        }

        /**
         * Returns without a player when no path is known or the file does not exist, which leaves
         * mediaPlayer null so the visibility handler returns early. prepareAsync returns at once
         * and playback begins from the listener, so this thread is not blocked while the file is
         * opened.
         */
        private void createMediaPlayer(SurfaceHolder holder) {
            try {
                File videoFile = getVideoFile(null);
                if (videoFile == null || !videoFile.exists()) {
                    return;
                }
                Uri videoUri = Uri.fromFile(videoFile);
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setSurface(holder.getSurface());
                mediaPlayer.setDataSource(MyVideoWallpaperService.this, videoUri);
                // Fills the whole surface and crops whatever overflows the video's aspect ratio.
                mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                mediaPlayer.setLooping(true);
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        prepared = true;
                        mediaPlayer.start();
                    }
                });
                mediaPlayer.prepareAsync();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Fields are reset even if stop or release throws, so the next surface creation builds a
         * fresh player.
         */
        private void destroyMediaPlayer() {
            if (mediaPlayer != null) {
                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                mediaPlayer = null;
                prepared = false;
            }
        }

        private File getVideoFile(Context context) {
            // Falls back to the "path" entry of the private preferences file and caches it in the
            // static field. An empty or missing entry yields null.
            if (TextUtils.isEmpty(videoPath)) {
                SharedPreferences pref = MyVideoWallpaperService.this.getSharedPreferences("__Muf_Live_Wallpaper__", MODE_PRIVATE);
                videoPath = pref.getString("path", "");
            }
            if (TextUtils.isEmpty(videoPath)) {
                return null;
            }
            File result = new File(videoPath);
            return result;
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            isPreview();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            isPreview();
            if (mediaPlayer == null) {
                return;
            }
            try {
                // Showing resumes only a prepared player that is not playing, and hiding pauses
                // only a playing one, so repeated events of the same kind do nothing.
                if (visible) {
                    if (prepared && !mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                    }
                } else {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
