/*
 * When run, ends a lookup that failed: the progress dialog closes and a long toast reports that
 * the track info could not be got.
 */
package com.mivorio.dev614087.app991435;

import android.widget.Toast;

final class Audio549083_ShowUnableRunnable implements Runnable {
	final Audio549083 audio;
	Audio549083_ShowUnableRunnable(final Audio549083 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Only removes dialog 3 and shows a toast; no track fields change.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}
	

}
