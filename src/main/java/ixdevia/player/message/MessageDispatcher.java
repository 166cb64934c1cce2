/*
 * Routes JSON messages arriving from the cloud side to handlers keyed by their "action" field, and
 * builds the JSON commands this client sends back. Each static send or set method wraps a payload
 * in an object with an action name and passes it to AcsAdapter.applyConfigJson, logging or
 * ignoring any failure. The instance keeps an action-to-callback map, which the constructor fills
 * with the default sensor, location, message, room and profile handlers. registerHandler can
 * replace or remove entries afterwards.
 */
package ixdevia.player.message;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.AcsAdapter;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.media.DataCallback;
import com.cylara.utils.EncodingUtils;
import com.cylara.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class MessageDispatcher {

    private final Handler handler;
    private final Context context;

    public MessageDispatcher(Context context, Handler handler) {
        this.handler = handler;
        this.context = context;
        this.registerHandlers();

    }

    public static void sendToCloudApp(String message) {
        try {
            JSONObject json = new JSONObject();
            json.put("action", "_sdk2cloudapp");
            json.put("message", message);
            AcsAdapter.getInstance().applyConfigJson(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keys are action names, with at most one callback per action, so registering again replaces
     * the earlier one.
     */
    private final Map<String, DataCallback<JSONObject>> handlers = new HashMap<>();

    public static void sendStartGame(String pkgName) {
        try {
            JSONObject json = new JSONObject();
            json.put("action", "_cp_startGame");
            if (!TextUtils.isEmpty(pkgName)) {
                json.put("pkg", pkgName);
            }
            AcsAdapter.getInstance().applyConfigJson(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setFrameAspect(int aspect) {
        try {
            JSONObject json = new JSONObject();
            json.put("action", "setFrameAspect");
            // Codes below 15 are sent as the name MediaInfo.getAspectName gives for them; any
            // larger code is sent as its decimal string.
            if (aspect < 15) {
                String aspectName = MediaInfo.getAspectName(aspect);
                json.put("value", aspectName);
            } else {
                json.put("value", String.valueOf(aspect));
            }

            AcsAdapter.getInstance().applyConfigJson(json);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Maps the pixel size to an aspect code with MediaInfo.getAspectCode and sends it through
     * setFrameAspect.
     */
    public static void setFrameAspectSize(int width, int height) {
        setFrameAspect(MediaInfo.getAspectCode(width, height));
    }

    public static void setRegions(int[] regions) {
        AcsAdapter.getInstance().grantRoomControl(regions);
    }

    public static void sendExtraMessage(JSONObject extra) {
        try {
            JSONObject json = new JSONObject();
            json.put("action", "_extraMessage");
            json.put("data", extra);
            AcsAdapter.getInstance().applyConfigJson(json);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The message must be a JSON object with a string "action". A message without one, or one that
     * is not valid JSON, is logged and dropped, and an action with no handler is ignored silently.
     * The callback runs on the calling thread.
     */
    public void dispatchMessage(String message) {
        try {
            JSONObject json = new JSONObject(message);
            String action = json.getString("action");
            DataCallback<JSONObject> callback = this.handlers.get(action);
            if (callback != null)
                callback.onData(json);

        } catch (Exception e) {
            Logger.error("ExtendHandler", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Expects "filename;json" and splits at the first semicolon, so the JSON body may contain
     * semicolons of its own. "shot.png;{"action":"appMessage"}" reaches the appMessage handler
     * with filename "shot.png" added. A message without a semicolon is dropped.
     */
    public void dispatchFilenameMessage(String message) {
        try {
            String[] parts = message.split(";", 2);
            if (parts == null || parts.length != 2) {
                return;
            }
            JSONObject json = new JSONObject(parts[1]);
            json.put("filename", parts[0]);
            String action = json.getString("action");
            DataCallback<JSONObject> callback = this.handlers.get(action);
            if (callback != null) {
                callback.onData(json);
            }

        } catch (Exception e) {
            Logger.error("ExtendHandler", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * A null callback unregisters the action; any other callback replaces the current one,
     * including the defaults set in the constructor.
     */
    public void registerHandler(String action, DataCallback<JSONObject> callback) {
        if (callback == null) {
            this.handlers.remove(action);
        } else {
            this.handlers.put(action, callback);
        }
    }

    /**
     * Any failure to build or send the command is ignored.
     */
    public static void sendReboot() {
        try {
            AcsAdapter.getInstance().applyConfigJson(new JSONObject("{\"action\":\"reboot\"}"));
        } catch (Exception ignored) {
        }

    }

    private void registerHandlers() {
        this.handlers.put("android.intent.action.DYNAMIC_SENSOR_REGISTER", new SensorRegisterHandler(this));
        this.handlers.put("android.intent.action.DYNAMIC_SENSOR_UNREGISTER", new SensorUnregisterHandler(this));
        this.handlers.put("android.intent.action.LOCATION_EVENT", new LocationEventHandler(this));
        this.handlers.put("appMessage", new AppMessageHandler(this));
        this.handlers.put("platformMessage", new PlatformMessageHandler(this));
        this.handlers.put("roomUpdateInfo", new RoomMembersHandler(this));
        // A setFrameAspect message only triggers requestProfile(2); its contents are not read.
        this.handlers.put("setFrameAspect", message -> {
            AcsAdapter.getInstance().requestProfile(2);
        });
        // An empty or missing profileJson passes null to nativeReloadProfileJson. Otherwise the
        // value is decoded with EncodingUtils.decode and turned into a String with the platform
        // default charset. In both cases the profile is requested again afterwards.
        this.handlers.put("changeProfileJson", message -> {
            String profileJson = message.optString("profileJson");
            AcsConfigEx.nativeReloadProfileJson(TextUtils.isEmpty(profileJson) ? null :
                    new String(EncodingUtils.decode(profileJson)));
            AcsAdapter.getInstance().requestProfile(2);
        });
    }
}
