/*
 * Forwards a metadata fetch result for one AudioItem to its owner: a download shows the track
 * info, and an error with one of two codes records the failing URL in the owner's lastBadHtml.
 */
package com.mivorio.dev614087.app991435;

final class Audio549064_DownloadListener implements MetadataFetchTask.DownloadListener {
    final AudioItem item;
    final Audio549064 owner;

    Audio549064_DownloadListener(Audio549064 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataDownloaded(PlaylistItemData itemData) {
        this.owner.showTrackInfo(this.item, itemData);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 store the URL on the owner. Other error codes are ignored.
        if (errorCode == MetadataFetchTask.ERROR_NOT_STATISTICS || errorCode == MetadataFetchTask.ERROR_NOT_FETCHED) owner.lastBadHtml = url;
    }
}
