package com.mivorio.dev614087.app991435;

/**
 * Callback for loading track information
 */
final class TrackInfoLoadListener implements DownloadTask.Listener
{
	final Audio549079 owner;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio549079 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onDataReady(PlaylistItemData data)
	{
		Audio549079.access$3300(owner, item, data);
	}
	
	@Override
	public final void onError(String url, int error)
	{
		// Only error codes -3 and -1 record the URL in lastBadHtml. Other codes are ignored.
		if (error == -3 || error == -1) {
			owner.lastBadHtml = url;
		}
	}
}
