/*
 * Static helpers for a cloud game or app player client: reflective lookups of the foreground
 * activity, player fragment, real screen size and system properties; localized message lookup from
 * JSON configs held in static fields; and small UI, file, bitmap and codec utilities. Localized
 * text flows from the setMember and setDefault config setters into getLocalizedString, which
 * getErrorMessage and getConfigString use to let a configured string replace a built-in resource.
 * The install blacklist has a separate flow: requestAppGroup fetches it, InstallBlackListCallback
 * stores it in the play SharedPreferences, and isPackageBlocked reads and parses it on every call.
 */
package com.zallevan.client.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zallevan.client.player.CloudDialog;
import com.zallevan.client.queue.QueueManager;
import com.zallevan.client.request.PlayerRequestRouter;
import com.zallevan.client.request.HttpRequester;
import com.zallevan.client.trace.AcsTracer;
import com.cylara.acsdk.adapter.AcsAdapterConfig;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.utils.AppContext;
import com.cylara.utils.BSLog;
import com.cylara.utils.HttpUtils;
import com.cylara.utils.Logger;
import com.sq.sdk.zennorio.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

    /**
     * Walks the mActivities map of the current ActivityThread by reflection and returns the
     * activity of the first record whose paused flag is false. If several records are unpaused,
     * the map's iteration order decides which one is returned. Returns null when no record
     * qualifies or when any of the caught reflective exceptions occurs.
     */
    public static android.app.Activity getCurrentActivity() {
        android.app.Activity currentActivity = null;
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map activities = (Map) activitiesField.get(activityThread);
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    currentActivity = (android.app.Activity) activityField.get(activityRecord);
                    break;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return currentActivity;
    }

    /**
     * Reads the private field playerFragment from the QueueManager singleton by reflection and
     * casts it to PlayerFragment. Any failure, including a failed cast, is caught and yields null.
     */
    public static PlayerFragment getPlayerFragment() {
        PlayerFragment mPlayerFragment = null;
        try {
            Field mPlayerFragmentField =
                    QueueManager.class.getDeclaredField("playerFragment");
            mPlayerFragmentField.setAccessible(true);
            Object object = mPlayerFragmentField
                    .get(QueueManager.getInstance());
            mPlayerFragment = (PlayerFragment) object;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mPlayerFragment;
    }

    /**
     * Looks up a string resource by name in the app's own package; returns 0 for an empty name or
     * an unknown resource.
     */
    public static int getStringResId(Context context, String defaultStr) {
        return getResourceId(context, defaultStr, "string");
    }

    public static String getConfigString(String keyName, String defaultStr) {
        return getLocalizedString(keyName, defaultStr, false);
    }

    /**
     * Maps a session or request error code to display text. If the caller's message is non-empty,
     * it replaces the built-in resource string. A client-config entry keyed by the decimal code
     * overrides both. Unlisted codes return an empty string. Example: code 1006 with an empty
     * message yields the invalid_token resource, unless the client config contains the key "1006".
     */
    public static String getErrorMessage(int code, String message) {
        Context context = AppContext.getContext();
        int resId;
        switch (code) {
            case -999:
                resId = R.string.network_not_available;
                break;
            case -998:
                resId = R.string.service_error;
                break;
            case 2:
                resId = R.string.conn_broken;
                break;
            case 6:
                resId = R.string.stop_streaming;
                break;
            case 12:
                resId = R.string.network_so_bad;
                break;
            case 14:
                resId = R.string.terminate_session;
                break;
            case 19:
            case 1007:
            case 1008:
                resId = R.string.unknown_error;
                break;
            // Unlike the other codes, here the message is appended to the maintenance text as a "
            // code : " suffix rather than replacing it.
            case 60110017:
                return getConfigString(String.valueOf(code),
                        context.getResources().getString(R.string.game_inn_maintenance)
                                + (!TextUtils.isEmpty(message) ? " code : " + message : ""));
            case 1010:
                resId = R.string.enter_maintenance;
                break;
            case 1011:
                resId = R.string.duplicated_user;
                break;
            case -995:
            case -994:
                resId = R.string.connection_heartbeat_timeout;
                break;
            case -993:
                resId = R.string.probe_fail;
                break;
            case -992:
                resId = R.string.network_so_poor;
                break;
            case -991:
                resId = R.string.core_fatal;
                break;
            case 1001:
                resId = R.string.invalid_version;
                break;
            case 1002:
                resId = R.string.invalid_request;
                break;
            case 1003:
            case 1004:
                resId = R.string.app_not_found;
                break;
            case 1005:
                resId = R.string.invalid_resource_file;
                break;
            case 1006:
                resId = R.string.invalid_token;
                break;
            case 60110013:
                resId = R.string.afk_finish;
                break;
            case 60110014:
                resId = R.string.invalid_connection;
                break;
            case 60110015:
                resId = R.string.game_take_down;
                break;
            default:
                return "";
        }
        return getConfigString(String.valueOf(code),
                TextUtils.isEmpty(message) ? context.getResources().getString(resId) : message);
    }

    /**
     * A member config, when set, fully takes precedence over the default config of the same
     * language. Member configs are null when unset, while the default setters always store a
     * non-null object.
     */
    private static JSONObject memberEnConfig, defaultEnConfig, memberCnConfig, defaultCnConfig;

    /**
     * Returns true only when accessToken is non-empty and secretKey is empty. mParams must be
     * non-null.
     */
    public static final boolean isUseAuthToken(Bundle mParams) {
        boolean useAuthToken = false;
        String accessToken = mParams.getString("accessToken", "");
        String secretKey = mParams.getString("secretKey", "");
        if (!TextUtils.isEmpty(accessToken) && TextUtils.isEmpty(secretKey)) {
            useAuthToken = true;
        }
        Logger.log("Utils", " useAuthToken = " + useAuthToken);
        return useAuthToken;

    }

    /**
     * Chooses the English config set only when the device language is exactly "en", and the
     * Chinese set for every other language.
     */
    public static String getLocalizedString(String keyName, String defaultStr, boolean isServer) {
        if (isEnglish()) {
            return getEnConfigString(keyName, defaultStr, isServer);
        } else {
            return getCnConfigString(keyName, defaultStr, isServer);
        }
    }

    /**
     * Selects the "server" or "client" section, then the key. If the section is missing,
     * optJSONObject returns null and the resulting exception is caught, so defaultStr is returned.
     * A present member config is never merged with the default config: a key missing from it also
     * gives defaultStr.
     */
    public static String getEnConfigString(String keyName, String defaultStr, boolean isServer) {
        try {
            if (memberEnConfig != null) {
                return memberEnConfig.optJSONObject(isServer ? "server" : "client").optString(keyName, defaultStr);
            }
            // Creates an empty default so an unset config still reaches the catch below and yields
            // defaultStr.
            if (defaultEnConfig == null) {
                defaultEnConfig = new JSONObject();
            }
            return defaultEnConfig.optJSONObject(isServer ? "server" : "client").optString(keyName, defaultStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.log("Utils", "======= escapeENString return defaultMessage ======" + defaultStr);
        return defaultStr;
    }

    /**
     * An empty key is ignored, so whatever key HttpUtils already holds stays in place.
     */
    public static void setSecretKey(String secretKey) {
        if (!TextUtils.isEmpty(secretKey)) {
            Logger.log("Utils", "===========setSecretKey=========");
            HttpUtils.setSecretKey(secretKey);
        }
    }

    /**
     * Empty input clears the member config. Malformed JSON throws before the assignment, so the
     * previous value is kept.
     */
    public static void setMemberEnConfig(String i18EnConfig) {
        try {
            memberEnConfig = TextUtils.isEmpty(i18EnConfig) ? null : new JSONObject(i18EnConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty input stores an empty object. Malformed JSON keeps the previous value.
     */
    public static void setDefaultEnConfig(String i18EnConfig) {
        try {
            defaultEnConfig = TextUtils.isEmpty(i18EnConfig) ? new JSONObject() : new JSONObject(i18EnConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setMemberCnConfig(String i18CNConfig) {
        try {
            memberCnConfig = TextUtils.isEmpty(i18CNConfig) ? null : new JSONObject(i18CNConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setDefaultCnConfig(String i18CNConfig) {
        try {
            defaultCnConfig = TextUtils.isEmpty(i18CNConfig) ? new JSONObject() : new JSONObject(i18CNConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same lookup rules as getEnConfigString, with separate catch blocks for the member and
     * default branches.
     */
    public static String getCnConfigString(String keyName, String defaultStr, boolean isServer) {
        if (memberCnConfig != null) {
            try {
                return memberCnConfig.optJSONObject(isServer ? "server" : "client").optString(keyName, defaultStr);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.log("Utils", "======= escapeCNString mI18MemberCNConfig return defaultMessage ======" + defaultStr);
                return defaultStr;
            }
        }
        try {
            if (defaultCnConfig == null) {
                defaultCnConfig = new JSONObject();
            }
            return defaultCnConfig.optJSONObject(isServer ? "server" : "client").optString(keyName, defaultStr);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("Utils", "======= escapeCNString  mDefaultI18CNConfig return defaultMessage ======" + defaultStr);
        }
        return defaultStr;
    }

    public static int getDefaultAvatarResId(Context context) {
        return getImageResId(context, "user_default_avatar");
    }

    /**
     * The flag defaults to false when absent from the bundle.
     */
    public static boolean isFastLaunch(Bundle mParams) {
        return mParams.getBoolean("fastLaunch", false);
    }

    public static boolean isCustomize(Bundle mParams) {
        return mParams.getBoolean("customize", false);
    }

    /**
     * True when the player screen was opened at launch (fastLaunch), so the session shows in that
     * screen instead of opening another one.
     */
    public static boolean isEmbedded(Bundle mParams) {
        return mParams.getBoolean("fastLaunch", false);
    }

    /**
     * Holds the last dialog opened by showConfirmDialog, so that only one of them is shown at a
     * time.
     */
    private static CloudDialog currentDialog;

    /**
     * Dismisses any confirm dialog still showing before building a new non-cancelable one with a
     * single confirm button.
     */
    public static void showConfirmDialog(Activity activity, String title, String content, CloudDialog.OnDialogClickListener clickListener) {
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        currentDialog = new CloudDialog.Builder(activity)
                .setIcon(R.drawable.ic_bell_white)
                .setTitle(title)
                .setContent(content)
                .setConfirmText(activity.getResources().getString(R.string.dialog_confirm))
                .setConfirmListener(clickListener)
                .setCancelable(false)
                .build();
        currentDialog.show();
    }


    /**
     * Creates an InstallBlackListTask with the given bundle and starts it.
     */
    public static void runAsyncInstallBlackListRequest(Bundle params) {
        InstallBlackListTask task = new InstallBlackListTask(params);
        task.execute();
    }

    /**
     * Rounds to the nearest pixel. Example: density 2.75 and 10 dp give 27.5 + 0.5 = 28.
     */
    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);

    }

    /**
     * A BitmapDrawable returns its own bitmap directly. Any other drawable is drawn onto a new
     * ARGB_8888 bitmap at its intrinsic size. When the intrinsic size is not positive,
     * createBitmap throws, which is caught and gives null.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Hides the status and navigation bars with sticky immersive flags, so swiping reveals them
     * only temporarily. A null window or null decor view returns early, and any exception is only
     * printed.
     */
    public static void enterImmersiveMode(Window window) {
        if (window == null) return;
        try {
            int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
            window.setFlags(flag, flag);
            View mDecoderView = window.getDecorView();
            if (mDecoderView == null) return;
            int uiFlag = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | // set immersive mode enable
                    View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | // Don't let the viewport size change,如果状态栏切换会导致 contentView 的位置发生变化,状态栏会导致 Activity 的 onSizeChanged
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | // lay out behind the status bar
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | // hide navigation bar
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide navigation bar

            mDecoderView.setSystemUiVisibility(uiFlag);
            // Clears FLAG_NOT_FOCUSABLE so the window can take input focus, and sets a translucent
            // navigation bar.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Compares only the language code, so every English region, such as en-GB, counts as English.
     */
    public static boolean isEnglish() {
        String language = Locale.getDefault().getLanguage();
        return "en".equals(language);
    }

    /**
     * Turns the code from computeAspect into a ratio label. Code 1 and any unknown code give
     * "16:9".
     */
    public static String getAspectRatio() {
        int aspect = getScreenAspect();
        if (3 == aspect) {
            return "20:9";
        } else if (2 == aspect) {
            return "18:9";
        } else if (4 == aspect) {
            return "1:1";
        } else {
            return "16:9";
        }
    }

    /**
     * Classifies the long side divided by the short side, so orientation does not matter.
     * Examples: 2400x1080 gives 2.222…, which is at least 20/9, so 3. 2160x1080 gives 2.0, so 2.
     * 1920x1080 equals 16/9 exactly and fails the strict greater-than, so 1. 1200x1000 gives 1.2,
     * so 4.
     */
    public static int computeAspect(int screenWidth, int screenHeight) {
        int aspect = 1;
        float minScale = Math.min(screenWidth, screenHeight);
        float maxScale = Math.max(screenWidth, screenHeight);
        float scale = maxScale / minScale;
        Log.i("Utils"
                , "screenWidth=" + screenWidth
                        + "   screenHeight==" + screenHeight
                        + "   scale==" + scale
        );
        // Ratios above 1.3 and up to 16/9 inclusive fall through to 16:9.
        if (scale >= 20f / 9) {
            //20:9
            aspect = 3;
        } else if (scale > 16f / 9 && scale < 20f / 9) {
            //18:9
            aspect = 2;
        } else if (scale <= 1.3) {
            //1:1
            aspect = 4;
        } else {
            //16:9
            aspect = 1;
        }
        Log.i("Utils", "aspect is  " + aspect);
        return aspect;
    }

    /**
     * Besides returning the aspect code, it records the real screen size and the resource display
     * size in AcsTracer. A null app context records -1 x -1 and returns 1 (16:9).
     */
    public static int getScreenAspect() {

        Context context = AppContext.getContext();
        if (context != null) {
            int screenWidth = getScreenWidth(context);
            int screenHeight = getScreenHeight(context);
            AcsTracer.getInstance().setResolution(screenWidth,screenHeight);
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            if (metrics != null ) {
                AcsTracer.getInstance().setResolutionApi(metrics.widthPixels, metrics.heightPixels);
            }
            return computeAspect(screenWidth, screenHeight);
        } else {
            AcsTracer.getInstance().setResolution(-1, -1);
            Logger.log("Utils", " appContext is null , return default aspect");
            return 1;
        }
    }


    /**
     * 获取面板高度
     */
    public static int getScreenHeight(Context context) {
        // Uses the real display metrics, which include system-bar areas, unlike the resource
        // DisplayMetrics. Returns -1 for a null context.
        return context == null ? -1 : getRealMetrics(context).heightPixels;
    }

    /**
     * 获取面板宽度
     */
    public static int getScreenWidth(Context context) {
        return context == null ? -1 : getRealMetrics(context).widthPixels;
    }

    /**
     * Calls Display.getRealMetrics by reflection to fill a fresh DisplayMetrics. If the call
     * fails, the exception is printed and the metrics are returned unfilled, so width and height
     * read as 0.
     */
    private static final DisplayMetrics getRealMetrics(Context context) {
        if (context == null) return null;
        WindowManager windowManager = (WindowManager) context
                .getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        try {
            Class<?> displayClass = Class.forName("android.view.Display");
            Method getRealMetricsMethod = displayClass.getMethod("getRealMetrics",
                    DisplayMetrics.class);
            getRealMetricsMethod.invoke(display, metrics);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return metrics;
    }

    /**
     * Probes HEVC decoding once by creating a decoder and configuring it for 1920x1080. Success
     * caches true; any exception leaves false. Later calls return the cached value without probing
     * again.
     */
    public static boolean isHevcDecodeSupported() {
        if (hevcSupported != null) {
            Logger.log("Utils", "=====supportHevcDecode cache ====" + hevcSupported.get());
            return hevcSupported.get();
        }
        hevcSupported = new AtomicBoolean(false);
        try {
            MediaCodec codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_HEVC);
            try {
                MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 1920,
                        1080);
                codec.configure(mediaFormat, null, null, 0);
            } finally {
                codec.release();
            }
            hevcSupported.set(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.log("Utils", "=====supportHevcDecode ====" + hevcSupported.get());
        return hevcSupported.get();
    }

    /**
     * Null means the HEVC probe has not run yet.
     */
    private static AtomicBoolean hevcSupported;

    /**
     * 系统品牌是否为 harmony
     */
    public static boolean isHarmonyOs() {
        try {
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            return "harmony".equals(osBrand);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the box id from AcsAdapter as is.
     */
    public static String getBoxId() {
        return AcsAdapterConfig.getBoxId();
    }

    /**
     * Returns an empty string when the property is unset or cannot be read.
     */
    public static String getPlatformVersion() {
        return getSystemProperty("hw_sc.build.platform.version", "");
    }

    /**
     * 读取SystemProperty 属性的值
     */
    private static String getSystemProperty(String key, String def) {
        String ret = def;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getDeclaredMethod("get", String.class);
            String s = (String) get.invoke(c, key);
            if (!TextUtils.isEmpty(s)) {
                ret = s;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return ret;
    }

    /**
     * The defType parameter is the resource type, such as "string", "drawable" or "mipmap". The
     * result is 0 for an empty name or when no resource matches.
     */
    public static int getResourceId(Context context, String name, String defType) {
        if (TextUtils.isEmpty(name)) {
            return 0;
        }
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    /**
     * Tries the drawable type first and falls back to mipmap; the result is 0 when neither exists.
     */
    public static int getImageResId(Context context, String defaultStr) {
        int result = getResourceId(context, defaultStr, "drawable");
        if (result != 0) {
            return result;
        }
        return getResourceId(context, defaultStr, "mipmap");
    }

    /**
     * 写文件，纯文本
     */
    public static boolean writeTextFile(String text, String fileName) {
        try {
            File mFile = new File(fileName);
            // Removes a directory occupying the target path so a file can be created there.
            // File.delete succeeds only on an empty directory, and its result is ignored.
            deleteDirectory(mFile);
            if (!mFile.getParentFile().exists()) {
                mFile.getParentFile().mkdirs();
            }
            if (!mFile.exists()) {
                mFile.createNewFile();
            }

            // FileOutputStream truncates an existing file. The writer uses the platform default
            // charset.
            OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(fileName));
            try {
                osw.write(text);
            } finally {
                osw.close();
            }
            return true;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private static void deleteDirectory(File mFile) {

        if (!mFile.exists()) {
            return;
        }
        if (mFile.isDirectory()) {
            try {
                mFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Delegates to HttpUtils.download with a fixed 10-second timeout and the given headers.
     */
    public static HttpUtils.DownloadTask downloadFile(final String url, String fileName, final Map<String, String> headers) {
        return HttpUtils.download(url, 10 * 1000, new File(fileName), headers);
    }

    /**
     * Deletes depth-first, children before their directory, because a directory can only be
     * deleted once it is empty.
     */
    public static void deleteRecursively(File fileOrDirectory) {
        if (!fileOrDirectory.exists()) {
            return;
        }
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursively(child);
            }
        }

        fileOrDirectory.delete();
    }

    /**
     * Returns false for an empty name or when the package manager throws, such as for an unknown
     * package.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void initBSLog(){
        BSLog.useDefaultLogger();
    }

    /**
     * Splits milliseconds into days, hours, minutes and seconds, zero-padded to two digits.
     * Example: 90061000 ms is 1 day, 1 h, 1 min and 1 s, giving "01  <day label>  01 : 01 : 01".
     * The day part is omitted when zero. Returns an empty string on failure.
     */
    public static String formatDuration(long duration) {
        try {
            long daysc = 24 * 60 * 60 * 1000;
            int day = (int) (duration / daysc);
            int hour = (int) ((duration % daysc) / (60 * 60 * 1000));
            int minute = (int) ((duration % daysc % (60 * 60 * 1000)) / (60 * 1000));
            int second = (int) ((duration % daysc % (60 * 60 * 1000) % (60 * 1000)) / 1000);

            Logger.log("Utils", "=======sec=========" + second);

            StringBuffer sb = new StringBuffer();
            if (day != 0) {
                String dayDes = String.format("%02d", day);
                sb.append(String.format("%s  %s  ", dayDes, AppContext.getContext().getString(R.string.label_day)));
            }
            String hourDes = String.format("%02d", hour);
            String minuteDes = String.format("%02d", minute);
            String secondDes = String.format("%02d", second);
            String des = String.format("%s : %s : %s", hourDes, minuteDes, secondDes);
            sb.append(des);

            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Blurs a copy of the bitmap with RenderScript's intrinsic Gaussian blur and destroys all
     * RenderScript objects before returning. ScriptIntrinsicBlur accepts radii greater than 0 and
     * up to 25; other values throw. Returns null for a null bitmap.
     */
    public static Bitmap blurBitmap(Context context, Bitmap bitmap, float mRadius) {
        if (bitmap == null) {
            return null;
        }
        RenderScript renderScript = RenderScript.create(context);
        Allocation input = Allocation.createFromBitmap(renderScript, bitmap);
        Allocation output = Allocation.createTyped(renderScript, input.getType());
        ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        scriptIntrinsicBlur.setInput(input);
        scriptIntrinsicBlur.setRadius(mRadius);
        scriptIntrinsicBlur.forEach(output);
        Bitmap blurBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        output.copyTo(blurBitmap);

        input.destroy();
        output.destroy();
        scriptIntrinsicBlur.destroy();
        renderScript.destroy();

        return blurBitmap;
    }

    /**
     * Key in the play SharedPreferences under which InstallBlackListCallback stores the raw list
     * JSON.
     */
    public static final String installBlackListKey = "cloud_app_sp_install_black_list";

    /**
     * Private preferences file named after the app package plus ".playConfig". Requires AppContext
     * to be initialized.
     */
    public static SharedPreferences getPlaySharedPreferences() {
        Context appContext = AppContext.getContext();
        return appContext.getSharedPreferences(appContext.getPackageName() + ".playConfig", Context.MODE_PRIVATE);
    }

    /**
     * Parses the stored JSON on each call. A non-empty "installBlacklist" decides alone: the
     * package is blocked only if it starts with a listed prefix. Otherwise, a non-empty
     * "installWhitelist" blocks every package that matches none of its prefixes. With neither
     * list, or with unparsable JSON, nothing is blocked. Example: blacklist ["com.a"] blocks
     * "com.a.b" but not "com.c". Whitelist ["com.w"] alone blocks "com.x".
     */
    public static boolean isPackageBlocked(String packageName) {
        String blackList = getPlaySharedPreferences().getString(installBlackListKey, "");
        Logger.log("Utils", " blackList = " + blackList);
        if (TextUtils.isEmpty(blackList)) {
            return false;
        }

        JSONArray jsonArray;
        try {
            JSONObject jsonObject = new JSONObject(blackList);
            jsonArray = jsonObject.optJSONArray("installBlacklist");
            if (jsonArray != null && jsonArray.length() > 0) {
                int length = jsonArray.length();
                for (int position = 0; position < length; position++) {
                    String codeStr = jsonArray.optString(position);
                    if (!TextUtils.isEmpty(codeStr)) {
                        if (packageName.startsWith(codeStr)) {
                            Logger.log("Utils", String.format(" black package %s  start with %s ", packageName, codeStr));
                            return true;
                        }
                    }
                }
                // Returning here means the whitelist is never consulted when the blacklist has
                // entries.
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            JSONObject jsonObject = new JSONObject(blackList);
            jsonArray = jsonObject.optJSONArray("installWhitelist");
            if (jsonArray != null && jsonArray.length() > 0) {// 过滤白名单
                int length = jsonArray.length();
                for (int position = 0; position < length; position++) {
                    String codeStr = jsonArray.optString(position);
                    if (!TextUtils.isEmpty(codeStr)) {
                        if (packageName.startsWith(codeStr)) {
                            Logger.log("Utils", String.format(" white package %s  start with %s ", packageName, codeStr));
                            return false;
                        }
                    }
                }
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * Requests the list for an app group with a page size of 100, tagged with the current
     * request's member id. The current request must be non-null. The result is stored by
     * InstallBlackListCallback and read later by isPackageBlocked.
     */
    public static void requestAppGroup(String appGroupCode) {
        Bundle params = new Bundle();
        params.putString("appGroupCode", appGroupCode);
        params.putString("fkMemberId", PlayerRequestRouter.getCurrentRequest().getMemId());
        params.putString("pageSize", "100");
        HttpRequester.getInstallBlackList(params, new InstallBlackListCallback());
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
