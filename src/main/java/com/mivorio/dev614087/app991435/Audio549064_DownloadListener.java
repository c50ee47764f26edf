package com.mivorio.dev614087.app991435;

final class Audio549064_DownloadListener implements MetadataFetchTask.DownloadListener {
    final AudioItem item;
    final Audio549064 owner;

    Audio549064_DownloadListener(Audio549064 audio549064, AudioItem audioItem) {
        this.owner = audio549064;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataDownloaded(PlaylistItemData itemData) {
        this.owner.showTrackInfo(this.item, itemData);
    }

    @Override
    public final void onError(String message, int i) {
        // Only codes -3 and -1 store the message on the owner. Other error codes are ignored.
        if (i == -3 || i == -1) owner.lastBadHtml = message;
    }
}
