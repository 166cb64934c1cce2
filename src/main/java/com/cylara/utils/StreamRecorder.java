package com.cylara.utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Dumps a decoder's input to <cache>/stream.dump, when logging of the "StreamRecorder" tag is set
 * to DEBUG (adb shell setprop log.tag.StreamRecorder DEBUG).
 */
public class StreamRecorder {
    private final boolean enabled = Log.isLoggable("StreamRecorder", Log.DEBUG);
    private FileOutputStream out;

    public boolean isEnabled() {
        return enabled;
    }

    public synchronized void record(ByteBuffer buffer) {
        try {
            if (out == null) {
                out = new FileOutputStream(new File(AppContext.get().getCacheDir(), "stream.dump"));
            }
            ByteBuffer copy = buffer.duplicate();
            byte[] bytes = new byte[copy.remaining()];
            copy.get(bytes);
            out.write(bytes);
        } catch (IOException e) {
            Logger.error("StreamRecorder", e.toString());
        }
    }

    public synchronized void close() {
        FileUtils.closeQuietly(out);
        out = null;
    }
}
