/*
 * Camera capture for feature 203; it records as RecordHandler does.
 */
package com.cylara.acsdk.media.record;

import com.cylara.acsdk.media.ChainNode;

public final class CameraHandler extends RecordHandler {
    public CameraHandler(ChainNode next) {
        super("CameraHandler", next);
    }
}
