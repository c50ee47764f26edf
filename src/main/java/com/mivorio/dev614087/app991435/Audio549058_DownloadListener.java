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
    public final void onMetadataDownloaded(PlaylistItemData playlistitemdata)
    {
        // Passes on the fetched data together with the item captured when this listener was made.
        activity.showTrackInfo(item, playlistitemdata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the text in lastBadHtml. Other errors are ignored.
        if(i == -3 || i == -1)
            activity.lastBadHtml = s;
    }
}
