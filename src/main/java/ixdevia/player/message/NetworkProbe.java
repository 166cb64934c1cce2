/*
 * Gathers network and device facts for the session and pushes them to the ACS layer.
 * scheduleCameraConfigUpload and scheduleNetworkReport hand tasks to the shared BackgroundExecutor.
 * sendNetworkType classifies the active connection and attaches a JSON device description as extra
 * user agent, while uploadCameraConfig writes the codec's camera info to a file and submits it to
 * the session. probeMtu runs the system ping with a do-not-fragment payload and reads its output
 * through three line parsers to estimate the path MTU.
 */
package ixdevia.player.message;

import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.cylara.acsdk.adapter.AcsAdapter;
import com.cylara.acsdk.adapter.AcsAdapterConfig;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.media.CodecStarter;
import com.cylara.utils.BackgroundExecutor;
import com.cylara.utils.FileUtils;
import com.cylara.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ixdevia.player.SdkContext;
import ixdevia.ixdevia.sq.sensor.LocationControl;

public final class NetworkProbe {

    public static void scheduleCameraConfigUpload() {
        BackgroundExecutor.getInstance().execute(new CameraConfigTask());
    }

    public static void scheduleNetworkReport() {
        BackgroundExecutor.getInstance().execute(new NetworkReportTask());
    }

    /**
     * Exceptions are swallowed, so this never fails the caller. With no usable network the type is
     * left unchanged, but the device info is still sent.
     */
    public static void sendNetworkType() {
        try {
            final int networkType = NetworkProbe.getNetworkType();
            if (networkType >= 0) {
                AcsAdapterConfig.setNetworkType(networkType);
            }
            AcsAdapterConfig.setExtraUserAgent(buildDeviceInfo());
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns -1 when there is no active or available network, 1 when the Wi-Fi interface is
     * connected or connecting, and 0 for any other active network.
     */
    private static int getNetworkType() {
        ConnectivityManager connectivityMgr = SdkContext.getConnectivityManager();

        //active net info
        final NetworkInfo networkInfo = connectivityMgr.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isAvailable()) {
            return -1; //无网络
        }
        NetworkInfo wifiNetworkInfo = connectivityMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetworkInfo != null) {
            NetworkInfo.State state = wifiNetworkInfo.getState();
            if (state != null && (state == NetworkInfo.State.CONNECTED
                    || state == NetworkInfo.State.CONNECTING)) {
                return 1; //wifi
            }
        }
        return 0; //not wifi
    }

    /**
     * Only acts when camera info exists. The info is written to camera.json in the work directory,
     * overwriting any earlier copy, and that path is submitted to the session. Any I/O or session
     * error is logged and the upload is skipped.
     */
    public static void uploadCameraConfig() {
        try {
            JSONObject jsonObject = CodecStarter.getCameraInfo();
            if (jsonObject != null) {
                File file = new File(AcsConfig.getWorkDir(), "camera.json");
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                fileOutputStream.write(jsonObject.toString().getBytes());
                fileOutputStream.close();
                AcsAdapter.getInstance().submitFile(
                        2, file.getAbsolutePath(), "camera.json", 100);
            }
        } catch (Exception e) {
            Logger.error("PlayerHelper", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * When the carrier lookup fails, carriers is "unknown". When no location can be read,
     * including a null one that throws on access, gps stays "0.000,0.000". The gps value puts
     * longitude first, then latitude. A JSONException is rethrown unchecked.
     */
    public static JSONObject buildDeviceInfo() {
        try {
            JSONObject info = new JSONObject();
            info.put("model", Build.MODEL);
            info.put("manufacturer", Build.MANUFACTURER);
            String value;
            try {
                value = SdkContext.getTelephonyManager().getSimOperatorName();
            } catch (Exception e) {
                value = "unknown";
            }
            info.put("carriers", value);
            value = "0.000,0.000";
            try {
                Location location = LocationControl.getLastLocation();
                value = location.getLongitude() + "," + location.getLatitude();
            } catch (Exception ignored) {
            }
            info.put("gps", value);
            info.put("sdkVersion", SdkContext.getSdkVersion());
            info.put("cpu.abi", Build.CPU_ABI);
            info.put("API", Build.VERSION.SDK_INT);
            return info;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    // A reply to the full-size ping that may not be fragmented means a 1500-byte MTU
    private static int parseIcmpReply(String line) {
        try {
            if (line.contains("icmp_seq=") && line.contains("ttl=")) {
                return 1500;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Reads a value from a line ending like "(mtu = 1400)". The text after "mtu =" is " 1400)",
     * which is trimmed and stripped of the closing parenthesis to give 1400. A match at the very
     * start of the line, a missing marker, or text that is not a number gives -1.
     */
    private static int parseMtuEquals(String line) {
        try {
            int index = line.lastIndexOf("mtu =");
            if (index <= 0) {
                return -1;
            }

            String value = line.substring(index + 5).trim();
            if (value.endsWith(")")) {
                value = value.substring(0, value.length() - 1);
            }

            value = value.trim();
            return Integer.valueOf(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Takes everything after the last "mtu=" as the number, so "... mtu=1400" gives 1400. Any
     * trailing text makes parsing fail and return -1, and a marker at index 0 is treated as
     * absent.
     */
    private static int parseMtuKeyed(String mtuStr) {
        try {
            int mtuIndex = mtuStr.lastIndexOf("mtu=");
            if (mtuIndex <= 0) {
                return -1;
            }
            return Integer.valueOf(mtuStr.substring(mtuIndex + 4).trim());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * A 1472-byte payload plus 8 bytes of ICMP header and 20 of IPv4 header makes a 1500-byte
     * packet, and -M do forbids fragmenting it. Returns the first positive value any parser finds,
     * or -1 when ping produces none or fails to start.
     */
    public static int probeMtu(String host) {
        int mtu = -1;
        // Only used for the log line; the process itself is started from the argument list below.
        String command = "ping -c 3 -s " + 1472 + " -M do " + host;
        Logger.info("PlayerHelper", "[probeMTU] " + command);
        Process process = null;
        InputStream input = null;

        try {
            // The host is passed as one argument so it cannot add ping options
            List<String> args = new ArrayList<>(Arrays.asList(
                    "ping", "-c", "3", "-s", String.valueOf(1472), "-M", "do"));
            args.add(host);
            // stderr is merged into stdout, so ping's error messages pass through the same
            // parsers.
            process = (new ProcessBuilder(args)).redirectErrorStream(true).start();
            input = process.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));

            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    reader.close();
                    break;
                }

                Logger.info("PlayerHelper", line);
                // Parsers are tried in a fixed order, and the first positive result stops reading.
                // The finally block then kills ping before it has sent all three packets.
                mtu = parseMtuEquals(line);
                if (mtu > 0) {
                    break;
                }

                mtu = parseMtuKeyed(line);
                if (mtu > 0) {
                    break;
                }

                mtu = parseIcmpReply(line);
                if (mtu > 0) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            mtu = -1;
        } finally {
            if (process != null) {
                // Destroying the process stops ping early when a result was found before its
                // output ended.
                process.destroy();
            }

            FileUtils.closeQuietly(input);
        }

        return mtu;
    }
}
