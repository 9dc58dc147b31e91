package pluto.mgs.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Relay sequence ids: the post id, the time in milliseconds and a counter, unique in this process.
 */
public class TimeBasedSequenceIdFactory {
	private static final AtomicLong COUNTER = new AtomicLong();

	public static String seq(String postId) {
		return postId + "-" + System.currentTimeMillis() + "-" + COUNTER.incrementAndGet();
	}
}
