/*
 * Runs as a MetadataLoader task. doInBackground moves an asset stream to its last TAG_SIZE bytes
 * and hands those bytes to FileMetadataTask's tag reader. onPostExecute then gives the result to
 * the InfoCallback passed in at construction.
 */
package com.mivorio.dev614087.app991435;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ID3v1 tag (see FileMetadataTask) of a bundled track opened with AssetManager.openFd,
 * then closes the descriptor. The callback gets null when the track has no tag.
 */
public class AssetMetadataTask extends MetadataLoader<AssetFileDescriptor, TrackInfo> {
	private final InfoCallback callback;

	public AssetMetadataTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... afds) {
		AssetFileDescriptor afd = afds[0];
		try {
			InputStream in = afd.createInputStream();	// closes afd too
			try {
				// For a track of length L, skip is L minus TAG_SIZE. InputStream.skip may skip
				// fewer bytes than asked, so the loop repeats until it gets there. A zero or
				// negative return ends the loop, so a short stream cannot spin forever. A track
				// shorter than TAG_SIZE gives a negative skip, and reading starts at the
				// beginning.
				long skip = afd.getLength() - FileMetadataTask.TAG_SIZE;
				while (skip > 0) {
					long n = in.skip(skip);
					if (n <= 0) break;
					skip -= n;
				}
				return FileMetadataTask.readTag(FileMetadataTask.lastBytes(in));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// A read failure also gives null, so the callback cannot tell it apart from a track
			// that has no tag.
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
