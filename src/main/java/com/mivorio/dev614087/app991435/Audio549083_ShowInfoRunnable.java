/*
 * When run, opens the track-info dialog for one item with only its address and row title known and
 * no looked-up metadata.
 */
package com.mivorio.dev614087.app991435;

final class Audio549083_ShowInfoRunnable implements Runnable {
	final Audio549083 audio;
	final AudioItem item;
	
	Audio549083_ShowInfoRunnable(final Audio549083 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// The same steps as with track info, but with every metadata field blank. Dialog 2 opens
		// only after showingTrackInfo is set.
		audio.removeDialog(3);
		audio.clearMetadataTask();
		audio.clearPendingTrackItem();
		// The uri and, below, the row title are still recorded, so the dialog names the track
		// although every tag is blank.
		audio.trackUrl = item.uri;
		audio.trackTitle = "";
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackShoutcast = "";
		audio.itemTitle = item.title;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	

}
