/*
 * Receives one message or result, e.g. a cloud message's JSON for a registered action.
 */
package com.cylara.acsdk.media;

public interface DataCallback<T> {
    void onData(T data);
}
