package com.mivorio.dev614087.app991435;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user the track info could not be fetched.
 */
final class Audio549032_ShowUnableRunnable implements Runnable {
    // synthetic fields
    final Audio549032 this$0;

    Audio549032_ShowUnableRunnable(Audio549032 audio549032) {
        super();
        this.this$0 = audio549032;
    }

    @Override
    public final void run() {
        // dismiss progress dialog
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
