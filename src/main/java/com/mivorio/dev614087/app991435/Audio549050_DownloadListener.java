package com.mivorio.dev614087.app991435;

final class Audio549050_DownloadListener implements MetadataFetchTask.DownloadListener2 {
    final Audio549050 this$0;
    final AudioItem val$item;
    
    Audio549050_DownloadListener(final Audio549050 audio549050, final AudioItem val$item) {
        this.this$0 = audio549050;
        this.val$item = val$item;
    }
    
    @Override
    public final void onMetadataDownloaded(final PlaylistItemData playlistItemData) {
        this.this$0.showTrackInfo(this.val$item, playlistItemData);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only error codes -3 and -1 record the HTML. Any other code is ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
