/*
 * Failure path of the track-info lookup on Audio548851: it replaces the progress dialog with a
 * long toast.
 */
package com.mivorio.dev614087.app991435;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user the track info could not be fetched.
 */
final class Audio548851_ShowUnableRunnable implements Runnable {
    final Audio548851 owner;

    Audio548851_ShowUnableRunnable(Audio548851 audio548851) {
        this.owner = audio548851;
    }

    @Override
    public final void run() {
        // dismiss progress dialog
        this.owner.removeDialog(Audio548851.DIALOG_GET_TRACK_INFO);
        // Only the dialog is removed here; the page's task and pending item are left as they are.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
