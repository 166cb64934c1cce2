package com.cylara.acsdk.vfs;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.cylara.utils.FileUtils;
import com.cylara.utils.RandomStrings;

import java.io.File;

public final class VFS {
    public static native void nativeInit(String vfsPath, boolean grantPermissions);
    public static native void nativeLoad(String vfsPath, String[] extra, boolean grantPermissions);
    public static native void nativeDeinit(String vfsPath, boolean revokePermissions);

    private final static String FILE_NAME = RandomStrings.decode(new byte[] {(byte)0x5E,(byte)0x46,(byte)0x5B,(byte)0x0E,(byte)0x4C,(byte)0x41,(byte)0x5C});

    /**
     * 从apk中解压文件到缓存目录下的随机子目录并加载，完成后删除该子目录。
     */
    public static void load(Context context, String extra[], String arch, boolean grantPermissions) {
        final File tempDir = new File(context.getCacheDir(), RandomStrings.random(6));

        tempDir.mkdirs();
        extract(context, tempDir, arch);

        nativeLoad(new File(tempDir, FILE_NAME).getPath(), extra, grantPermissions);

        new File(tempDir, FILE_NAME).delete();
        tempDir.delete();
    }

    public static void load(Context context, String extra[], boolean grantPermissions) {
        load(context, extra, Build.CPU_ABI, grantPermissions);
    }

    /**
     * 解压到targetDir下的随机子目录，逐个处理extraFiles，完成后删除该子目录。
     */
    public static void install(Context context, String extraFiles[], String arch, File targetDir, boolean grantPermissions) {
        final File workDir = new File(targetDir, RandomStrings.random(6));

        final File libFile = new File(workDir, FILE_NAME);
        extract(context, workDir, arch);
        nativeInit(libFile.getPath(), grantPermissions);

        for (String eachfile : extraFiles) {
            FileUtils.copy(new File(workDir, eachfile), targetDir);
        }

        nativeDeinit(libFile.getPath(), grantPermissions);
        libFile.delete();
        workDir.delete();
    }

    public static void install(Context context, String extraFiles[], File targetDir, boolean grantPermissions) {
        install(context, extraFiles, Build.CPU_ABI, targetDir, grantPermissions);
    }

    private static void extract(Context context, File tempDir, String arch) {
        if (TextUtils.isEmpty(arch)) {
            FileUtils.extract(context, FILE_NAME, tempDir.getPath());
        }
        else
        {
            FileUtils.extract(context, arch+'/'+FILE_NAME, tempDir.getPath());
        }
    }
}
