/*
 * Recursive file-system helpers. DeleteDirectory walks depth-first so that children go before
 * their folder. CopyDirectory walks the source tree and hands each file to CopyFile, which streams
 * the bytes through CopyStream. The first problem stops the walk with an IOException, and what was
 * already deleted or copied stays that way.
 */
package com.privotix.unityplugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Folder helpers for the extracted game data. Every failure is thrown as an IOException; the
 * callers report it and go on.
 */
public class DirectoryUtil {

    /**
     * Deletes the folder with everything in it, or the file. A path that does not exist is left
     * alone.
     */
    public static void DeleteDirectory(File directory) throws IOException {
        if (!directory.exists()) {
            return;
        }
        File[] children = directory.listFiles();
        // listFiles returns null for a plain file or an unlistable folder, and the delete below
        // then handles that path on its own.
        if (children != null) {
            for (File child : children) {
                DeleteDirectory(child);
            }
        }
        // The delete has to come after the children are gone, because a folder with content can
        // not be deleted. A false result is only an error if the path still exists afterwards.
        if (!directory.delete() && directory.exists()) {
            throw new IOException("can not delete " + directory.getAbsolutePath());
        }
    }

    /**
     * Copies the folder into target, which it creates, merging with what target already holds:
     * files of the same name are replaced, others are kept. UnityData/ to UnityData_NEW/ gives
     * UnityData_NEW/Managed/... for UnityData/Managed/...
     */
    public static void CopyDirectory(File source, File target) throws IOException {
        if (!source.isDirectory()) {
            throw new IOException("not a folder: " + source.getAbsolutePath());
        }
        // An existing target folder is reused as it is; mkdirs is only tried when target is not a
        // folder.
        if (!target.isDirectory() && !target.mkdirs()) {
            throw new IOException("can not make " + target.getAbsolutePath());
        }
        File[] children = source.listFiles();
        if (children == null) {
            throw new IOException("can not list " + source.getAbsolutePath());
        }
        for (File child : children) {
            // Keeping the same name under target preserves the relative layout of the tree.
            File to = new File(target, child.getName());
            if (child.isDirectory()) {
                CopyDirectory(child, to);
            } else {
                CopyFile(child, to);
            }
        }
    }

    /**
     * Copies the file's bytes to target, replacing it, and makes target's folder when it is
     * missing.
     */
    public static void CopyFile(File source, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("can not make " + parent.getAbsolutePath());
        }
        // The output is opened only after the input opens, and the nested finally blocks close
        // both even when the copy throws.
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                CopyStream(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** Copies what is left of in to out; neither is closed. */
    static void CopyStream(InputStream in, OutputStream out) throws IOException {
        // The buffer is 16 KiB. A read may fill it only partly, so only the first read bytes are
        // written.
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        out.flush();
    }
}
