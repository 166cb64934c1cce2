/*
 * One node of a FilterManager chain. offer() hands data to the head node's accept; a decoder hands
 * what it produces to the node it was built with (its output) through accept and onEvent. Bulk
 * calls walk the chain: applyConfig, start, release, wake, setFlag, and invoke for named commands.
 */
package com.cylara.acsdk.media;

import android.os.Bundle;

public interface ChainNode {

    boolean accept(Object data);

    void applyConfig(Bundle config);

    void start();

    void release();

    void wake();

    void setFlag(boolean paused);

    void invoke(String cmd, Object obj);

    void onEvent(String event, Object obj);
}
