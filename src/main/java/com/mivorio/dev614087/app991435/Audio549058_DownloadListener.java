/*
 * Passes MetadataFetchTask's results for one captured row to Audio549058. Downloaded data goes to
 * showTrackInfo. A fetch error of one of the two named kinds stores the failing url in the page's
 * lastBadHtml and overwrites any earlier value.
 */
package com.mivorio.dev614087.app991435;

final class Audio549058_DownloadListener implements MetadataFetchTask.DownloadListener
{

    final Audio549058 activity;
    final AudioItem item;

    Audio549058_DownloadListener(Audio549058 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataDownloaded(PlaylistItemData data)
    {
        // Passes on the fetched data together with the item captured when this listener was made.
        activity.showTrackInfo(item, data);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only error codes -3 and -1 keep the URL in lastBadHtml. Other errors are ignored.
        if(errorCode == MetadataFetchTask.ERROR_NOT_STATISTICS || errorCode == MetadataFetchTask.ERROR_NOT_FETCHED)
            activity.lastBadHtml = url;
    }
}
