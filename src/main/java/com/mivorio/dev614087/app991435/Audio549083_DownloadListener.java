/*
 * Reports a stream track's status-page lookup for one row back to the activity: a finished
 * download opens that row's info through showTrackInfo. Some failures store the address in the
 * activity's lastBadHtml.
 */
package com.mivorio.dev614087.app991435;

final class Audio549083_DownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio549083 audio;
	final AudioItem item;
	
	Audio549083_DownloadListener(final Audio549083 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataDownloaded(PlaylistItemData data) {
		// The item captured at construction is passed on, so the info belongs to the row whose
		// lookup started this listener.
		audio.showTrackInfo(item, data);
	}

	@Override
	public final void onError(String url, int status) {
		// Only statuses -3 and -1 record the URL; any other status leaves lastBadHtml unchanged.
		if ((status == MetadataFetchTask.ERROR_NOT_STATISTICS) || (status == MetadataFetchTask.ERROR_NOT_FETCHED))
			audio.lastBadHtml = url;
	}
	
}
