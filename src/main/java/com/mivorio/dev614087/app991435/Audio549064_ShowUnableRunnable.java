/*
 * Reports on the owner that track info could not be fetched; the owner serves as the toast's
 * Context, and the text comes from the unable_to_get_track_info string.
 */
package com.mivorio.dev614087.app991435;

import android.widget.Toast;

final class Audio549064_ShowUnableRunnable implements Runnable {
    final Audio549064 owner;

    Audio549064_ShowUnableRunnable(Audio549064 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows a long toast.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
