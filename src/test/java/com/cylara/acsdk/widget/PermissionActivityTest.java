/*
 * Drives PermissionHelper.requestPermissions for the record-audio permission and checks what
 * reaches a callback that logs "granted" or "denied" with the first permission. Each test reads
 * the intent the helper started, checks it targets PermissionActivity, builds that activity from
 * it, and then delivers the permission result straight to onRequestPermissionsResult. The grant
 * test also checks that a permission already held is answered at once, and the refusal test
 * presses both buttons of the dialog that follows.
 */
package com.cylara.acsdk.widget;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A permission request goes through PermissionActivity: granted, or refused via its settings dialog. */
@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    /**
     * One array serves as the request, the shadow grant and the result, so all three name the same
     * permission.
     */
    private static final String[] MIC = {Manifest.permission.RECORD_AUDIO};
    /**
     * JUnit makes a new instance for each test method, so each test starts with an empty list.
     */
    private final List<String> results = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    private final PermissionCallback callback = new PermissionCallback() {
        @Override
        public void onGranted(String[] permissions) {
            results.add("granted " + permissions[0]);
        }

        @Override
        public void onDenied(String[] permissions) {
            results.add("denied " + permissions[0]);
        }
    };

    /**
     * Building the activity from the very intent the helper started hands it whatever the helper
     * put there, as a real launch would.
     */
    private PermissionActivity request() {
        PermissionHelper.requestPermissions(app, callback, MIC);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
    }

    @Test
    public void grantedPermissionReachesTheCallback() {
        PermissionActivity activity = request();
        // The permission is granted in the shadow application first, so the later request finds it
        // already held.
        shadowOf(app).grantPermissions(MIC);
        // The result is delivered by hand, standing for the system's answer to the prompt.
        activity.onRequestPermissionsResult(0x40, MIC, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("granted " + MIC[0]), results);
        assertTrue(activity.isFinishing());

        // Once held, a request answers at once without the activity.
        shadowOf(app).clearNextStartedActivities();
        PermissionHelper.requestPermissions(app, callback, MIC);
        // The callback ran synchronously inside requestPermissions, which makes the second entry
        // appear before the call returns.
        assertEquals(2, results.size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void refusalShowsTheSettingsDialog() {
        PermissionActivity activity = request();
        activity.onRequestPermissionsResult(0x40, MIC, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Earlier started activities are cleared so the next one read is the one the positive
        // button starts.
        shadowOf(app).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs anything the click posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // The negative button is pressed on the same dialog after the positive one; only then does
        // the denial reach the callback and the activity finish.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("denied " + MIC[0]), results);
        assertTrue(activity.isFinishing());
    }
}
