package com.mivorio.dev442382.app434403;

// A running track-info lookup. Once cancelled, it delivers no result.
public interface InfoTask
{
	boolean cancel(boolean mayInterruptIfRunning);
}
