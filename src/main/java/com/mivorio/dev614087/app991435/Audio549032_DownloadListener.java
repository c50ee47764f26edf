package com.mivorio.dev614087.app991435;

/**
 * Shows track info for the captured item once its metadata arrives.
 */
final class Audio549032_DownloadListener implements MetadataFetchTask.DownloadListener {
    // synthetic fields
    final Audio549032 this$0;
    final AudioItem val$audioItem;

    Audio549032_DownloadListener(Audio549032 audio549032, AudioItem val$audioItem) {
        super();
        this.this$0 = audio549032;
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
