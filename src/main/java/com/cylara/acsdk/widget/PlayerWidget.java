/*
 * A view of the host that a session binds to its player (PlayerListener.bindWidget).
 */
package com.cylara.acsdk.widget;

public interface PlayerWidget {
}
