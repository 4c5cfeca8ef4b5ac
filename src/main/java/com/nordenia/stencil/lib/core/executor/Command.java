package com.nordenia.stencil.lib.core.executor;

/**
 * Wraps a method call and executes it
 *
 */
public interface Command {

	/**
	 * Called on the executor's single worker thread, one command at a time in queue order.
	 */
	public void execute();
}
