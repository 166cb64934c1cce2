/*
 * Stand-in for Jetifier under Robolectric. The build has one resource table, and where the support library and
 * androidx both have a layout, the support library's is kept (build-res.sh); a jetified app's layouts name
 * androidx views instead. So an androidx AppCompat screen (zxing-lite's CaptureActivity) that inflates one of
 * them, such as its window's abc_screen_simple, gets the androidx twin of each android.support.v7.widget view.
 */
package jetifier;

import android.content.Context;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.View;

import androidx.appcompat.app.AppCompatViewInflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AppCompatViewInflater.class)
public class ShadowAppCompatViewInflater {
    private static final String SUPPORT_WIDGET = "android.support.v7.widget.";

    @Implementation
    protected View createView(Context context, String name, AttributeSet attrs) {
        if (!name.startsWith(SUPPORT_WIDGET)) return null;
        try {
            return (View) Class.forName("androidx.appcompat.widget." + name.substring(SUPPORT_WIDGET.length()))
                    .getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
        } catch (ReflectiveOperationException e) {
            throw new InflateException(name, e);
        }
    }
}
