/*
 * The portrait live-feed screen that joinZennoRio opens for a share link when the StartConfig asks
 * for the live-play UI. It is the player screen, started with method "join" and orientation 1.
 */
package com.sq.sdk.zennorio.ui;

public class CloudJoinLivePlayActivity extends CloudPlayerActivity {
}
