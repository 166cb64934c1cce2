/*
 * Looks up an installed app's label and icon, saves the icon as a PNG in the external cache, and
 * then asks the upload side to create a shortcut by sending a createShortcut message with the icon
 * file. It runs as a Runnable. Lookup and sending sit in separate try blocks, so a missing package
 * or a failed icon write still lets the message go out, with an empty name or path.
 */
package com.zallevan.client.utils.upload;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.zallevan.client.utils.Utils;
import com.cylara.utils.AppContext;
import com.cylara.utils.Logger;
import com.sq.sdk.zennorio.R;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

import ixdevia.ixdevia.ixdevia.TransferManager;

class ShortcutCreator implements Runnable {
    /**
     * Key into UploadManager.uploadChannels, which ApkInstallHandler fills under its task id
     * when its socket starts.
     */
    final String taskKey;
    final String packageName;
    final long session;

    ShortcutCreator(String pkgName, long session, String taskKey) {
        this.packageName = pkgName;
        this.session = session;
        this.taskKey = taskKey;
    }

    @Override
    public void run() {
        // Both start empty so that whatever step fails, the message below still carries defined
        // string values.
        String iconPath = "";
        Context context = AppContext.get();
        String appName = "";
        try {
            // 获得包管理器
            PackageManager pm = context.getPackageManager();
            // 通过包名获取手机上的应用信息
            ApplicationInfo pi = pm.getApplicationInfo(packageName, 0);
            // getApplicationInfo above already throws NameNotFoundException for an uninstalled
            // package, which skips straight to the catch with both values still empty.
            PackageInfo packInfo = pm.getPackageInfo(packageName, 0);
            if (packInfo != null) {
                appName = packInfo.applicationInfo.loadLabel(pm).toString();
            }

            // 获取到应用信息的图标
            Drawable drawable = pi.loadIcon(pm);
            if (drawable != null) {
                // If the drawable cannot be turned into a bitmap, the bundled default upload icon
                // is used instead, so a PNG is always written.
                Bitmap orgBitmap = Utils.toBitmap(drawable);
                if (orgBitmap == null) {
                    orgBitmap = BitmapFactory.decodeResource(AppContext.get().getResources(),
                            R.drawable.ic_default_upload);
                }
                // 保存图片
                File iconFile = new File(context.getExternalCacheDir() + File.separator + packageName + ".png");
                // The file is named after the package, and an existing one is reused without being
                // rewritten, so repeated runs for one package write it only once.
                if (!iconFile.exists()) {
                    FileOutputStream out = new FileOutputStream(iconFile);
                    // PNG is lossless, so the quality value 100 is only a hint that the encoder
                    // ignores.
                    orgBitmap.compress(Bitmap.CompressFormat.PNG , 100, out);
                    out.close();
                }
                iconPath = iconFile.getAbsolutePath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            JSONObject msgObj = new JSONObject();
            msgObj.putOpt("action", "createShortcut");
            msgObj.putOpt("pkgName", packageName);
            msgObj.putOpt("appName", appName);
            msgObj.putOpt("session", session);
            Logger.log("OBSUploader", " submitFile == "+msgObj);

            // An entry exists only while the task's socket is open, because
            // ApkInstallHandler.onClose removes it. Without one, nothing is uploaded.
            TransferManager lfts = UploadManager.uploadChannels.get(taskKey);
            if(lfts == null){
                Logger.log("OBSUploader", " mLfts is null ");
                return;
            }
            lfts.startUpload(iconPath, msgObj, UploadManager.uploadTimeout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
