/*
 * Connects MetadataFetchTask's callbacks to the Audio549032 page for the row captured at
 * construction. Fetched data goes to owner.showTrackInfo with that row. A fetch error of one of
 * the two named kinds stores the failing url in the page's lastBadHtml and replaces any earlier
 * value.
 */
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
    public final void onError(String url, int errorCode) {
        // Only these two error codes record the url; any other code leaves lastBadHtml as it was.
        if (errorCode == MetadataFetchTask.ERROR_NOT_STATISTICS || errorCode == MetadataFetchTask.ERROR_NOT_FETCHED)
            this.owner.lastBadHtml = url;
    }
}
