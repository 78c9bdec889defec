package com.mivorio.dev442382.app434403;

import java.util.concurrent.atomic.AtomicInteger;

// Request codes, a new one on each call.
public class IdGenerator
{
	private static final AtomicInteger lastId = new AtomicInteger();

	public static int next() {
		return lastId.incrementAndGet();
	}
}
