package com.cylara.utils;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class DaemonService extends Service {
    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String getAppShortName() {
        String text = getPackageName();

        // 提取最后一个部分
        String[] parts = text.split("\\.");
        return parts[parts.length - 1];
    }

    @SuppressLint("NewApi")
    private void startForegroundCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int foregroundServiceType;
            try {
                ServiceInfo serviceInfo = getPackageManager().getServiceInfo(new ComponentName(DaemonService.this, DaemonService.class), 0);

                String chId = getPackageName();
                NotificationChannel notifChan = new NotificationChannel(chId, getAppShortName(), NotificationManager.IMPORTANCE_DEFAULT);
                getNotificationManager().createNotificationChannel(notifChan);

                // 通过反射读取前台服务类型并启动前台服务
                foregroundServiceType = (int) ReflectionUtils.invoke(serviceInfo, "getForegroundServiceType");
                ReflectionUtils.invoke(this, "startForeground", 100, buildNotification(chId), foregroundServiceType);
            } catch (Throwable e) {
                throw rethrowUnchecked(e);
            }

            Log.i("DaemonService", "startForeground(" + foregroundServiceType + ")");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String chId = getPackageName();
            NotificationChannel notifChan = new NotificationChannel(chId, getAppShortName(), NotificationManager.IMPORTANCE_DEFAULT);
            getNotificationManager().createNotificationChannel(notifChan);
            startForeground(100, buildNotification(chId));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startForeground(100, buildNotification(getPackageName()));
        } else {
            startForeground(100, new Notification());
        }
    }

    @SuppressLint({"ClickableViewAccessibility", "NewApi"})
    private static View addOverlayView(Context context) {
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        params.format = PixelFormat.TRANSLUCENT;
        params.windowAnimations = android.R.style.Animation_Translucent;
        // From 8.0 on, an app's overlay may only be TYPE_APPLICATION_OVERLAY.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        params.gravity = Gravity.LEFT | Gravity.BOTTOM;
        params.x = 0;
        params.y = 0;
        params.height = 1;
        params.width = 1;

        final View parent = new View(context);
        parent.setAlpha(0.0f);
        parent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        WindowManager windowManager = (WindowManager) context.getSystemService(WINDOW_SERVICE);

        //noinspection ConstantConditions
        windowManager.addView(parent, params);
        return parent;
    }

    @SuppressLint({"SoonBlockedPrivateApi", "NewApi", "ObsoleteSdkInt", "PrivateApi"})
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                final AppOpsManager manager = (AppOpsManager) context.getSystemService(APP_OPS_SERVICE);

                //noinspection JavaReflectionMemberAccess
                int result = (int) ReflectionUtils.invoke(
                        manager, "checkOp",
                        24, // OP_SYSTEM_ALERT_WINDOW
                        Binder.getCallingUid(),
                        context.getPackageName()
                );

                return result == AppOpsManager.MODE_ALLOWED;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final AppOpsManager manager = (AppOpsManager) context.getSystemService(APP_OPS_SERVICE);
            int result = manager.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                    android.os.Process.myUid(), context.getPackageName());
            return result == AppOpsManager.MODE_ALLOWED;
        } else {
            try {
                return (boolean) ReflectionUtils.invoke(Settings.class, "canDrawOverlays", context);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.i("DaemonService", "-- onCreate --");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.i("DaemonService", "-- onDestroy --");
        super.onDestroy();

        if (overlayView != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(overlayView);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // 取消前台通知
            getNotificationManager().cancel(100);
        }

        // 重新启动保活服务
        startDaemon(this, smallIconId, contentTitle, contentText);
    }


    private View overlayView;
    private int smallIconId;
    private String contentTitle;
    private String contentText;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("DaemonService", "-- onStartCommand --");

        // 被系统重启时 intent 可能为 null
        if (intent != null) {
            smallIconId = intent.getIntExtra("smallIconId", 0);
            contentTitle = intent.getStringExtra("contentTitle");
            contentText = intent.getStringExtra("contentText");
        }

        try {
            startForegroundCompat();

            // 添加弹窗view
            if (overlayView == null && canDrawOverlays(DaemonService.this)) {
                overlayView = addOverlayView(DaemonService.this);
            }
        } catch (Throwable e) {
            Log.e("DaemonService", e.toString());

            e.printStackTrace();
        }

        // 进程被杀后重新启动
        return Service.START_STICKY;
    }

    private Notification buildNotification(String pkgName) {
        // Sdk26(android 8.0)之后推出了NotificationChannel。
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(pkgName, getAppShortName(), NotificationManager.IMPORTANCE_DEFAULT);
            getNotificationManager().createNotificationChannel(channel);
            builder = new Notification.Builder(this, pkgName);
        } else {
            builder = new Notification.Builder(this);
        }


        if (!TextUtils.isEmpty(contentTitle)) {
            builder.setContentTitle(contentTitle);
        }

        if (!TextUtils.isEmpty(contentText)) {
            builder.setContentText(contentText);
        } else {
            builder.setContentText(getAppShortName() + " is running...");
        }

        return builder.setSmallIcon(smallIconId).build();
    }


    /**
     * 启动保活服务
     *
     * @param context     context
     * @param smallIconId 状态栏小图标ID
     */
    public static void startDaemon(Context context, int smallIconId, String contentTitle, String contentText) {
        final Intent intent = new Intent(context, DaemonService.class);
        intent.putExtra("smallIconId", smallIconId);

        if (!TextUtils.isEmpty(contentTitle)) {
            intent.putExtra("contentTitle", contentTitle);
        }

        if (!TextUtils.isEmpty(contentText)) {
            intent.putExtra("contentText", contentText);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(intent);
        } else {
            // android 8.0 后台启动service 必须用 startForegroundService(intent)
            context.startForegroundService(intent);
        }
    }

    // 不声明即可重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
