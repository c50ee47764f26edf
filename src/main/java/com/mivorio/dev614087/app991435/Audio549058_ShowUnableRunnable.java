/*
 * Failure path for the track-info lookup on Audio549058: it closes progress dialog 3 and shows a
 * long toast. The page's task and pending item are left untouched.
 */
package com.mivorio.dev614087.app991435;

import android.widget.Toast;

final class Audio549058_ShowUnableRunnable implements Runnable
{

    final Audio549058 activity;

    Audio549058_ShowUnableRunnable(Audio549058 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // The dialog is removed before the toast so it does not stay open after the lookup fails.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
