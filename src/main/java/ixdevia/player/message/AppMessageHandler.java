/*
 * Default handler of the cloud's "appMessage" action. The player service reports the ext messages of
 * status 11 to the app itself, so here the message is only logged.
 */
package ixdevia.player.message;

import com.cylara.acsdk.media.DataCallback;
import com.cylara.utils.Logger;

import org.json.JSONObject;

class AppMessageHandler implements DataCallback<JSONObject> {

    AppMessageHandler(MessageDispatcher dispatcher) {
    }

    @Override
    public void onData(JSONObject message) {
        Logger.info("ExtendHandler", message.toString());
    }
}
