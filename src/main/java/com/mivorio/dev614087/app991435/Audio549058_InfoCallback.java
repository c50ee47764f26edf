/*
 * Completion callback for a tag lookup on one captured row of Audio549058. It closes progress
 * dialog 3, tells the page the task is over, writes the track-info fields and resets the scroll.
 * It then raises showingTrackInfo and drops the pending item before opening dialog 2.
 */
package com.mivorio.dev614087.app991435;

final class Audio549058_InfoCallback implements InfoCallback
{

    final Audio549058 activity;
    final AudioItem item;

    Audio549058_InfoCallback(Audio549058 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Every trackInfo field is set before showDialog(2), so the dialog shows this item's
        // values.
        activity.removeDialog(3);
        activity.clearMetadataTask();
        activity.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            // Empty strings replace a null result so values from a previous track are not shown.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for playlist items.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The new dialog opens at its top, not at a scroll position kept from an earlier track.
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.clearPendingTrackItem();
        activity.showDialog(2);
    }
}
