/*
 * How notifyScreenshot gets a screenshot; the Bundle's "screenshotChannel" int is compared with
 * these ordinals. DEVICE_ID comes first, so a Bundle without the key asks the server by device id
 * (or by callback URL when one is given).
 */
package com.sq.sdk.zennorio;

public enum ScreenshotChannel {
    DEVICE_ID, SDK, URL
}
