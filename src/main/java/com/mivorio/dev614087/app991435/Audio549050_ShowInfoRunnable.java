/*
 * Third companion passed to page.lookUp. When it runs, it ends the lookup just as the InfoCallback
 * does, closing dialog 3 and clearing the task and pending item, and then opens dialog 2 with the
 * captured row's own text.
 */
package com.mivorio.dev614087.app991435;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * blanked.
 */
final class Audio549050_ShowInfoRunnable implements Runnable {
    final Audio549050 owner;
    final AudioItem item;
    
    Audio549050_ShowInfoRunnable(final Audio549050 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearMetadataTask();
        this.owner.clearPendingTrackItem();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Scroll 0 opens the dialog at its top.
        this.owner.resetTrackInfoScroll();
        // The flag is set before dialog 2 is shown.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
