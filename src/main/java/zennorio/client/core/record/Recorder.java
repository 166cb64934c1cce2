/*
 * Collects the files that the engine records during one session (status 29), in order.
 */
package zennorio.client.core.record;

import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Recorder {

    private final List<File> files = new ArrayList<>();

    public Recorder(Context context, Bundle session) {
    }

    public synchronized void addFile(File file) {
        files.add(file);
    }
}
