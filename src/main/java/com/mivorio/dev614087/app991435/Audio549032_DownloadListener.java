package com.mivorio.dev614087.app991435;

/**
 * Shows track info for the captured item once its metadata arrives.
 */
final class Audio549032_DownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio549032 owner;
    final AudioItem item;

    Audio549032_DownloadListener(Audio549032 audio549032, AudioItem audioItem) {
        this.owner = audio549032;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataDownloaded(PlaylistItemData playlistItemData) {
        this.owner.showTrackInfo(this.item, playlistItemData);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only these two error codes record the html; any other code leaves lastBadHtml as it was.
        if (errorCode == -3 || errorCode == -1)
            this.owner.lastBadHtml = html;
    }
}
