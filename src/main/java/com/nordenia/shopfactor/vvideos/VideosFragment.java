/*
 * Lists every video resource. A loader with id 0 fetches the resources from ResourcesService off
 * the main thread and sorts them, and onLoadFinished passes them to VideosAdapter and shows or
 * hides the waiting text. Thumbnails come from an image fetcher with its own cache directory,
 * which is paused while the list flings. Tapping a row opens the file. When that succeeds, the
 * video is marked read and a view log is sent through TTAHelper.
 */
package com.nordenia.shopfactor.vvideos;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.shopfactor.vcatalogs.VerticalCatalogImageFetcherUsingThumbnailGenerator;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.util.List;

public class VideosFragment extends BaseFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<Resource>> {

	@Inject
	private ResourcesService resourceService;

	@Inject
	TTAHelper ttaService;

	/**
	 * Cache directory name for this screen's thumbnails, kept apart from other fetchers' caches.
	 */
	private static final String CACHE_DIR = "thumb.videos";

	private ListView grid;

	private VideosAdapter adapter;

	private TextView textWaitDownload;

	/**
	 * Holds the most recently tapped resource.
	 */
	private Resource item;

	private VerticalCatalogImageFetcherUsingThumbnailGenerator imageFetcher;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.limu__fragment_videos, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        // The fetcher must exist before the adapter, which takes it in its constructor, and before
        // the scroll listener uses it.
        imageFetcher = VerticalCatalogImageFetcherUsingThumbnailGenerator.createGenerator(getActivity(), getFragmentManager(), CACHE_DIR);

		grid = (ListView) view.findViewById(R.id.stencil__resource_main_list);
		textWaitDownload = (TextView) view.findViewById(R.id.stencil__resource_available_text);

		ActionBarCustomizationUtil.makeActionBar("Videos", getActivity());
		textWaitDownload.setText(getString(R.string.stencil__resource_video_application_available));

		grid.setOnItemClickListener(this);
		grid.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// Image work pauses during a fling so decoding does not compete with fast
				// scrolling. Idle and touch scrolling both resume it.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					imageFetcher.setPauseWork(true);
				} else {
					imageFetcher.setPauseWork(false);
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		adapter = new VideosAdapter(getActivity(), imageFetcher);

		grid.setAdapter(adapter);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The loader starts here, after onViewCreated, so the adapter and waiting text exist when
		// onLoadFinished runs. If a loader with id 0 already exists it is reused and its data
		// delivered again.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		item = (Resource) parent.getItemAtPosition(position);
		String path = item.getContent().contentPath;
		// Marking the video read and logging happen only when Utils.openFile reports that the file
		// was opened.
		if(Utils.openFile(getActivity(), path, ttaService, item)){
			String resourceId = item.getContent().assetId;		
			resourceService.setAsReaded(Type.VIDEO, resourceId);
			ttaService.sendLog("ViewContent", item.getType().toString(), item.getContent().assetname, "", item.getFilePath(), "");
		}
	}

	@Override
	public Loader<List<Resource>> onCreateLoader(int id, Bundle args) {
		AsyncTaskLoader<List<Resource>> cl = new VideosLoader(getActivity(), resourceService);
		// When content changes come in bursts, reloads are delivered at most once every 100 ms.
		cl.setUpdateThrottle(100);
		return cl;
	}

	@Override
	public void onLoadFinished(Loader<List<Resource>> loader, List<Resource> data) {
		adapter.swap(data);
		// An empty result keeps the waiting-for-download text visible, and any rows hide it.
		if (adapter.getCount() > 0) {
			textWaitDownload.setVisibility(View.GONE);
		} else {
			textWaitDownload.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Resource>> loader) {
		// Empties the adapter so no rows remain from the loader being discarded.
		adapter.swap(null);
	}
}
