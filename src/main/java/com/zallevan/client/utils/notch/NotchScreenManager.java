/*
 * Process-wide singleton that picks one NotchProvider when the class loads and routes every notch
 * query and layout request through it. getNotchInfo hands the caller a NotchInfo. It is returned
 * empty at once when there is no provider or no notch, and otherwise filled through
 * NotchSizeListener after the provider measures. adjustDrawRect installs an InsetsListener on the
 * decor view, and setDisplayInNotch delegates to the provider.
 */
package com.zallevan.client.utils.notch;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import com.zallevan.client.utils.RomUtils;
import com.zallevan.client.utils.notch.provider.AndroidPNotchProvider;
import com.zallevan.client.utils.notch.provider.HuaweiNotchProvider;
import com.zallevan.client.utils.notch.provider.MiuiNotchProvider;
import com.zallevan.client.utils.notch.provider.OppoNotchProvider;
import com.zallevan.client.utils.notch.provider.VivoNotchProvider;

public class NotchScreenManager {

    /**
     * Eagerly created, so createProvider runs exactly once during class initialisation and the
     * chosen provider never changes for the life of the process.
     */
    private static final NotchScreenManager instance = new NotchScreenManager();
    private final NotchProvider provider = createProvider();

    /**
     * 刘海屏全面屏显示管理类
     */
    private NotchScreenManager() {
    }

    /**
     * Picks the notch provider for the current API level and ROM.
     */
    private NotchProvider createProvider() {
        // Null means no provider; getNotchInfo and setDisplayInNotch both check for it, so callers
        // then see no notch and no layout change. From API 28 the platform provider is used; on
        // API 26 and 27 the ROM's own notch provider.
        NotchProvider provider = null;
        final int currentApiVersion = Build.VERSION.SDK_INT;
        if (currentApiVersion >= 28) {
            provider = new AndroidPNotchProvider();
        } else if (currentApiVersion >= 26) {
            if (RomUtils.isEmui()) {
                provider = new HuaweiNotchProvider();
            } else if (RomUtils.isMiui()) {
                provider = new MiuiNotchProvider();
            } else if (RomUtils.isMagicUi()) {
                provider = new HuaweiNotchProvider();
            } else if (RomUtils.isOppo()) {
                provider = new OppoNotchProvider();
            } else if (RomUtils.isVivo()) {
                provider = new VivoNotchProvider();
            }
        }

        return provider;
    }

    public static NotchScreenManager getInstance() {
        return instance;
    }

    /**
     * Does nothing below API 28; the listener holds both this manager and the view it is attached
     * to.
     */
    public void adjustDrawRect(View decorView) {
        if (Build.VERSION.SDK_INT >= 28) {
            decorView.setOnApplyWindowInsetsListener(new InsetsListener(this,decorView));
        }
    }

    public void getNotchInfo(Activity activity, NotchProvider.NotchInfoCallback notchInfoCallback) {
        NotchProvider.NotchInfo info = new NotchProvider.NotchInfo();
        // With no provider or no notch, the callback runs synchronously with a fresh, unfilled
        // NotchInfo; otherwise the result arrives through the listener once the provider reports a
        // size.
        if (provider == null || !provider.hasNotch(activity)) {
            notchInfoCallback.onResult(info);
        } else {
            provider.getNotchSize(activity, new NotchSizeListener(this,info,notchInfoCallback));
        }
    }


    public void setDisplayInNotch(Activity activity) {
        if (provider != null) {
            provider.setDisplayInNotch(activity);
        }
    }

}
