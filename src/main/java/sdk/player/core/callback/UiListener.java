/*
 * The UI callback a session hands to its pipes (FilterManager.setUICallback); the input nodes
 * give it the touches on their view.
 */
package sdk.player.core.callback;

import sdk.player.core.ui.UiCallback;

public interface UiListener extends UiCallback {
}
