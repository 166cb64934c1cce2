/*
 * Checks that CpsBaidu, loaded by class name through Cps.load, drives BaiduAction as expected, by
 * comparing the call strings BaiduAction keeps in its static calls list. Each test starts from
 * setUp, which puts a user-action id and secret key into the application's manifest metadata
 * before loading, so the loaded plugin can read them. Most tests clear the list after loading, so
 * they see only the entries made by the call under test.
 */
package com.torritor.sy.yw.sdk.channel.cps.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.baidu.mobads.action.BaiduAction;
import com.torritor.sy.sdk.core.entity.Report;
import com.torritor.sy.sdk.core.entity.RoleMessage;
import com.torritor.sy.sdk.core.plugin.Cps;
import com.torritor.sy.sdk.core.plugin.cps.CpsLoginSuccess;
import com.torritor.sy.sdk.core.plugin.cps.CpsPaySuccessInfo;
import com.torritor.sy.sdk.core.plugin.cps.CpsRegisterSuccess;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** Runs CpsBaidu through the framework stand-in as the host program does, reading what BaiduAction recorded. */
@RunWith(RobolectricTestRunner.class)
public class CpsBaiduTest {
    /**
     * The one entry a start records: request code 100, the phone-state permission, and result -1,
     * which is Android's PERMISSION_DENIED.
     */
    private static final String PERMISSION_RESULT =
            "onRequestPermissionsResult 100 [android.permission.READ_PHONE_STATE] [-1]";

    private Application app;
    private Activity activity;
    private Cps cps;

    @Before
    public void setUp() throws Exception {
        // The list is static and outlives each test, so it is cleared before Cps.load adds its own
        // entries.
        BaiduAction.calls.clear();
        app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putInt("BaiduUserActionID", 12345);
        metaData.putString("BaiduSecretKey", "key-1");
        // The metadata has to be in place before Cps.load runs, because its init entry carries
        // these ids ("init 12345 key-1").
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        cps = Cps.load(app, CpsBaidu.class.getName());
    }

    @Test
    public void loadStartsBaiduActionWithTheManifestIds() {
        assertEquals(Arrays.asList("enableClip false", "setPrintLog true", "init 12345 key-1"), BaiduAction.calls);
    }

    @Test
    public void activationReportsThePhoneStatePermissionOnceEachStart() throws Exception {
        // Clears the three entries from loading so that only the ones made by init remain.
        BaiduAction.calls.clear();
        cps.init(activity);
        List<String> start = Arrays.asList(PERMISSION_RESULT, "setPrivacyStatus 1");
        assertEquals(start, BaiduAction.calls);

        // A later start of an app already active reports from init instead of active.
        Cps again = Cps.load(app, CpsBaidu.class.getName());
        // Clearing again after the second load keeps its entries out of the comparison.
        BaiduAction.calls.clear();
        again.init(activity);
        assertEquals(start, BaiduAction.calls);
    }

    @Test
    public void registrationLogsRegister() {
        BaiduAction.calls.clear();
        cps.registerSuccess(new CpsRegisterSuccess());
        assertEquals(Arrays.asList("logAction REGISTER"), BaiduAction.calls);
    }

    @Test
    public void paymentLogsPurchaseWithTheOrder() throws Exception {
        BaiduAction.calls.clear();
        cps.paySuccess(new CpsPaySuccessInfo(648.0, "u7", "r9", "Knight", "s3"));
        assertEquals(1, BaiduAction.calls.size());
        String call = BaiduAction.calls.get(0);
        assertTrue(call, call.startsWith("logAction PURCHASE "));
        JSONObject params = new JSONObject(call.substring("logAction PURCHASE ".length()));
        // 648.0 is expected back as "648", with no fractional part.
        assertEquals("648", params.getString("purchase_money"));
        assertEquals("u7", params.getString("user_id"));
        assertEquals("r9", params.getString("app_role_id"));
        assertEquals("Knight", params.getString("app_role_name"));
        assertEquals("s3", params.getString("server_id"));
        // The id and key sent with a purchase are the ones from setUp's metadata.
        assertEquals("12345", params.getString("baidu_id"));
        assertEquals("key-1", params.getString("baidu_key"));
    }

    @Test
    public void loginRoleReportAndOnStartDoNothing() {
        BaiduAction.calls.clear();
        cps.loginSuccess(new CpsLoginSuccess());
        cps.reportedData(new Report(), new RoleMessage());
        cps.onStart(activity);
        // None of these three calls reaches BaiduAction.
        assertTrue(BaiduAction.calls.isEmpty());
    }
}
