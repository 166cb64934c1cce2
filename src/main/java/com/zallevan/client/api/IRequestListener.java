/*
 * Callback of one request to the cloud platform. onSuccess gets the server's reply text and onError
 * the error text (the raw error body, or a {"code","message"} object). onProgress is reported by
 * uploads only, so the default ignores it.
 */
package com.zallevan.client.api;

public interface IRequestListener {
    void onSuccess(String response);

    void onError(String message);

    default void onProgress(float progress) {
    }
}
