/*
 * A named command of a chain node (see ChainEntry.commands), given the command's value.
 */
package com.cylara.acsdk.media;

public interface ValueListener {
    void accept(Object value);
}
