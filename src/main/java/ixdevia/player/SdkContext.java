/*
 * Static access point for the player's Android services, stored settings and permission checks.
 * All system services are fetched together the first time any one of them is requested, through a
 * holder class. The SDK's entry URL and version live in one SharedPreferences file named after the
 * package. setStoragePath hands the storage path and the cache directory to the native layer, then
 * switches on features plus codec and socket options; setDebugLogging loads the native libraries
 * and sets the log level. AppContext must already return a Context before any of these methods runs.
 */
package ixdevia.player;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.JniNative;
import com.cylara.acsdk.widget.PermissionCallback;
import com.cylara.acsdk.widget.PermissionHelper;
import com.cylara.acsdk.widget.PlayerWidget;
import com.cylara.utils.AppContext;
import com.cylara.utils.BSLog;

import zennorio.sdk.player.message.FeatureToggle;
import ixdevia.ixdevia.sq.sensor.SensorControl;

public final class SdkContext {

    private static final String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private static final String[] mediaPermissions = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
    };
    private static final String[] storagePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Lazy holder: the JVM initializes this class, and so looks up every service below, only when
     * a getter first reads one of its fields. That happens once, under the class-init lock.
     * AppContext.get() must return a Context by then.
     */
    private static class ServiceHolder {

        private static final ConnectivityManager connectivityManager = (ConnectivityManager)
                AppContext.get().getSystemService("connectivity");
        private static final PackageManager packageManager = AppContext.get().
                getPackageManager();
        private static final WifiManager wifiManager = (WifiManager) AppContext.get().
                getApplicationContext().getSystemService("wifi");
        private static final AudioManager audioManager = (AudioManager) AppContext.get().
                getApplicationContext().getSystemService("audio");
        private static final TelephonyManager telephonyManager = (TelephonyManager)
                AppContext.get().getApplicationContext().getSystemService("phone");
        /**
         * The single MediaState shared by the whole SDK; MediaState.applyPerfBundle writes into
         * this instance.
         */
        private static final MediaState perfConfig = new MediaState();
        private static final LocationManager locationManager = (LocationManager)
                AppContext.get().getSystemService("location");
        private static final SensorManager sensorManager = (SensorManager) AppContext.get().
                getSystemService("sensor");
    }

    private static PlayerWidget widget;

    /**
     * Keeps the widget that the player service binds for the session.
     */
    public static void bindWidget(PlayerWidget playerWidget, String... params) {
        widget = playerWidget;
    }

    public static AudioManager getAudioManager() {
        return ServiceHolder.audioManager;
    }

    public static ConnectivityManager getConnectivityManager() {
        return ServiceHolder.connectivityManager;
    }

    /**
     * Returns an empty string until some caller has stored entryUrl in the preferences file.
     */
    public static String getEntryUrl() {
        return getPrefs().getString("entryUrl", "");
    }

    /**
     * Mode 0 is private mode. Because the file is named after the app's package, every caller
     * shares one preferences file.
     */
    public static SharedPreferences getPrefs() {
        Context context = AppContext.get();
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static MediaState getPerfConfig() {
        return ServiceHolder.perfConfig;
    }

    /**
     * Returns "0.0" until setSdkVersion has stored a value; NetworkProbe.buildDeviceInfo reports
     * this value.
     */
    public static String getSdkVersion() {
        return getPrefs().getString("sdkVersion", "0.0");
    }

    public static SensorManager getSensorManager() {
        return ServiceHolder.sensorManager;
    }

    public static TelephonyManager getTelephonyManager() {
        return ServiceHolder.telephonyManager;
    }

    public static boolean hasPermissions(String... permissions) {
        return PermissionHelper.hasPermissions(AppContext.get(), permissions);
    }

    public static LocationManager getLocationManager() {
        return ServiceHolder.locationManager;
    }

    /**
     * Native init runs first, receiving the caller's parameter string and the absolute cache
     * directory path. The feature toggles and AcsConfigEx options are applied after it.
     */
    public static void setStoragePath(Context context, String initParams) {
        JniNative.nativeInit(initParams, context.getCacheDir().getAbsolutePath());
        FeatureToggle.setEnabled(true);
        SensorControl.setEnabled(true);
        AcsConfigEx.setVdecOptimize(1);
        AcsConfigEx.setSockType(2, 6);
    }

    /**
     * Synchronized, so two calls cannot interleave the four steps. The native libraries are loaded
     * before the level is set and before initNativeClasses runs; verbose selects level 4,
     * otherwise 129.
     */
    public static synchronized void setDebugLogging(boolean verbose) {
        BSLog.useDefaultLogger();
        JniNative.loadNativeLibraries(AppContext.get());
        BSLog.setLogLevel(verbose ? 4 : 129);
        JniNative.initNativeClasses();
    }

    public static void setSdkVersion(String version) {
        // commit() writes synchronously and blocks the calling thread until the preference file is
        // saved.
        getPrefs().edit().putString("sdkVersion", version).commit();
    }

    public static void requestPermissions(PermissionCallback callback, String... permissions) {
        PermissionHelper.requestPermissions(AppContext.get(), callback, permissions);
    }

    /**
     * Returns the shared array itself, so a caller that writes into it changes what every later
     * caller gets; the same holds for getLocationPermissions.
     */
    public static String[] getMediaPermissions() {
        return mediaPermissions;
    }

    public static String[] getLocationPermissions() {
        return locationPermissions;
    }
}
