package com.nordenia.stencil.lib.core.executor;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs queued commands one after another on a low priority background
 * thread.
 * 
 */
public class Executor {

	private Queue<Command> queue;
	private ExecutorThread thread;

	public Executor() {
		queue = new ConcurrentLinkedQueue<>();
	}

	/**
	 * Shares the lock with the worker's exit block, so a command is never left queued with no
	 * worker.
	 */
	public synchronized void add(Command command) {
		queue.offer(command);

		// Creates a worker thread
		if (thread == null) {

			thread = new ExecutorThread();
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();

		}
	}

	private class ExecutorThread extends Thread {

		@Override
		public void run() {
			while (true) {
				Command command = queue.poll();
				if (command == null) {
					break;
				}
				command.execute();
			}

			// Under the same lock as add(). A command offered after the last poll is caught by the
			// isEmpty check below.
			synchronized (Executor.this) {
				thread.interrupt();

				try {
					thread.join();
				} catch (InterruptedException e) {
				}

				thread = null;

				// Commands added while this worker was finishing
				if (!queue.isEmpty()) {
					thread = new ExecutorThread();
					thread.setPriority(Thread.MIN_PRIORITY);
					thread.start();
				}
			}
		}
	}
}
