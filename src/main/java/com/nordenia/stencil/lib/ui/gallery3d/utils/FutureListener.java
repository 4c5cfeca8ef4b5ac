package com.nordenia.stencil.lib.ui.gallery3d.utils;

/**
 * Told on the worker thread when a job submitted to a {@link ThreadPool} is done.
 */
public interface FutureListener<T> {
	void onFutureDone(Future<T> future);
}
