/*
 * Answers the player-type question for any Context with the one fixed value STREAM, reading no
 * setting.
 */
package com.mivorio.dev614087.app991435;

import android.content.Context;

/**
 * The user's playback choices; the app offers one player, so the type is always STREAM.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {}

	public static PlayerType getPlayerType(Context ctx) {
		return PlayerType.STREAM;
	}
}
