/*
 * The cloud platform's environments. The value goes into every trace as "env" and chooses the
 * platform's base address (IRequest.getBaseUrl).
 */
package com.zallevan.client.api;

public enum CloudAppEnv {
    PRO_CLUSTER("pro_cluster"),
    PRO("pro");

    private final String value;

    CloudAppEnv(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
