/*
 * "setMute" command of an AudioTrackPlayer: a Boolean true keeps taking samples without writing
 * them to the track, false plays them again.
 */
package com.cylara.acsdk.media.render;

import com.cylara.acsdk.media.CommandHandler;

class MuteSetter implements CommandHandler {
    final AudioTrackPlayer owner;

    MuteSetter(AudioTrackPlayer owner) {
        this.owner = owner;
    }

    @Override
    public void execute(Object data) {
        owner.muted = Boolean.TRUE.equals(data);
    }
}
