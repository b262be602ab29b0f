package com.synoza.util;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class SequenceGenerator {

	private static final AtomicInteger counter = new AtomicInteger(0);

	/**
	 * @return Next in sequence of id's
	 */
	public static int nextId() {
		// Thread-safe. The first id is 1, and ids wrap to negative values after Integer.MAX_VALUE.
		return counter.incrementAndGet();
	}

}
