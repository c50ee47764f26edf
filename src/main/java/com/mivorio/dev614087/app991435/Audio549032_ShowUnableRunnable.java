/*
 * Audio549032's failure path for track info: it closes progress dialog 3 and shows a long toast.
 */
package com.mivorio.dev614087.app991435;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user the track info could not be fetched.
 */
final class Audio549032_ShowUnableRunnable implements Runnable {
    final Audio549032 owner;

    Audio549032_ShowUnableRunnable(Audio549032 audio549032) {
        this.owner = audio549032;
    }

    @Override
    public final void run() {
        // dismiss progress dialog
        this.owner.removeDialog(3);
        // The page's task and pending item are not touched here.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
