/*
 * page.lookUp calls this with a tag result, or null, for the row it captured. It ends the lookup
 * by closing dialog 3 and dropping the page's task. It then writes every field that
 * onPrepareDialog copies into dialog 2, and only after that calls showDialog(2).
 */
package com.mivorio.dev614087.app991435;

/**
 * Closes dialog 3, fills the track info fields and opens dialog 2. Artist, album and year become
 * empty strings when trackInfo is null.
 */
final class Audio549050_InfoCallback implements InfoCallback {
    final Audio549050 owner;
    final AudioItem item;
    
    Audio549050_InfoCallback(final Audio549050 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.clearMetadataTask();
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Shoutcast is blanked so a stream block left from an earlier showTrackInfo is not shown
        // for a tagged file.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        // The flag is set before dialog 2 is shown.
        this.owner.showingTrackInfo = true;
        this.owner.clearPendingTrackItem();
        this.owner.showDialog(2);
    }
}
