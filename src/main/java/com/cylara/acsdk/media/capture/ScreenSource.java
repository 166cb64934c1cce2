/*
 * End of a screen-record chain (feature 204); like CaptureSource it hands what it is given to the
 * session.
 */
package com.cylara.acsdk.media.capture;

public final class ScreenSource extends CaptureSource {
    public ScreenSource() {
        super("ScreenSource", 2, null);
    }
}
