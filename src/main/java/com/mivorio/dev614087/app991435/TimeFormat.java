/*
 * Formats milliseconds as minutes and seconds, adding hours from 3600 seconds on.
 */
package com.mivorio.dev614087.app991435;

import java.util.Locale;

/**
 * Playback times as "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormat {
	private TimeFormat() {}

	public static String format(int ms) {
		// Zero and negative times both give "0:00"; so does any time under one second, because the
		// division truncates.
		if (ms <= 0) return "0:00";
		int seconds = ms / 1000;
		int hours = seconds / 3600;
		// Worked example, 3725000 ms: 3725 s gives 1 hour, (62 % 60) = 2 minutes and 5 seconds, so
		// "1:02:05"; 90500 ms gives "1:30".
		int minutes = (seconds / 60) % 60;
		seconds %= 60;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
