/*
 * Hands out request codes from one process-wide atomic counter: the first call returns 1, and
 * concurrent callers get distinct values.
 */
package com.mivorio.dev614087.app991435;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A new number on every call: request codes that keep the pages' PendingIntents apart.
 */
public final class NotificationIds {
	private static final AtomicInteger lastId = new AtomicInteger(0);

	private NotificationIds() {}

	public static int next() {
		return lastId.incrementAndGet();
	}
}
