/*
 * Fills the owner's track-info fields from fetched TrackInfo, using its artist, album and year
 * when present and empty strings when the info is null, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev614087.app991435;

/**
 * InfoCallback implementation
 *
 */
final class TrackInfoCallbackListener implements InfoCallback
{
	final Audio549079 owner;
	final AudioItem item;
	
	TrackInfoCallbackListener(Audio549079 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.clearMetadataTask();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		// The pending item is cleared only after all fields are set and just before the dialog
		// opens.
		owner.clearPendingTrackItem();
		owner.showDialog(2);
	}
}
