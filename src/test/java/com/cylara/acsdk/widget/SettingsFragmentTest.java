/*
 * Checks that SettingsFragment's test button toggles the soft input view of the PlayerFragment it
 * was given, and that a click on the panel hides the settings. Both fragments share one container
 * and one transaction, and setPlayer links them before any click.
 */
package com.cylara.acsdk.widget;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.cylara.acsdk.adapter.AcsAdapter;
import com.cylara.utils.AppContext;
import com.sq.sdk.zennorio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The test settings panel opens PlayerFragment's soft input for the player it is given. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Test
    public void testButtonTogglesTheSoftInput() {
        AppContext.init(RuntimeEnvironment.getApplication());
        AcsAdapter.setFeature(0);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerFragment player = new PlayerFragment();
        SettingsFragment settings = new SettingsFragment();
        // Both adds go in one commitNow, so both views exist before setPlayer and the clicks.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, player)
                .add(android.R.id.content, settings).commitNow();
        // Without this link the button has no player whose soft input it can show.
        settings.setPlayer(player);

        settings.getView().findViewById(R.id.btnTest).performClick();
        // The first click shows the soft input view and the second hides it again, as GONE rather
        // than INVISIBLE.
        assertEquals(View.VISIBLE, player.getView().findViewById(R.id.softInputView).getVisibility());
        settings.getView().findViewById(R.id.btnTest).performClick();
        assertEquals(View.GONE, player.getView().findViewById(R.id.softInputView).getVisibility());

        settings.getView().findViewById(R.id.layout_settings_panel).performClick();
        // Hiding the fragment is posted work, so the looper is idled before isHidden is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, settings.isHidden());
    }
}
