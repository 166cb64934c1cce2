/*
 * Stand-in for the native engine's library archive (libvfs's packed file in the APK), used under
 * Robolectric: the engine's libraries are stood in for, so the APK packs no archive and there is
 * nothing to extract; VFS's load and install then go on to their (no-op) natives. A test sets
 * loadFails to make load fail, as on a device whose engine cannot load the archive.
 */
package acsdk;

import android.content.Context;

import com.cylara.acsdk.vfs.VFS;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(VFS.class)
public class ShadowVFS {
    public static boolean loadFails;

    @Implementation
    protected static void extract(Context context, File tempDir, String arch) {
    }

    @Implementation
    protected static void nativeLoad(String vfsPath, String[] extra, boolean grantPermissions) {
        if (loadFails) {
            throw new UnsatisfiedLinkError("cannot load " + vfsPath);
        }
    }
}
