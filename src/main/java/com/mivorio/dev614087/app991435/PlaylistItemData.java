/*
 * Holds one Shoutcast v1 stream status, parsed from the seven comma-separated values of its 7.html
 * page, with a single shared EMPTY instance that stands for "no data". All fields are set once in
 * the constructor and never change. Callers tell a missing status from a real one by reference,
 * comparing with empty(), not by field values.
 */
package com.mivorio.dev614087.app991435;

/**
 * Status of one Shoutcast v1 live stream, as its 7.html page gives it:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public final class PlaylistItemData {
	/**
	 * Built once with zero counts and an empty title; because callers test identity, another
	 * all-zero instance does not count as empty.
	 */
	private static final PlaylistItemData EMPTY = new PlaylistItemData(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners, status, peakListeners, maxListeners, uniqueListeners, bitrate;
	private final String songTitle;

	/** The arguments come in the order of the 7.html values. */
	public PlaylistItemData(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// A null title becomes "", so getSongTitle never returns null.
		this.songTitle = (songTitle != null) ? songTitle : "";
	}

	/** The one "no data" instance; callers compare with ==. */
	public static PlaylistItemData empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
