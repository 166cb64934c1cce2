/*
 * Business type of a start; its value is sent with the start request as "bizType".
 */
package com.zallevan.client.api;

public enum CloudAppBizType {
    NORMAL(0);

    private final int value;

    CloudAppBizType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
