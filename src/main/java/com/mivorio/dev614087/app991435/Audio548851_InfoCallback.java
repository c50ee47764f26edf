/*
 * The tag lookup calls this when it finishes for the row captured at construction. It closes the
 * progress dialog, drops the page's task and writes every track-info field. Only then does it
 * clear the pending item and open the dialog, so nothing is shown before all fields hold this
 * row's values.
 */
package com.mivorio.dev614087.app991435;

/**
 * Fills the track-info fields from a lookup result and shows the track-info dialog.
 */
final class Audio548851_InfoCallback implements InfoCallback {
	final Audio548851 owner;
	final AudioItem item;

	Audio548851_InfoCallback(Audio548851 audio548851, AudioItem audioItem) {
		this.owner = audio548851;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// dismiss progress dialog
		this.owner.removeDialog(Audio548851.DIALOG_GET_TRACK_INFO);
		// The lookup is over, so the page drops its task.
		this.owner.clearMetadataTask();

		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			// A null result still opens the dialog, with only title and description filled.
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}

		// This path never fills the shoutcast field, so a value left from an earlier stream lookup
		// is blanked.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// The dialog opens at the top instead of at a scroll position kept from an earlier track.
		this.owner.resetTrackInfoScroll();
		this.owner.showingTrackInfo = true;
        this.owner.clearPendingTrackItem();
		this.owner.showDialog(Audio548851.DIALOG_TRACK_INFO);
	}
}
