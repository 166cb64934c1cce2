/*
 * A failed request or launch step: code is the platform's (or the SDK's 5021xxx) error code, and
 * originData the raw reply body of the platform when there is one, so that HttpRequestTask can
 * hand it on to onError unchanged.
 */
package com.zallevan.client.exception;

public class AcsPlayerException extends Exception {
    private final int code;
    private final String originData;

    public AcsPlayerException(int code, String message) {
        this(code, message, null);
    }

    public AcsPlayerException(int code, String message, String originData) {
        super(message);
        this.code = code;
        this.originData = originData;
    }

    public int getCode() {
        return code;
    }

    public String getOriginData() {
        return originData;
    }
}
