/*
 * A chain node with a name; FilterManager.describeChain lists the chain by these names.
 */
package com.cylara.acsdk.media;

public abstract class AbstractFilter implements ChainNode {
    public final String name;

    protected AbstractFilter(String name) {
        this.name = name;
    }
}
