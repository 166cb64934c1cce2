/*
 * OK of the dialog that tells the session has ended: the player's screen closes, and
 * PlayerFragment.onDestroy then ends the player.
 */
package com.cylara.acsdk.widget;

import android.app.Activity;
import android.content.DialogInterface;

class TerminateListener implements DialogInterface.OnClickListener {
    final PlayerFragment fragment;

    TerminateListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Activity activity = fragment.getActivity();
        if (activity != null) activity.finish();
    }
}
