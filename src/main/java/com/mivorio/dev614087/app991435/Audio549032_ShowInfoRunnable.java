/*
 * Third companion given to the Audio549032 lookup. When it runs, it closes dialog 3, clears the
 * page's task and pending item, and then opens dialog 2 using only text the captured row already
 * carries.
 */
package com.mivorio.dev614087.app991435;

/**
 * Shows the track-info dialog for the captured item with only its title and description; every
 * other field is empty.
 */
final class Audio549032_ShowInfoRunnable implements Runnable {
    final Audio549032 owner;
    final AudioItem item;

    Audio549032_ShowInfoRunnable(Audio549032 audio549032, AudioItem audioItem) {
        this.owner = audio549032;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // dismiss progress dialog
        this.owner.removeDialog(3);
        this.owner.clearMetadataTask();
        this.owner.clearPendingTrackItem();

        this.owner.trackInfoTitle = this.item.title;
        // Chained assignment sets artist, album, year and shoutcast all to the empty string.
        this.owner.trackInfoArtist = this.owner.trackInfoAlbum = this.owner.trackInfoYear = this.owner.trackInfoShoutcast = "";

        this.owner.trackInfoDescription = this.item.description;
        // The scroll goes back to 0 and the flag is raised before showDialog(2), so the dialog
        // opens at the top with these values.
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
