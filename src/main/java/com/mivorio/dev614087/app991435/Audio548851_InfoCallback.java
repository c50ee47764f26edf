package com.mivorio.dev614087.app991435;

/**
 * Fills the track-info fields from a lookup result and shows the track-info dialog.
 */
final class Audio548851_InfoCallback implements InfoCallback {
	// synthetic fields
	final Audio548851 this$0;
	final AudioItem val$audioItem;

	Audio548851_InfoCallback(Audio548851 audio548851, AudioItem val$audioItem) {
		super();
		this.this$0 = audio548851;
		this.val$audioItem = val$audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// dismiss progress dialog
		this.this$0.removeDialog(3);
		// Reset first so no field from a previous track survives into this one.
		this.this$0.resetTrackInfo();

		this.this$0.trackInfoTitle = this.val$audioItem.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			// A null result still opens the dialog, with only title and description filled.
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}

		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		this.this$0.refreshTrackInfoViews();
		this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfo();
		this.this$0.showDialog(2);
	}
}
