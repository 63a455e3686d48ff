/*
 * A process-wide atomic counter, so concurrent callers get distinct values starting at 1.
 */
package com.dortalin.find;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ on every call, so that two PendingIntents are never taken for one.
 */
public class IdGenerator {

	private static final AtomicInteger last = new AtomicInteger();

	public static int next() {
		return last.incrementAndGet();
	}
}
