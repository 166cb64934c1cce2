package com.cylara.acsdk.widget;

import android.view.View;
import android.widget.AdapterView;

import com.cylara.acsdk.adapter.AcsAdapter;
import com.cylara.utils.BackgroundExecutor;
import com.cylara.utils.RandomStrings;

import ixdevia.player.message.MessageDispatcher;

class TestItemSelectListener implements AdapterView.OnItemSelectedListener {
    final SettingsFragment settingsFragment;

    TestItemSelectListener(SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position == 1) {
            settingsFragment.toggleTransferAdmin(view.getContext());
        } else if (position == 2) {
            MessageDispatcher.setRegions(new int[]{0, 1});
        } else if (position == 3) {
            MessageDispatcher.setRegions(new int[]{0});
        } else if (position == 4) {
            AcsAdapter.getInstance().kickOutRoomUsers(new int[]{0, 1});
        } else if (position == 5) {
            settingsFragment.sendRemoteClipChanged();
        } else if (position == 6) {
            MessageDispatcher.sendToCloudApp("!efgh自定义消息测试" + RandomStrings.generate(5));
        } else if (position == 7) {
            BackgroundExecutor.getInstance().execute(() -> AcsAdapter.getInstance().submitFile(2, "/sdcard/Download/libapptest.so", "{\"action\":\"sdkUploadFile\",\"pkgName\":\"com.tencent.qqmusic\",\"appName\":\"QQ音乐\",\"appIcon\":\"/sdcard/Download/qqmusic.png\"}", 100));
        } else if (position == 8) {
            settingsFragment.reportCellLocation();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
