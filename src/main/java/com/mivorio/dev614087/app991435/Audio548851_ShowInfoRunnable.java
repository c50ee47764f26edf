/*
 * Fallback companion for a lookup that ends without a tag or stream result. It ends the lookup the
 * same way the InfoCallback does, by closing the progress dialog and clearing the page's task and
 * pending item, before it fills the fields.
 */
package com.mivorio.dev614087.app991435;

/**
 * Shows the track-info dialog for the captured item with only its title and description; every
 * other field is empty.
 */
final class Audio548851_ShowInfoRunnable implements Runnable {
    final Audio548851 owner;
    final AudioItem item;

    Audio548851_ShowInfoRunnable(Audio548851 audio548851, AudioItem audioItem) {
        this.owner = audio548851;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // dismiss progress dialog
        this.owner.removeDialog(Audio548851.DIALOG_GET_TRACK_INFO);
        this.owner.clearMetadataTask();
        this.owner.clearPendingTrackItem();

        this.owner.trackInfoTitle = this.item.title;
        // Chained assignment sets artist, album, year and shoutcast all to the empty string.
        this.owner.trackInfoArtist = this.owner.trackInfoAlbum = this.owner.trackInfoYear = this.owner.trackInfoShoutcast = "";

        this.owner.trackInfoDescription = this.item.description;
        // Resetting the scroll and then raising showingTrackInfo before showDialog lets the dialog
        // open at the top with this row's text.
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio548851.DIALOG_TRACK_INFO);
    }
}
