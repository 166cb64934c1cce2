/*
 * Stand-in for the game SDK plug-in framework's CPS plug-in core (the host program, not in this
 * project and served by no registry). Besides the called isActive it does the framework's part
 * and no more: load() creates a @Cps plug-in by class name and hands it the application, init()
 * runs its init and, while the app is not yet active, its active step once, and the other calls
 * pass the game's events on.
 */
package com.torritor.sy.sdk.core.plugin;

import android.app.Activity;
import android.app.Application;

import com.torritor.sy.sdk.core.entity.Report;
import com.torritor.sy.sdk.core.entity.RoleMessage;
import com.torritor.sy.sdk.core.plugin.cps.AbstractCpsFactory;
import com.torritor.sy.sdk.core.plugin.cps.CpsLoginSuccess;
import com.torritor.sy.sdk.core.plugin.cps.CpsPaySuccessInfo;
import com.torritor.sy.sdk.core.plugin.cps.CpsRegisterSuccess;

public class Cps {
    private static final String ACTIVE = "active";

    private final AbstractCpsFactory plugin;
    private final UtilFactory utilFactory;

    private Cps(AbstractCpsFactory plugin, UtilFactory utilFactory) {
        this.plugin = plugin;
        this.utilFactory = utilFactory;
    }

    /** True once the app's activation has been reported, on an earlier start or this one. */
    public static boolean isActive(UtilFactory utilFactory) {
        return utilFactory.prefs().getBoolean(ACTIVE, false);
    }

    public static Cps load(Application application, String className) throws ReflectiveOperationException {
        Class<?> type = Class.forName(className);
        if (!type.isAnnotationPresent(com.torritor.auto.service.channel.Cps.class)) {
            throw new IllegalArgumentException(className + " is not a @Cps plug-in");
        }
        AbstractCpsFactory plugin = type.asSubclass(AbstractCpsFactory.class).getDeclaredConstructor().newInstance();
        plugin.initApplication(application);
        return new Cps(plugin, new UtilFactory(application));
    }

    public void init(Activity activity) {
        plugin.init(activity);
        if (!isActive(utilFactory)) {
            plugin.active(activity);
            utilFactory.prefs().edit().putBoolean(ACTIVE, true).apply();
        }
    }

    public void onStart(Activity activity) {
        plugin.onStart(activity);
    }

    public void onResume(Activity activity) {
        plugin.onResume(activity);
    }

    public void loginSuccess(CpsLoginSuccess login) {
        plugin.loginSuccess(login);
    }

    public void registerSuccess(CpsRegisterSuccess register) {
        plugin.registerSuccess(register);
    }

    public void paySuccess(CpsPaySuccessInfo order) {
        plugin.paySuccess(order);
    }

    public void reportedData(Report report, RoleMessage roleMessage) {
        plugin.reportedData(report, roleMessage);
    }
}
