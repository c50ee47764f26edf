/*
 * Handles the track info reply for one AudioItem: it closes dialog 3, drops the metadata task,
 * fills the owner's track info fields from the reply, with empty strings when the reply is null,
 * and opens dialog 2.
 */
package com.mivorio.dev614087.app991435;

final class Audio549064_InfoCallback implements InfoCallback {
    final AudioItem item;
    final Audio549064 owner;

    Audio549064_InfoCallback(Audio549064 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        this.owner.clearMetadataTask();
        owner.trackInfoTitle = this.item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.genre;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The title and description always come from the item, not from the reply.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.clearPendingTrackItem();
        owner.showDialog(2);
    }
}
