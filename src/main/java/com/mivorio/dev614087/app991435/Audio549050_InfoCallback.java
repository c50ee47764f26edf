package com.mivorio.dev614087.app991435;

/**
 * Closes dialog 3, fills the track info fields and opens dialog 2. Artist, album and year become
 * empty strings when trackInfo is null.
 */
final class Audio549050_InfoCallback implements InfoCallback {
    final Audio549050 this$0;
    final AudioItem val$item;
    
    Audio549050_InfoCallback(final Audio549050 audio549050, final AudioItem val$item) {
        this.this$0 = audio549050;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoViews();
        // The flag is set before dialog 2 is shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfo();
        this.this$0.showDialog(2);
    }
}
