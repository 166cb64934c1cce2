/*
 * Applies room membership updates to this client's input control. It looks through the members
 * array for the entry whose uid matches the session's slot uid. From that entry's permissions it
 * turns input control on or off.
 */
package ixdevia.player.message;

import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.AcsAdapter;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.media.DataCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RoomMembersHandler implements DataCallback<JSONObject> {

    RoomMembersHandler(MessageDispatcher dispatcher) {
    }

    @Override
    public void onData(JSONObject message) {
        try {
            Slot slot = AcsAdapter.getInstance().getSlotInfo();
            JSONArray members = message.getJSONArray("members");
            int count = members.length();

            for (int index = 0; index < count; ++index) {
                JSONObject member = members.getJSONObject(index);
                // Only the first matching member is used. A control value of 1 enables input and 0
                // disables it; a missing permissions object or any other value leaves control as
                // it was.
                if (member.getString("uid").equals(slot.uid)) {
                    JSONObject permissions = member.optJSONObject("permissions");
                    if (permissions != null) {
                        int control = permissions.optInt("control", -1);
                        if (control == 1) {
                            AcsInputEx.setControllable(true);
                        } else if (control == 0) {
                            AcsInputEx.setControllable(false);
                        }
                    }
                    break;
                }
            }

        } catch (JSONException e) {
            // A missing members array, member object or uid throws JSONException, which is
            // rethrown unchecked out of onData.
            throw new RuntimeException(e);
        }
    }
}
