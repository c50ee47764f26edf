/*
 * Fills the owner's track-info fields from the item alone, blanking artist, album, year and
 * shoutcast, then swaps dialog 3 for dialog 2 after clearing the pending metadata task and item.
 */
package com.mivorio.dev614087.app991435;

/**
 * Shows the track info dialog without extra track details
 */
final class ShowTrackInfoTask implements Runnable
{
	final Audio549079 owner;
	final AudioItem item;
	
	ShowTrackInfoTask(Audio549079 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearMetadataTask();
		owner.clearPendingTrackItem();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
