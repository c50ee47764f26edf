package com.mivorio.dev614087.app991435;

/**
 * Shows track info for the captured item once its metadata arrives.
 */
final class Audio548851_DownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio548851 owner;
    final AudioItem item;

    Audio548851_DownloadListener(Audio548851 audio548851, AudioItem audioItem) {
        this.owner = audio548851;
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
