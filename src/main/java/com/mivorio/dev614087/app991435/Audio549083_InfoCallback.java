/*
 * Receives a file or asset track's tags and copies them into the activity's track-info fields,
 * then swaps the progress dialog for the info dialog. Every field must be set before
 * showDialog(2), because AudioPage.fillTrackInfo fills dialog 2 from what the activity holds.
 */
package com.mivorio.dev614087.app991435;

final class Audio549083_InfoCallback implements InfoCallback {
	final Audio549083 audio;
	final AudioItem item;
	
	Audio549083_InfoCallback(final Audio549083 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before the fields are filled. A null info clears title, artist and
		// album so values from an earlier track do not carry over.
		audio.removeDialog(3);
		audio.clearMetadataTask();
		audio.trackUrl = item.uri;
		if (info != null) {
			audio.trackTitle = info.title;
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
		} else {
			audio.trackTitle = "";
			audio.trackArtist = "";
			audio.trackAlbum = "";
		}
		// A file or asset has no stream block, so the shoutcast field is always blank on this
		// path.
		audio.trackShoutcast = "";
		// The row's own title is kept apart from the tag title, which may be blank.
		audio.itemTitle = item.title;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.clearPendingTrackItem();
		// Dialog 2 is shown only after showingTrackInfo is set.
		audio.showDialog(2);
	}
	

}
