/*
 * Passes MetadataFetchTask's callbacks to Audio549050 for the row captured at construction. A
 * downloaded result goes to showTrackInfo. A fetch error of one of the two named kinds stores the
 * url in lastBadHtml, and onPrepareDialog hands that value to the next lookUp.
 */
package com.mivorio.dev614087.app991435;

final class Audio549050_DownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio549050 owner;
    final AudioItem item;
    
    Audio549050_DownloadListener(final Audio549050 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onMetadataDownloaded(final PlaylistItemData playlistItemData) {
        this.owner.showTrackInfo(this.item, playlistItemData);
    }
    
    @Override
    public final void onError(final String url, final int errorCode) {
        // Only error codes -3 and -1 record the url. Any other code is ignored.
        if (errorCode == MetadataFetchTask.ERROR_NOT_STATISTICS || errorCode == MetadataFetchTask.ERROR_NOT_FETCHED) {
            this.owner.lastBadHtml = url;
        }
    }
}
