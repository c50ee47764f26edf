/*
 * Shows dialog 2 for one AudioItem with only its title and description, clearing the artist,
 * album, year and shoutcast fields, after closing dialog 3 and dropping the metadata task and
 * pending track item.
 */
package com.mivorio.dev614087.app991435;

final class Audio549064_ShowInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio549064 owner;

    Audio549064_ShowInfoRunnable(Audio549064 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        this.owner.clearMetadataTask();
        this.owner.clearPendingTrackItem();
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
