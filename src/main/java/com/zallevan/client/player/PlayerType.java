/*
 * The player flavour: PlayerRequestRouter picks the ACS or RTSA request by it. Enums are
 * Serializable, so it travels in the launch extras as "player_type".
 */
package com.zallevan.client.player;

public enum PlayerType {
    PLAYER_ACS,
    PLAYER_RTSA
}
