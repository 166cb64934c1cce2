package com.cylara.utils;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers of the engine loader and the transfer.
 */
public final class FileUtils {
    private FileUtils() {
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Copies file into dir under its own name; false when it fails. */
    public static boolean copy(File file, File dir) {
        try (InputStream in = new FileInputStream(file)) {
            return write(in, new File(dir, file.getName()));
        } catch (IOException e) {
            Logger.error("FileUtils", "copy " + file + ": " + e);
            return false;
        }
    }

    public static boolean copyToDir(File file, File dir) {
        return copy(file, dir);
    }

    /** Extracts the asset into destDir under the asset's own file name; false when it fails. */
    public static boolean extract(Context context, String asset, String destDir) {
        try (InputStream in = context.getAssets().open(asset)) {
            return write(in, new File(destDir, new File(asset).getName()));
        } catch (IOException e) {
            Logger.error("FileUtils", "extract " + asset + ": " + e);
            return false;
        }
    }

    private static boolean write(InputStream in, File target) throws IOException {
        target.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
        }
        return true;
    }

    /** Copies in to out until in ends. */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[64 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }
}
