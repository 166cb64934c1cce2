/*
 * Handles the typed events that the cloud app sends over the extra-message channel
 * ({"type":…, …}, dispatch) and the check that the service runs after a start or resume
 * (onCallback). Replies go out through the Callback, which sends them as extra messages.
 */
package acs.room.core.event;

import org.json.JSONObject;

public class RoomEventHandler {

    public interface Callback {
        void onExtraData(JSONObject msg);
    }

    protected final Callback callback;

    public RoomEventHandler(Callback callback) {
        this.callback = callback;
    }

    public void dispatch(JSONObject data) {
    }

    public void onCallback() {
    }
}
