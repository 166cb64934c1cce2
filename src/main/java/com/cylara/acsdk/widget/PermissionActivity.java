package com.cylara.acsdk.widget;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import java.io.Serializable;

public final class PermissionActivity extends AppCompatActivity {
    private boolean requested, showTip;
    private String permissions[], requestKey;
    private PermissionHelper.TipInfo tipInfo;

    final void onDenied() {
        final PermissionCallback onErrorListener = PermissionHelper.removeCallback(requestKey);

        if (onErrorListener != null) {
            onErrorListener.onDenied(permissions);
        }

        finish();
    }

    private void onGranted() {
        PermissionCallback onGrantedListener = PermissionHelper.removeCallback(requestKey);

        if (onGrantedListener != null) {
            onGrantedListener.onGranted(permissions);
        }

        finish();
    }

    private void showTipDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String title = TextUtils.isEmpty(tipInfo.title) ? "帮助" : tipInfo.title;
        final String content = TextUtils.isEmpty(tipInfo.content) ?
                "当前应用缺少必要权限。\n \n 请点击 \"设置\"-\"权限\"-打开所需权限。" : tipInfo.content;
        final String cancel = TextUtils.isEmpty(tipInfo.cancel) ? "取消" : tipInfo.cancel;
        final String ensure = TextUtils.isEmpty(tipInfo.ensure) ? "设置" : tipInfo.ensure;

        builder.setTitle(title).setMessage(content);
        builder.setNegativeButton(cancel, new CancelClickListener(this));
        builder.setPositiveButton(ensure, new PermissionSettingsListener(this));
        builder.setCancelable(false).show();
    }

    private void requestPermissions(String permissions[]) {
        ActivityCompat.requestPermissions(this, permissions, 0x40);
    }

    @Override
    public Resources getResources() {
        final Resources resources = super.getResources();

        try {
            Configuration configuration = new Configuration();
            configuration.setToDefaults();

            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return resources;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();

        if (intent==null || !intent.hasExtra("permission")) {
            finish();
            return;
        }

        requested = true;
        permissions = intent.getStringArrayExtra("permission");
        requestKey = intent.getStringExtra("key");
        showTip = intent.getBooleanExtra("showTip", true);

        final Serializable serializable = intent.getSerializableExtra("tip");
        if (serializable != null) {
            tipInfo = (PermissionHelper.TipInfo) serializable;
        } else {
            tipInfo = new PermissionHelper.TipInfo("帮助", "当前应用缺少必要权限。\n \n 请点击 \"设置\"-\"权限\"-打开所需权限。","取消", "设置");
        }
    }

    @Override
    protected void onDestroy() {
        PermissionHelper.removeCallback(requestKey);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode==0x40 && PermissionHelper.isAllGranted(grantResults) && PermissionHelper.hasPermissions(this, permissions)) {
            onGranted();
        }
        else
        if (showTip) {
            showTipDialog();
        }
        else {
            onDenied();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (requested) {
            if (PermissionHelper.hasPermissions(this, permissions)) {
                onGranted();
            }
            else {
                requested = false;
                requestPermissions(permissions);
            }
        }
        else {
            requested = true;
        }
    }

}
