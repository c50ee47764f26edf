/*
 * Passes downloaded metadata to the owner's showTrackInfo for the stored item; on the two listed
 * fetch errors it records the failing URL in lastBadHtml, and it ignores any other error.
 */
package com.mivorio.dev614087.app991435;

/**
 * Callback for loading track information
 */
final class TrackInfoLoadListener implements MetadataFetchTask.DownloadListener
{
	final Audio549079 owner;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio549079 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadataDownloaded(PlaylistItemData data)
	{
		owner.showTrackInfo(item, data);
	}
	
	@Override
	public final void onError(String url, int error)
	{
		if (error == MetadataFetchTask.ERROR_NOT_STATISTICS || error == MetadataFetchTask.ERROR_NOT_FETCHED) {
			owner.lastBadHtml = url;
		}
	}
}
