/*
 * Forwards the SDK's lifecycle and conversion events to BaiduAction tracking. initApplication
 * reads two manifest meta-data values and starts BaiduAction. init (when Cps.isActive reports
 * true) and active both run baiduStartApp, which passes a phone-state permission result and a
 * privacy status to BaiduAction. registerSuccess and paySuccess log the REGISTER and PURCHASE
 * actions. getContent builds the key/value payload that paySuccess extends and sends. Login,
 * role-report and onStart callbacks do nothing here.
 */
package com.torritor.sy.yw.sdk.channel.cps.baidu;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.baidu.mobads.action.BaiduAction;
import com.torritor.auto.service.channel.Cps;
import com.torritor.sy.sdk.core.entity.Report;
import com.torritor.sy.sdk.core.entity.RoleMessage;
import com.torritor.sy.sdk.core.plugin.cps.AbstractCpsFactory;
import com.torritor.sy.sdk.core.plugin.cps.CheckReport;
import com.torritor.sy.sdk.core.plugin.cps.CpsLoginSuccess;
import com.torritor.sy.sdk.core.plugin.cps.CpsPaySuccessInfo;
import com.torritor.sy.sdk.core.plugin.cps.CpsRegisterSuccess;
import com.torritor.sy.sdk.core.plugin.cps.SdkLog;

import java.util.Map;

import org.json.JSONObject;

@Cps(
    checkReportChannel = 4,
    sdkLogChannelType = 6
)
public class CpsBaidu extends AbstractCpsFactory {
    public static final String TAG = "sy-cps-baidu";

    @Override
    public void initApplication(Application application) {
        super.initApplication(application);
        Log.w(TAG, "initApplication: ");
        // Both values come from manifest meta-data. A missing or non-numeric BaiduUserActionID
        // makes Long.parseLong below throw, so BaiduAction is never initialized.
        String userActId = activity().getMetaData("BaiduUserActionID");
        String secretKey = activity().getMetaData("BaiduSecretKey");
        // Clipboard reading is turned off before init, so it is already disabled when BaiduAction
        // starts.
        BaiduAction.enableClip(false);
        Log.w(TAG, "initApplication: 关闭剪切板获取功能");
        BaiduAction.setPrintLog(true);//打开日志
        BaiduAction.init(application(), Long.parseLong(userActId), secretKey);

    }

    @Override
    public Map<String, String> getContent() {
        String userActId = activity().getMetaData("BaiduUserActionID");
        String secretKey = activity().getMetaData("BaiduSecretKey");
        // Entries are added onto the base map, so any base entry with the same key is overwritten
        // by the Baidu and device values.
        Map<String, String> map = super.getContent();
        map.put("baidu_id",userActId);
        map.put("baidu_key",secretKey);
        map.put("os_version", android.os.Build.VERSION.RELEASE);
        map.put("phone_model",android.os.Build.MODEL);
        map.put("oaid",base().oaid());
        return map;
    }

    @Override
    public void init(Activity activity) {
        super.init(activity);
        // If this check fails, the start step runs only when active() is called.
        if (com.torritor.sy.sdk.core.plugin.Cps.isActive(utilFactory)){
            baiduStartApp();
        }
    }

    @Override
    @SdkLog(value = 1,active = true)
    @CheckReport(CheckReport.ReportType.ACTIVE)
    public void active(Activity activity) {
        Log.w(TAG, "baidu_active:1");
        baiduStartApp();
    }

    private void baiduStartApp(){
        Log.w(TAG, "baidu_active:2");
        String[] permissions = {Manifest.permission.READ_PHONE_STATE};
        int[] permissionsResult = new int[1];
        // On API levels above 28 the result is always -1 (denied), whatever the real grant. On API
        // 28 or below it is 0 when perm().checkPerm grants READ_PHONE_STATE, else -1. These match
        // Android's PERMISSION_GRANTED and PERMISSION_DENIED codes.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            permissionsResult[0] = PackageManager.PERMISSION_DENIED;
        } else {
            if (perm().checkPerm(Manifest.permission.READ_PHONE_STATE)) {
                permissionsResult[0] = PackageManager.PERMISSION_GRANTED;
            } else {
                permissionsResult[0] = PackageManager.PERMISSION_DENIED;
            }
        }
        BaiduAction.onRequestPermissionsResult(100, permissions, permissionsResult);
        Log.w(TAG, "baidu_active:3");
        BaiduAction.setPrivacyStatus(1);
        Log.i(TAG, "baidu_active:4");
    }

    @Override
    @SdkLog(3)
    @CheckReport(CheckReport.ReportType.REGISTER)
    public void registerSuccess(CpsRegisterSuccess registerSuccess) {
        BaiduAction.logAction("REGISTER");
    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
    }

    @Override
    public void reportedData(Report report, RoleMessage roleMessage) {

    }

    @Override
    @SdkLog(4)
    @CheckReport(CheckReport.ReportType.PAY_MONEY)
    public void paySuccess(CpsPaySuccessInfo cpsPaySuccessInfo) {
        // intValue drops any fraction, so a price of 648.0 is sent as "648".
        int price = cpsPaySuccessInfo.getPrice().intValue();//花费 单位：分 达成金额例如是1元，这个字段传值100
        String totalFee = String.valueOf(price);
        // The payload carries the getContent fields plus the payment, imei and channel fields, all
        // as strings in one JSONObject.
        Map<String, String> contents = getContent();
        contents.put("user_id", cpsPaySuccessInfo.getUserId());
        contents.put("app_role_id", cpsPaySuccessInfo.getAppRoleId());
        contents.put("app_role_name", cpsPaySuccessInfo.getAppRoleName());
        contents.put("server_id", cpsPaySuccessInfo.getServerId());//区服id
        contents.put("purchase_money", totalFee);//上报金额 单位分

        contents.put("imei", base().imei());
        contents.put("channel", base().channelId());
        Log.d(TAG, String.format("paySuccess: 上报金额为 %s 分", totalFee));
        BaiduAction.logAction("PURCHASE", new JSONObject(contents));
    }

    @Override
    @SdkLog(2)
    @CheckReport
    public void loginSuccess(CpsLoginSuccess cpsLoginSuccess) {

    }

    @Override
    public String tag() {
        return TAG;
    }

    @Override
    public void onStart(Activity activity) {

    }
}
