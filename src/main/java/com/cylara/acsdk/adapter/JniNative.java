/*
 * Loads the SDK's native libraries, binds the native side of the SDK's Java classes, and exposes a
 * KeyStore built in native code. loadNativeLibraries first loads "vfs", then loads ABI-specific
 * libyuv and libopenssl through VFS followed by four SDK libraries. If any of that throws, it
 * extracts those libraries into a private "lib" directory, copies the app's installed native
 * libraries there, and points the class loader's native search path at that directory before
 * loading again. initNativeClasses calls native methods, so it only works after loading has
 * succeeded, and the first getKeyStore call also runs native code.
 */
package com.cylara.acsdk.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.AcsStatistic;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.gles.EglRender;
import com.cylara.acsdk.media.MediaHelper;
import com.cylara.acsdk.vfs.VFS;
import com.cylara.utils.FileUtils;
import com.cylara.utils.Logger;
import com.cylara.utils.ReflectionUtils;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class JniNative {

    public static void loadNativeLibraries(Context context) {
        Logger.info("JniNative", "CPU_ABI=" + Build.CPU_ABI + ", " + Build.VERSION.SDK_INT);
        System.loadLibrary("vfs");
        List<String> extraLibraries = new LinkedList<>();
        // Build.CPU_ABI is the primary ABI name, so on an arm64 device these entries look like
        // "arm64-v8a/libyuv.so".
        extraLibraries.add(Build.CPU_ABI + "/libyuv.so");
        extraLibraries.add(Build.CPU_ABI + "/libopenssl.so");
        try {
            loadVfsLibraries(context, extraLibraries);
        } catch (Throwable t) {
            Logger.error("JniNative", t.toString());
            t.printStackTrace();
            // Fall back to copying the libraries into a private directory and loading them from there.
            copyNativeLibraries(context, extraLibraries);
        }
    }

    /**
     * The holder class is initialised on the first call, which runs the native wssKeyStore once
     * and caches its result. If that initialisation throws, this call fails with
     * ExceptionInInitializerError and every later call fails with NoClassDefFoundError.
     */
    public static KeyStore getKeyStore() {
        return KeyStoreHolder.keyStore;
    }

    public static native void nativeDeinit();

    public static native void nativeInit(String filePath, String token);

    public static native void nativeRelease();

    /**
     * Replaces the application's native library directory in the class loader's search path
     * with the given directory.
     */
    private static void replaceNativeLibraryDir(Context context, File newLibraryDir) {
        try {
            // pathList is declared on BaseDexClassLoader, not on PathClassLoader, so the field has
            // to be looked up on the superclass.
            Class<?> BaseDexClassLoader = Class.forName("dalvik.system.BaseDexClassLoader");
            // If the context's loader is not a PathClassLoader, the cast throws and the catch
            // below only logs it, so the search path stays unchanged.
            PathClassLoader loader = (PathClassLoader) context.getClassLoader();
            Field pathListField = BaseDexClassLoader.getDeclaredField("pathList");
            boolean pathListAccessible = pathListField.isAccessible();
            pathListField.setAccessible(true);
            Object pathList = pathListField.get(loader);
            Field nativeLibraryDirField = pathList.getClass().getDeclaredField("nativeLibraryDirectories");
            boolean nativeLibraryDirAccessible = nativeLibraryDirField.isAccessible();
            nativeLibraryDirField.setAccessible(true);
            Object nativeLibraryDirs = nativeLibraryDirField.get(pathList);
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            // The field may hold either a List or a File[], so both shapes are handled. Either way
            // the container is changed in place.
            if (nativeLibraryDirs instanceof List) {
                List lsDirs = (List) nativeLibraryDirs;
                for (int i = 0; i < lsDirs.size(); i++) {
                    File elem = (File) lsDirs.get(i);
                    // Only the first entry equal to the app's nativeLibraryDir is swapped. If none
                    // matches, nothing changes and loads keep using the original directories.
                    if (elem.getAbsolutePath().equals(applicationInfo.nativeLibraryDir)) {
                        lsDirs.set(i, newLibraryDir);
                        break;
                    }
                }
            } else if (nativeLibraryDirs instanceof File[]) {
                File[] lsDirs = (File[]) nativeLibraryDirs;
                for (int i = 0; i < lsDirs.length; i++) {
                    File elem = lsDirs[i];
                    if (elem.getAbsolutePath().equals(applicationInfo.nativeLibraryDir)) {
                        lsDirs[i] = newLibraryDir;
                        break;
                    }
                }
            }
            // Writes back the same container object that was mutated above. The accessibility
            // flags are then restored to their earlier values.
            nativeLibraryDirField.set(pathList, nativeLibraryDirs);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From 23 on, libraries are looked up in nativeLibraryPathElements, which the loader
                // built from these and the system's directories, so it is built again from them.
                Field systemLibraryDirsField = pathList.getClass().getDeclaredField("systemNativeLibraryDirectories");
                systemLibraryDirsField.setAccessible(true);
                List<File> allLibraryDirs = new ArrayList<>((List<File>) nativeLibraryDirs);
                allLibraryDirs.addAll((List<File>) systemLibraryDirsField.get(pathList));
                Field pathElementsField = pathList.getClass().getDeclaredField("nativeLibraryPathElements");
                pathElementsField.setAccessible(true);
                pathElementsField.set(pathList, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? ReflectionUtils.invoke(pathList, "makePathElements", allLibraryDirs)
                        : ReflectionUtils.invoke(pathList, "makePathElements", allLibraryDirs, null, new ArrayList<IOException>()));
            }
            pathListField.setAccessible(pathListAccessible);
            nativeLibraryDirField.setAccessible(nativeLibraryDirAccessible);
        } catch (Throwable e) {
            Logger.error("JniNative", e.toString());
            e.printStackTrace();
        }
    }

    private static void copyNativeLibraries(Context context, List<String> extraLibraries) {
        File libraryFolder = context.getDir("lib", Context.MODE_PRIVATE);

        // The search path is redirected before the directory is filled. No library is loaded until
        // the extraction and copy below have finished.
        JniNative.replaceNativeLibraryDir(context, libraryFolder);

        VFS.install(context, extraLibraries.toArray(new String[extraLibraries.size()]), libraryFolder, false);

        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // Copies every file from the installed native library directory, so libraries the VFS does
        // not extract can still be found in the directory that replaced it.
        for (String file : new File(applicationInfo.nativeLibraryDir).list()) {
            FileUtils.copyToDir(new File(applicationInfo.nativeLibraryDir, file), libraryFolder);
        }

        // Loads the same four libraries, in the same order, as loadVfsLibraries, now resolved from
        // the private directory.
        System.loadLibrary("acsdk-framework");
        System.loadLibrary("acsdk-consumer");
        System.loadLibrary("acsdk-shared");
        System.loadLibrary("acsplayer");
    }

    /**
     * Each call binds one class's native side, so all of them need the libraries loaded by
     * loadNativeLibraries. JniNative's own binding runs last.
     */
    public static void initNativeClasses() {
        AcsStatistic.nativeClassInit();
        MediaInfo.nativeClassInit();
        AcsInput.nativeClassInit();
        MediaHelper.nativeClassInit();
        Slot.nativeClassInit();
        FrameSample.nativeClassInit();
        StreamSample.nativeClassInit();
        EglRender.nativeClassInit();
        AcsConfigEx.initNatives();
        AcsPlayer.initNatives();
        JniNative.nativeClassInit();
    }

    private static native void nativeClassInit();

    private static native KeyStore wssKeyStore(String deviceId);

    private static void loadVfsLibraries(Context context, List<String> extraLibraries) {
        VFS.load(context, extraLibraries.toArray(new String[extraLibraries.size()]), false);
        System.loadLibrary("acsdk-framework");
        System.loadLibrary("acsdk-consumer");
        System.loadLibrary("acsdk-shared");
        System.loadLibrary("acsplayer");
    }

    private static class KeyStoreHolder {
        private static KeyStore keyStore = JniNative.wssKeyStore(AcsConfig.getKeyStoreParam());
    }
}
