package com.mivorio.dev614087.app991435;

final class Audio549064_InfoCallback implements InfoCallback {
    final /* synthetic */ AudioItem item;
    final /* synthetic */ Audio549064 owner;

    Audio549064_InfoCallback(Audio549064 audio549064, AudioItem audioItem) {
        this.owner = audio549064;
        this.item = audioItem;
    }

    @Override // com.mivorio.dev614087.app991435.InfoCallback
    public final void onInfoLoaded(TrackInfo info) {
        // Dialog 3 is removed first. Then dialog 2 opens with the item's title and description.
        owner.removeDialog(3);
        Audio549064.access$5300(this.owner);
        owner.infoTitle = this.item.title;
        if (info != null) {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoGenre = info.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoDescription = this.item.description;
        Audio549064.access$5100(owner);
        // Set before showDialog(2).
        owner.showingTrackInfo = true;
        Audio549064.access$5500(owner);
        owner.showDialog(2);
    }
}
