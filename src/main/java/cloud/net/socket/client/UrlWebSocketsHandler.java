/*
 * A WebSocket channel handler; the channel itself is WssConnection.
 */
package cloud.net.socket.client;

import sdk.player.channel.wss.WssConnection;

public class UrlWebSocketsHandler extends WssConnection {

    public UrlWebSocketsHandler(String tag) {
        super(tag);
    }
}
