/*
 * Builds an extra pipeline for a feature id that FilterManager.setupPipeline has no case for.
 */
package com.cylara.acsdk.media;

public interface HandlerFactory<T> {
    void apply(T target) throws Exception;
}
