/*
 * Audio549050.onPrepareDialog posts this when dialog 3 is prepared with no pending item. It closes
 * dialog 3 and shows a long toast instead of track info.
 */
package com.mivorio.dev614087.app991435;

import android.widget.Toast;

final class Audio549050_ShowUnableRunnable implements Runnable {
    final Audio549050 owner;
    
    Audio549050_ShowUnableRunnable(final Audio549050 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
