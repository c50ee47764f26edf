package com.mivorio.dev614087.app991435;

/**
 * Shows the track-info dialog for the captured item with only its title and description; every
 * other field is empty.
 */
final class Audio548851_ShowInfoRunnable implements Runnable {
    // synthetic fields
    final Audio548851 this$0;
    final AudioItem val$audioItem;

    Audio548851_ShowInfoRunnable(Audio548851 audio548851, AudioItem val$audioItem) {
        super();
        this.this$0 = audio548851;
        this.val$audioItem = val$audioItem;
    }

    @Override
    public final void run() {
        // dismiss progress dialog
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.prepareTrackInfo();

        this.this$0.trackInfoTitle = this.val$audioItem.title;
        // Chained assignment sets artist, album, year and shoutcast all to the empty string.
        this.this$0.trackInfoArtist = (this.this$0.trackInfoAlbum = (this.this$0.trackInfoYear = (this.this$0.trackInfoShoutcast = "")));

        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
