/*
 * Options of one launch (start, openSharedDevice, joinZennoRio), made with StartConfig.Builder
 * from the user's access token and secret key. The listener receives every event of the launch.
 */
package com.sq.sdk.zennorio;

import java.util.List;

public final class StartConfig {
    /**
     * uToken and uKey are final and set only by the constructor, so they are the only options
     * fixed for the whole life of a config.
     */
    private final String uToken;
    private final String uKey;
    /**
     * May be null. In that case LaunchHelper.actionReStartDevice skips its onFailureConnect
     * message and only sends the switch-device click.
     */
    private ICloudSdkListener listener;
    private String pkgName;
    private int keepingTime;
    /**
     * LaunchHelper.actionChangeDevice copies this into the relaunch Bundle as "userPhoneId", and
     * SpConst keys the navigation-bar state by the same id.
     */
    private String userPhoneId;
    private String userId;
    private boolean queue;
    private int idleTime;
    /**
     * Unlike the other fields, this can change after create: the package-private setDevicePosition
     * overwrites it when the player screen switches devices.
     */
    private int devicePosition;
    private int orientation;
    private String screenShotUrl;
    private boolean switchCloudPhone;
    private int uploadAppBandwidth;
    private int screenshotInterval;
    private String sharedToken;
    private boolean joinUseLivePlayUI;
    /**
     * LaunchHelper.startCloudPhone branches on this value. When true, it calls
     * CloudAppClient.start or openSharedDevice; when false, it opens CloudPlayerActivity with the
     * launch Bundle.
     */
    private boolean useDefaultUI;
    private LoadingUIConfig loadingUIConfig;
    private FloatUIConfig floatUIConfig;
    private boolean disableTphdAuthCtrlInSdk;
    /**
     * Read by LaunchHelper.actionReStartDevice, which reports status 5021002 as onFailureConnect
     * so that the host can fetch a new token and start again.
     */
    private boolean enableAuoRefreshToken;
    private boolean enableUploadAppTest;
    private boolean openSysBarInDefault;
    private boolean doubleClickOpenFloatMenu;
    private boolean enableFloatButtonRTTMs;
    /**
     * The caller's list is stored as given, not copied, so later changes to it show up in
     * getDeviceSize.
     */
    private List<String> deviceNameList;

    private StartConfig(String uToken, String uKey) {
        this.uToken = uToken;
        this.uKey = uKey;
    }

    /**
     * Named with a lower-case u after get, to pair with the uToken field; getuKey follows the same
     * pattern.
     */
    public String getuToken() {
        return uToken;
    }

    public String getuKey() {
        return uKey;
    }

    public ICloudSdkListener getListener() {
        return listener;
    }

    public String getPkgName() {
        return pkgName;
    }

    public int getKeepingTime() {
        return keepingTime;
    }

    public String getUserPhoneId() {
        return userPhoneId;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isQueue() {
        return queue;
    }

    public int getIdleTime() {
        return idleTime;
    }

    public int getDevicePosition() {
        return devicePosition;
    }

    public int getOrientation() {
        return orientation;
    }

    public String getScreenShotUrl() {
        return screenShotUrl;
    }

    public boolean isSwitchCloudPhone() {
        return switchCloudPhone;
    }

    public int getUploadAppBandwidth() {
        return uploadAppBandwidth;
    }

    public int getScreenshotInterval() {
        return screenshotInterval;
    }

    public String getSharedToken() {
        return sharedToken;
    }

    public boolean isJoinUseLivePlayUI() {
        return joinUseLivePlayUI;
    }

    public boolean isUseDefaultUI() {
        return useDefaultUI;
    }

    public LoadingUIConfig getLoadingUIConfig() {
        return loadingUIConfig;
    }

    public FloatUIConfig getFloatUIConfig() {
        return floatUIConfig;
    }

    public boolean isDisableTphdAuthCtrlInSdk() {
        return disableTphdAuthCtrlInSdk;
    }

    public boolean isEnableAuoRefreshToken() {
        return enableAuoRefreshToken;
    }

    public boolean isEnableUploadAppTest() {
        return enableUploadAppTest;
    }

    public boolean isOpenSysBarInDefault() {
        return openSysBarInDefault;
    }

    public boolean isDoubleClickOpenFloatMenu() {
        return doubleClickOpenFloatMenu;
    }

    public boolean isEnableFloatButtonRTTMs() {
        return enableFloatButtonRTTMs;
    }

    public List<String> getDeviceNameList() {
        return deviceNameList;
    }

    /**
     * Set by LaunchHelper when the player screen switches devices.
     */
    void setDevicePosition(int devicePosition) {
        // Package-private, so only code in com.sq.sdk.zennorio can move the position of a config
        // that has already been built.
        this.devicePosition = devicePosition;
    }

    /**
     * The number of devices the control panel can switch between.
     */
    public int getDeviceSize() {
        // A null list counts as zero devices rather than failing; for example, a list of three
        // names gives 3.
        return deviceNameList == null ? 0 : deviceNameList.size();
    }

    /**
     * Like SdkConfig.Builder, this builder writes into a single StartConfig. Reusing one Builder
     * for two launches therefore gives both launches the same object.
     */
    public static final class Builder {
        private final StartConfig config;

        /**
         * The token and key are not checked here, so null values are stored as they are.
         */
        public Builder(String uToken, String uKey) {
            config = new StartConfig(uToken, uKey);
        }

        public Builder setListener(ICloudSdkListener listener) {
            config.listener = listener;
            return this;
        }

        public Builder setPkgName(String pkgName) {
            config.pkgName = pkgName;
            return this;
        }

        public Builder setKeepingTime(int keepingTime) {
            config.keepingTime = keepingTime;
            return this;
        }

        public Builder setUserPhoneId(String userPhoneId) {
            config.userPhoneId = userPhoneId;
            return this;
        }

        public Builder setUserId(String userId) {
            config.userId = userId;
            return this;
        }

        public Builder setQueue(boolean queue) {
            config.queue = queue;
            return this;
        }

        public Builder setIdleTime(int idleTime) {
            config.idleTime = idleTime;
            return this;
        }

        /**
         * Sets the starting position. Later changes go through the config's own package-private
         * setDevicePosition.
         */
        public Builder setDevicePosition(int devicePosition) {
            config.devicePosition = devicePosition;
            return this;
        }

        public Builder setOrientation(int orientation) {
            config.orientation = orientation;
            return this;
        }

        public Builder setScreenShotUrl(String screenShotUrl) {
            config.screenShotUrl = screenShotUrl;
            return this;
        }

        public Builder setSwitchCloudPhone(boolean switchCloudPhone) {
            config.switchCloudPhone = switchCloudPhone;
            return this;
        }

        public Builder setUploadAppBandwidth(int uploadAppBandwidth) {
            config.uploadAppBandwidth = uploadAppBandwidth;
            return this;
        }

        public Builder setScreenshotInterval(int screenshotInterval) {
            config.screenshotInterval = screenshotInterval;
            return this;
        }

        public Builder setSharedToken(String sharedToken) {
            config.sharedToken = sharedToken;
            return this;
        }

        /**
         * The method name differs from the field it sets; the value is read back through
         * isJoinUseLivePlayUI.
         */
        public Builder setJoinLivePlayerUI(boolean joinUseLivePlayUI) {
            config.joinUseLivePlayUI = joinUseLivePlayUI;
            return this;
        }

        public Builder setUseDefaultUI(boolean useDefaultUI) {
            config.useDefaultUI = useDefaultUI;
            return this;
        }

        /**
         * Null leaves loadingUIConfig unset. Within a LoadingUIConfig, a startLoadingView replaces
         * the default view, and non-zero values restyle it.
         */
        public Builder customizeLoadingUiConfig(LoadingUIConfig loadingUIConfig) {
            config.loadingUIConfig = loadingUIConfig;
            return this;
        }

        /**
         * The stored FloatUIConfig is used as given. Within it, zero values, nulls and short
         * arrays keep the panel's defaults.
         */
        public Builder customizeFloatUiConfig(FloatUIConfig floatUIConfig) {
            config.floatUIConfig = floatUIConfig;
            return this;
        }

        public Builder setDisableTphdAuthCtrlInSdk(boolean disableTphdAuthCtrlInSdk) {
            config.disableTphdAuthCtrlInSdk = disableTphdAuthCtrlInSdk;
            return this;
        }

        public Builder setEnableAuoRefreshToken(boolean enableAuoRefreshToken) {
            config.enableAuoRefreshToken = enableAuoRefreshToken;
            return this;
        }

        public Builder setEnableUploadAppTest(boolean enableUploadAppTest) {
            config.enableUploadAppTest = enableUploadAppTest;
            return this;
        }

        public Builder setOpenSysBarInDefault(boolean openSysBarInDefault) {
            config.openSysBarInDefault = openSysBarInDefault;
            return this;
        }

        public Builder setDoubleClickOpenFloatMenu(boolean doubleClickOpenFloatMenu) {
            config.doubleClickOpenFloatMenu = doubleClickOpenFloatMenu;
            return this;
        }

        public Builder setEnableFloatButtonRTTMs(boolean enableFloatButtonRTTMs) {
            config.enableFloatButtonRTTMs = enableFloatButtonRTTMs;
            return this;
        }

        /**
         * Keeps a reference to this list, whose size getDeviceSize reports as the number of
         * devices the control panel can switch between.
         */
        public Builder setDeviceNameList(List<String> deviceNameList) {
            config.deviceNameList = deviceNameList;
            return this;
        }

        /**
         * Returns the builder's single instance without validation, so keepingTime, idleTime,
         * orientation and the other ints that were never set stay 0.
         */
        public StartConfig create() {
            return config;
        }
    }
}
