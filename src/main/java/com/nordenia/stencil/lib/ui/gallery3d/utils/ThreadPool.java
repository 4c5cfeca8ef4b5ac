/*
 * Runs jobs on four daemon threads fed by an unbounded queue. submit wraps each job in a Worker,
 * which is both the Runnable given to the executor and the Future returned to the caller. The
 * Worker stores the result, wakes any thread blocked in get and then calls the listener on the
 * worker thread.
 */
package com.nordenia.stencil.lib.ui.gallery3d.utils;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs jobs on a few background threads; idle threads end after a while.
 */
public class ThreadPool {

	private static final String TAG = "ThreadPool";
	private static final int THREADS = 4;

	/**
	 * Work done on a background thread.
	 */
	public interface Job<T> {
		T run();
	}

	private final ThreadPoolExecutor mExecutor;

	public ThreadPool() {
		mExecutor = new ThreadPoolExecutor(THREADS, THREADS, 10, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
					@Override
					public Thread newThread(Runnable runnable) {
						Thread thread = new Thread(runnable, TAG);
						thread.setDaemon(true);
						return thread;
					}
				});
		// With core timeout on, all four threads end after 10 idle seconds, and new threads are
		// made for the next job.
		mExecutor.allowCoreThreadTimeOut(true);
	}

	public <T> Future<T> submit(Job<T> job, FutureListener<T> listener) {
		Worker<T> worker = new Worker<T>(job, listener);
		mExecutor.execute(worker);
		return worker;
	}

	private static class Worker<T> implements Runnable, Future<T> {
		private final Job<T> mJob;
		private final FutureListener<T> mListener;
		private T mResult;
		private boolean mDone;

		Worker(Job<T> job, FutureListener<T> listener) {
			mJob = job;
			mListener = listener;
		}

		@Override
		public void run() {
			T result = null;
			try {
				// Any throwable from the job is logged and gives a null result, so get still
				// returns and the listener is still called.
				result = mJob.run();
			} catch (Throwable t) {
				Log.w(TAG, "job failed", t);
			}
			synchronized (this) {
				mResult = result;
				mDone = true;
				notifyAll();
			}
			if (mListener != null) {
				mListener.onFutureDone(this);
			}
		}

		@Override
		public synchronized T get() {
			while (!mDone) {
				try {
					wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return null;
				}
			}
			return mResult;
		}
	}
}
