/*
 * Loads images downscaled in two steps. A bounds-only decode picks a power-of-two sample size,
 * then a real decode produces a bitmap that scale shrinks or grows to the exact fit. Bitmaps can
 * be written as JPEG, and raw bytes can be copied between uris or files. Uri streams go through
 * open, which turns a null stream into FileNotFoundException, and the byte copying is shared with
 * DirectoryUtil.CopyStream.
 */
package com.privotix.unityplugin;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and bitmap helpers of SDKImageHelper's photo flow. Failures are thrown; SDKImageHelper
 * catches them and ends the flow.
 */
public class MediaUtil {

    /**
     * An empty file dir/name: dir is made when missing, and a file already there is replaced.
     */
    public static File createNewFile(String dir, String name) throws IOException {
        File folder = new File(dir);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("can not make " + dir);
        }
        File file = new File(folder, name);
        // Deleting first makes createNewFile below return true for a name that already exists,
        // rather than false.
        if (file.exists() && !file.delete()) {
            throw new IOException("can not replace " + file.getAbsolutePath());
        }
        if (!file.createNewFile()) {
            throw new IOException("can not create " + file.getAbsolutePath());
        }
        return file;
    }

    /**
     * The image behind the uri, scaled to fit within width x height with its proportions kept. The
     * image is decoded at the smallest power-of-two reduction that still covers the size, so a
     * 4000x3000 photo asked for at 150x150 is read at 1/16 and then scaled to 150x112.
     */
    public static Bitmap getBitmapFromUri(Context context, Uri uri, int width, int height) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated.
        bounds.inJustDecodeBounds = true;
        InputStream in = open(resolver, uri);
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            in.close();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(bounds, width, height);
        in = open(resolver, uri);
        try {
            return scale(BitmapFactory.decodeStream(in, null, options), width, height, uri.toString());
        } finally {
            in.close();
        }
    }

    /** As getBitmapFromUri, for an image file. */
    public static Bitmap getBitmapFromPath(String path, int width, int height) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // If the path is not a decodable image, the sample size stays 1 for any positive size. The
        // second decode then returns null, and scale throws an IOException.
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(bounds, width, height);
        return scale(BitmapFactory.decodeFile(path, options), width, height, path);
    }

    /** Writes the bitmap to the file as a JPEG of quality 90, replacing its content. */
    public static void saveBitmapToFile(Bitmap bitmap, File file) throws IOException {
        // A null bitmap is refused before the file is opened, so the file keeps its old content.
        if (bitmap == null) {
            throw new IOException("no image for " + file.getAbsolutePath());
        }
        OutputStream out = new FileOutputStream(file);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("can not encode " + file.getAbsolutePath());
            }
            out.flush();
        } finally {
            out.close();
        }
    }

    /** Copies the content behind one uri to another, e.g. a picked gallery image into the app's file. */
    public static void copyFile(Context context, Uri source, Uri target) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        InputStream in = open(resolver, source);
        try {
            // Mode "w" asks the provider for write access. openOutputStream can return null, and
            // that is turned into a FileNotFoundException.
            OutputStream out = resolver.openOutputStream(target, "w");
            if (out == null) {
                throw new FileNotFoundException("can not write " + target);
            }
            try {
                DirectoryUtil.CopyStream(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static void copyFile(File source, File target) throws IOException {
        DirectoryUtil.CopyFile(source, target);
    }

    private static InputStream open(ContentResolver resolver, Uri uri) throws IOException {
        InputStream in = resolver.openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException("can not read " + uri);
        }
        return in;
    }

    private static int sampleSize(BitmapFactory.Options bounds, int width, int height) {
        int sample = 1;
        // The sample doubles while the next halving still leaves both sides at least the requested
        // size. For 4000x3000 at 150x150 it goes 2, 4, 8, 16 and stops because 4000/32 = 125 <
        // 150. A requested size larger than the image keeps 1.
        while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        return sample;
    }

    private static Bitmap scale(Bitmap bitmap, int width, int height, String from) throws IOException {
        if (bitmap == null) {
            throw new IOException("not an image: " + from);
        }
        // Taking the smaller ratio makes both sides fit. A 250x200 bitmap into 150x150 gives
        // min(0.6, 0.75) = 0.6, so the result is 150x120.
        float ratio = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        // max(1, ...) keeps a very thin image from rounding to a zero side, which
        // createScaledBitmap rejects.
        int w = Math.max(1, Math.round(bitmap.getWidth() * ratio));
        int h = Math.max(1, Math.round(bitmap.getHeight() * ratio));
        // The ratio may be above 1, so a small image is enlarged. Only an exact match returns the
        // same bitmap without a copy.
        if (w == bitmap.getWidth() && h == bitmap.getHeight()) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }
}
