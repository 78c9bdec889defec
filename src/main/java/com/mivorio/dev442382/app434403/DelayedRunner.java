package com.mivorio.dev442382.app434403;

// Keeps a task that a screen may run later.
public class DelayedRunner
{
	final Runnable task;

	public DelayedRunner(Runnable task) {
		this.task = task;
	}
}
