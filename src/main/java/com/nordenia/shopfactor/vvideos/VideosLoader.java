package com.nordenia.shopfactor.vvideos;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.core.resources.entity.ResourceComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Loads the resources of every video category as one sorted list, and reloads when the service
 * reports video changes.
 */
public class VideosLoader extends AsyncTaskLoader<List<Resource>> {

	private final ResourcesService service;
	private List<Resource> loadedData;
	private Observer observer;

	public VideosLoader(final Context context, final ResourcesService resourceService) {
		super(context);
		this.service = resourceService;
	}

	@Override
	public List<Resource> loadInBackground() {
		List<Category> categories = service.getCategories(Type.VIDEO);
		List<Resource> resoucers = new ArrayList<Resource>();
		// Categories are merged without removing duplicates, so a resource listed in two
		// categories appears twice.
		for (Category category : categories) {
			resoucers.addAll(category.getResources());
		}

		Collections.sort(resoucers, ResourceComparator.comparator);

		return resoucers;
	}

	/**
	 * A result that arrives after a reset is dropped. While stopped, the result is kept in
	 * loadedData but not handed on.
	 */
	public void deliverResult(List<Resource> data) {
		if (isReset()) {

			releaseResources(data);
			return;
		}

		// Keep the old data until the new data has been delivered.
		List<Resource> oldData = loadedData;
		loadedData = data;

		if (isStarted()) {
			super.deliverResult(data);
		}

		// Release the old data as it is no longer needed.
		if (oldData != null && oldData != data) {
			releaseResources(oldData);
		}
	}

	private void releaseResources(List<Resource> data) {
		// For a simple List<> there is nothing to do. For something like a
		// Cursor, we
		// would close it in this method. All resources associated with the
		// Loader
		// should be released here.
	}

	/** Called when the loader is started. */
	protected void onStartLoading() {
		// Cached data is handed back at once, so a restarted screen shows the old list while any
		// reload runs.
		if (loadedData != null) {
			deliverResult(loadedData);
		}

		// Start watching for changes in the app data.
		if (observer == null) {
			// Registered once for the loader's life and removed only in onReset. onContentChanged
			// reloads while started and otherwise leaves a flag for takeContentChanged.
			observer = new Observer() {

				@Override
				public void update(Observable observable, Object data) {
					onContentChanged();
				}
			};

			service.registerObserver(Type.VIDEO, observer);
		}

		// Reload when a change arrived while stopped, or when nothing has been loaded yet.
		if (takeContentChanged() || loadedData == null) {
			forceLoad();
		}
	}

	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	public void onCanceled(List<Resource> data) {
		super.onCanceled(data);

		releaseResources(data);
	}

	@Override
	protected void onReset() {
		onStopLoading();

		if (loadedData != null) {
			releaseResources(loadedData);
			loadedData = null;
		}

		if (observer != null) {
			service.unregisterObserver(Type.VIDEO, observer);
			observer = null;
		}
	}
}
