/*
 * Options of CloudSdk.init, made with SdkConfig.Builder.
 */
package com.sq.sdk.zennorio;

import com.zallevan.client.api.CloudAppEnv;

public final class SdkConfig {
    private boolean enableLog;
    private String liveRoomId;
    /**
     * Set only through the Builder's constructor; it is not checked, so a null passed there is
     * returned as null here.
     */
    private CloudAppEnv appEnv;
    private boolean support265;
    private boolean enableStretch;
    private boolean usePoolAPI;
    private String businessChannelCode;
    private boolean permissionCheck;
    /**
     * Stays 0 unless setEncoderType is called; every boolean field defaults to false and every
     * String to null in the same way.
     */
    private int encoderType;
    private boolean multiplexing;

    /**
     * Private, so the only way to make an instance is the nested Builder.
     */
    private SdkConfig() {
    }

    public boolean isEnableLog() {
        return enableLog;
    }

    public String getLiveRoomId() {
        return liveRoomId;
    }

    public CloudAppEnv getAppEnv() {
        return appEnv;
    }

    public boolean isSupport265() {
        return support265;
    }

    public boolean isEnableStretch() {
        return enableStretch;
    }

    public boolean isUsePoolAPI() {
        return usePoolAPI;
    }

    public String getBusinessChannelCode() {
        return businessChannelCode;
    }

    public boolean isPermissionCheck() {
        return permissionCheck;
    }

    public int getEncoderType() {
        return encoderType;
    }

    public boolean isMultiplexing() {
        return multiplexing;
    }

    public static final class Builder {
        /**
         * Each Builder holds one SdkConfig from the start, and its setters write straight into
         * that object.
         */
        private final SdkConfig config = new SdkConfig();

        /**
         * appEnv is the only value the constructor takes; the other options keep their Java
         * defaults unless a setter is called.
         */
        public Builder(CloudAppEnv appEnv) {
            config.appEnv = appEnv;
        }

        public Builder setEnableLog(boolean enableLog) {
            config.enableLog = enableLog;
            return this;
        }

        public Builder setLiveRoomId(String liveRoomId) {
            config.liveRoomId = liveRoomId;
            return this;
        }

        public Builder setSupport265(boolean support265) {
            config.support265 = support265;
            return this;
        }

        public Builder setEnableStretch(boolean enableStretch) {
            config.enableStretch = enableStretch;
            return this;
        }

        public Builder setUsePoolAPI(boolean usePoolAPI) {
            config.usePoolAPI = usePoolAPI;
            return this;
        }

        public Builder setBusinessChannelCode(String code) {
            config.businessChannelCode = code;
            return this;
        }

        public Builder setPermissionCheck(boolean permissionCheck) {
            config.permissionCheck = permissionCheck;
            return this;
        }

        public Builder setEncoderType(int encoderType) {
            config.encoderType = encoderType;
            return this;
        }

        public Builder setMultiplexing(boolean multiplexing) {
            config.multiplexing = multiplexing;
            return this;
        }

        /**
         * Returns the same instance each time without checking it. Setters called after create
         * therefore change a config that has already been handed out, and two create calls on one
         * Builder give the same object.
         */
        public SdkConfig create() {
            return config;
        }
    }
}
