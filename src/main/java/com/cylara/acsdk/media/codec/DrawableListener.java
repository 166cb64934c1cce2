/*
 * Stores the Boolean event in the SurfaceVideoPlayer's drawable flag and logs it. Any
 * other event type throws ClassCastException.
 */
package com.cylara.acsdk.media.codec;

import com.cylara.acsdk.media.ValueListener;
import com.cylara.utils.Logger;

class DrawableListener implements ValueListener {
    final SurfaceVideoPlayer owner;

    DrawableListener(SurfaceVideoPlayer owner) {
        this.owner = owner;
    }

    @Override
    public void accept(Object event)
    {
        owner.drawable = ((Boolean) event).booleanValue();

        Logger.info(owner.tag, "setDrawable = " + owner.drawable);
    }
}
