/*
 * A DataCallback registered for a result (PlayerDaemon.registerHandler hands it to
 * MessageDispatcher.registerHandler).
 */
package com.cylara.acsdk.media;

public interface ResultCallback<T> extends DataCallback<T> {
}
