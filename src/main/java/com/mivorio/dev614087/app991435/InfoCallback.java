/*
 * FileMetadataTask calls this from onPostExecute.
 */
package com.mivorio.dev614087.app991435;

/**
 * Receives the tags of a track on the UI thread; null means no tags.
 */
public interface InfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
