package com.mivorio.dev614087.app991435;

/**
 * Shows track info for the captured item once its metadata arrives.
 */
final class Audio548851_DownloadListener implements MetadataFetchTask.DownloadListener {
    // synthetic fields
    final Audio548851 this$0;
    final AudioItem val$audioItem;

    Audio548851_DownloadListener(Audio548851 audio548851, AudioItem val$audioItem) {
        super();
        this.this$0 = audio548851;
        this.val$audioItem = val$audioItem;
    }

    @Override
    public final void onMetadataDownloaded(PlaylistItemData playlistItemData) {
        this.this$0.showTrackInfo(this.val$audioItem, playlistItemData);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only these two error codes record the html; any other code leaves lastBadHtml as it was.
        if (errorCode == -3 || errorCode == -1)
            this.this$0.lastBadHtml = html;
    }
}
