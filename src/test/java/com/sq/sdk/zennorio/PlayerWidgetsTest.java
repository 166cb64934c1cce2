package com.sq.sdk.zennorio;

import android.app.Activity;
import android.view.View;

import com.sq.sdk.zennorio.widget.CloudPlayWidgetManager;
import com.sq.sdk.zennorio.widget.nav.NavigatorBarWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The player screen's navigation bar hands its home/back/tasks clicks to the screen's listener
 * (job 25), and toggles as the nav-bar menu button asks.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerWidgetsTest {

    @Test
    public void navBarKeysReachTheScreenListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NavigatorBarWidget bar = new NavigatorBarWidget(activity);
        List<Integer> clicked = new ArrayList<>();
        CloudPlayWidgetManager.getInstance().onClickedListener(v -> clicked.add(v.getId()));

        bar.findViewById(R.id.sq_cloudplay_ctrl_sys_nav_bar_home).performClick();
        bar.findViewById(R.id.sq_cloudplay_ctrl_sys_nav_bar_back).performClick();
        bar.findViewById(R.id.sq_cloudplay_ctrl_sys_nav_bar_tasks).performClick();
        assertEquals(List.of(R.id.sq_cloudplay_ctrl_sys_nav_bar_home, R.id.sq_cloudplay_ctrl_sys_nav_bar_back,
                R.id.sq_cloudplay_ctrl_sys_nav_bar_tasks), clicked);

        bar.toggleHideOrShow(View.GONE);
        bar.toggleHideOrShow(-1);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }
}
