/*
 * Keeps the clipboards of this device and the cloud device in step over the extra-message
 * channel. A remote "onRemoteClipChanged" event puts its text on the local clipboard; the check
 * after a start or resume sends the local clipboard text in the same event when it changed.
 */
package sdk.player.core.listener;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

import com.cylara.utils.Logger;

import org.json.JSONObject;

import acs.room.core.event.RoomEventHandler;

public class ServiceListener extends RoomEventHandler {

    private static final String TYPE_CLIP = "onRemoteClipChanged";

    private final Context context;
    private String lastText;

    public ServiceListener(Context context, Callback callback) {
        super(callback);
        this.context = context;
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Override
    public void dispatch(JSONObject data) {
        if (data == null || !TYPE_CLIP.equals(data.optString("type"))) {
            return;
        }
        String text = data.optString("message");
        lastText = text;
        clipboard().setPrimaryClip(ClipData.newPlainText("cloud", text));
    }

    @Override
    public void onCallback() {
        try {
            ClipData clip = clipboard().getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0) {
                return;
            }
            CharSequence cs = clip.getItemAt(0).coerceToText(context);
            String text = cs != null ? cs.toString() : null;
            if (TextUtils.isEmpty(text) || text.equals(lastText)) {
                return;
            }
            lastText = text;
            JSONObject msg = new JSONObject();
            msg.put("type", TYPE_CLIP);
            msg.put("part", "1/1");
            msg.put("message", text);
            callback.onExtraData(msg);
        } catch (Exception e) {
            Logger.error("ServiceListener", e.toString());
        }
    }
}
