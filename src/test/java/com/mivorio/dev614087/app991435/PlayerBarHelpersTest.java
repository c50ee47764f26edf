/*
 * Checks two player-bar helpers: BlinkTimer calls its callback on the main looper every 500 ms
 * until it is stopped, and TimeFormat turns milliseconds into m:ss, or h:mm:ss once there are
 * hours.
 */
package com.mivorio.dev614087.app991435;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** What the player bar shows: the blinking paused time and the time texts. */
@RunWith(RobolectricTestRunner.class)
public class PlayerBarHelpersTest {

	@Test
	public void blinkTimerTicksEveryHalfSecondUntilStopped() {
		ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
		AtomicInteger ticks = new AtomicInteger();
		BlinkTimer timer = new BlinkTimer(ticks::incrementAndGet);

		timer.start();
		// Two starts give 2 ticks in 1000 ms, not 4, so a second start does not add a second tick
		// chain.
		timer.start();	// every Paused broadcast starts it again
		looper.idleFor(Duration.ofMillis(1000));
		assertEquals(2, ticks.get());

		// After stop(), 2000 ms of looper time adds no ticks.
		timer.stop();
		looper.idleFor(Duration.ofMillis(2000));
		assertEquals(2, ticks.get());

		// A restart ticks again 500 ms later.
		timer.start();
		looper.idleFor(Duration.ofMillis(500));
		assertEquals(3, ticks.get());
	}

	@Test
	public void timeFormatShowsMinutesOrHours() {
		// A negative time is shown as 0:00.
		assertEquals("0:00", TimeFormat.format(-1));
		assertEquals("0:00", TimeFormat.format(0));
		// 59999 ms shows as 0:59, so partial seconds are dropped rather than rounded.
		assertEquals("0:59", TimeFormat.format(59999));
		assertEquals("12:05", TimeFormat.format(725000));
		// 3607000 ms = 1 h 0 min 7 s, and the minutes are padded to two digits once hours appear.
		assertEquals("1:00:07", TimeFormat.format(3607000));
	}
}
