/*
 * Companion given to Audio549058's lookup together with the listener and the callback. When run,
 * it closes dialog 3, clears the page's task and pending item, and opens dialog 2 for the captured
 * row.
 */
package com.mivorio.dev614087.app991435;

final class Audio549058_ShowInfoRunnable implements Runnable
{

    final Audio549058 activity;
    final AudioItem item;

    Audio549058_ShowInfoRunnable(Audio549058 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Fallback with no lookup result: only title and description come from the item. The other
        // fields are cleared so stale values do not show.
        activity.removeDialog(3);
        activity.clearMetadataTask();
        activity.clearPendingTrackItem();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        // The flag is raised before showDialog(2), and the scroll is already 0.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
