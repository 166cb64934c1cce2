/*
 * The public API of the SDK, implemented by CloudSdk and handed out by CloudSdk.getInstance().
 */
package com.sq.sdk.zennorio;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.zallevan.client.api.CloudShareApiType;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ICloudSdkApi {
    /**
     * Results of SDK calls are reported in onMessage of the ICloudSdkListener passed to each call,
     * or of the one held by StartConfig.
     */
    boolean init(Context context, SdkConfig config);

    /**
     * The StartConfig carries the launch's own listener, its token and key, and the choice between
     * the client's player screen and CloudPlayerActivity.
     */
    boolean start(Context context, StartConfig config);

    boolean stop();

    /**
     * QualityLevel has four values, AUTO to HIGH, so the profile index sent ranges from 0 to 3.
     */
    boolean tuneQuality(QualityLevel level);

    boolean fini();

    String getDeviceId();

    /**
     * These Bundle-and-listener requests return nothing directly; their outcome arrives later
     * through the listener's onMessage, with code 200 on success or 400 on failure.
     */
    void requestDeviceDistribute(Bundle bundle, ICloudSdkListener listener);

    void requestDeviceList(Bundle bundle, ICloudSdkListener listener);

    void requestDeviceRenewal(Bundle bundle, ICloudSdkListener listener);

    void notifyScreenshot(Bundle bundle, ICloudSdkListener listener);

    void pollingGetScreenshot(Bundle bundle, ICloudSdkListener listener);

    void requestUploadApps(String action, Map<String, String> apks);

    Set<String> getUploadingApps();

    void updateTokenAndSecret(String accessToken, String secretKey);

    void setDeviceList(List<String> list);

    void reboot(Bundle bundle);

    void sendMsgToCloud(String msg);

    void startScanQRCode(Activity activity, int requestCode);

    void joinZennoRio(Context context, String link, StartConfig startConfig);

    boolean verifyJoinLinkParams(String link);

    void loginWithIM(Context context, String userId, String businessId, IImLoginListener loginListener);

    void joinLiveRoom(String liveId, IImJoinGroupListener joinGroupListener);

    void updateIMUserInfo(String userId, String nickName, String nickHead, int sex, int tphdLevel, long openTime);

    void createShare(Bundle params, ICloudSdkListener listener);

    void finishShare(Bundle params, ICloudSdkListener listener);

    void getSharingDevices(Bundle params, ICloudSdkListener listener);

    void getShearedDevices(Bundle params, ICloudSdkListener listener);

    boolean openSharedDevice(Context context, StartConfig config);

    /**
     * The enum value selects which call is made, with params holding its arguments; the boolean
     * return is separate from the outcome, which still arrives through the listener.
     */
    boolean requestShareDeviceApi(CloudShareApiType type, Bundle params, ICloudSdkListener listener);

    /**
     * The type is one of the eight values of CloudTphdRightsApiType, from RIGHTS_ADD to
     * RIGHTS_ROOM_REFRESH.
     */
    boolean requestTphdApi(CloudTphdRightsApiType type, Bundle params, ICloudSdkListener listener);
}
