/*
 * Status object handed to PlayerListener.onStatus.
 */
package acs.player.core.service;

public class PlayerStatus {
}
