/*
 * Stand-in for the game SDK plug-in framework's base class of a CPS plug-in (host program's API,
 * not in this project). Called members only: the lifecycle the framework calls, the base payload
 * and the utility helpers.
 */
package com.torritor.sy.sdk.core.plugin.cps;

import android.app.Activity;
import android.app.Application;

import com.torritor.sy.sdk.core.entity.Report;
import com.torritor.sy.sdk.core.entity.RoleMessage;
import com.torritor.sy.sdk.core.plugin.UtilFactory;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractCpsFactory {
    protected UtilFactory utilFactory;

    public void initApplication(Application application) {
        utilFactory = new UtilFactory(application);
    }

    /** The base payload of a report; a plug-in adds its own entries to it. */
    public Map<String, String> getContent() {
        return new HashMap<>();
    }

    public void init(Activity activity) {
    }

    public abstract void active(Activity activity);

    public void onResume(Activity activity) {
    }

    public abstract void onStart(Activity activity);

    public abstract void loginSuccess(CpsLoginSuccess cpsLoginSuccess);

    public abstract void registerSuccess(CpsRegisterSuccess registerSuccess);

    public abstract void paySuccess(CpsPaySuccessInfo cpsPaySuccessInfo);

    public abstract void reportedData(Report report, RoleMessage roleMessage);

    public abstract String tag();

    protected UtilFactory activity() {
        return utilFactory;
    }

    protected Application application() {
        return utilFactory.application();
    }

    protected UtilFactory base() {
        return utilFactory;
    }

    protected UtilFactory perm() {
        return utilFactory;
    }
}
