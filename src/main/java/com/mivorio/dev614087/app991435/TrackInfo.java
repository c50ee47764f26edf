/*
 * Plain holder for tag strings; nothing is validated, and any field may stay null.
 */
package com.mivorio.dev614087.app991435;

/**
 * Tags read from an audio file or asset; any of them may be null.
 */
public class TrackInfo {
	public String title, artist, album, year, genre;
}
