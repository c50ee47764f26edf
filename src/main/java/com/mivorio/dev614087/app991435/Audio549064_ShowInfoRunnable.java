package com.mivorio.dev614087.app991435;

final class Audio549064_ShowInfoRunnable implements Runnable {
    final /* synthetic */ AudioItem item;
    final /* synthetic */ Audio549064 owner;

    Audio549064_ShowInfoRunnable(Audio549064 audio549064, AudioItem audioItem) {
        this.owner = audio549064;
        this.item = audioItem;
    }

    @Override  // java.lang.Runnable
    public final void run() {
        // Same sequence as the info callback with no track info: all tag fields blank, with title
        // and description taken from the item.
        owner.removeDialog(3);
        Audio549064.access$5300(this.owner);
        Audio549064.access$5500(this.owner);
        owner.infoTitle = this.item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = this.item.description;
        Audio549064.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
