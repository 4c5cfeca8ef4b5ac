/*
 * Shows the resources of one category in a grid, with a message in its place when there are none.
 * onCreate reads the arguments that newInstance set, onViewCreated builds the views and adapter,
 * and onActivityCreated starts the loader, so loader results always find the adapter and message
 * view ready. Each loaded list replaces the adapter's contents and shows or hides the message.
 * Tapping a cell opens the file; only if that succeeds is the resource marked read and two usage
 * logs sent.
 */
package com.nordenia.stencil.lib.ui.resource;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageFetcherUsingThumbnailGenerator;

import java.util.List;

/**
 * Fragment to show all contents assigned to a specific Category entity.
 * If there are no resources, an empty message is displayed.
 */
public class ResourceItemFragment extends BaseFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<Resource>> {
    private static final String ARG_TYPE = "type";
    private static final String ARG_CATEGORY = "category";
    private static final String ARG_NAME = "name";

    private static final int REQUEST_CODE = 1;

    @Inject
    private ResourcesService resourceService;
    @Inject
    TTAHelper ttaService;
    private ResourceType resourceType;
    private String categoryId;
    private String categoryName;
    private TextView textWaitDownload;
    private GridView grid;
    private ImageFetcherUsingThumbnailGenerator imageFetcher;
    private ResourceItemAdapter adapter;
    private Resource item;

    /**
     * The enum is stored by name and onCreate turns it back with valueOf, so the two must stay
     * paired. The last argument becomes the action bar title.
     */
    public static ResourceItemFragment newInstance(ResourceType type, String categoryId, String categoryNamer) {
        ResourceItemFragment result = new ResourceItemFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type.toString());
        args.putString(ARG_CATEGORY, categoryId);
        args.putString(ARG_NAME, categoryNamer);
        result.setArguments(args);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // Throws if the arguments lack the type or hold an unknown name, so the fragment must be
        // created through newInstance.
        resourceType = ResourceType.valueOf(args.getString(ARG_TYPE));
        categoryId = args.getString(ARG_CATEGORY);
        categoryName = args.getString(ARG_NAME);
        // One fetcher per fragment, shared with the adapter and paused by the scroll listener
        // below.
        imageFetcher = Helper.createImageFetcher(getActivity(), getActivity().getSupportFragmentManager(), resourceType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__fragment_resource, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        grid = (GridView) view.findViewById(R.id.stencil__resource_main_grid);
        textWaitDownload = (TextView) view.findViewById(R.id.stencil__resource_available_text);

        // Update the action bar
        ActionBarCustomizationUtil.makeActionBar(categoryName, getActivity());

        // The empty-state text depends on the resource type. It stays visible until a non-empty
        // load hides it.
        textWaitDownload.setText(getString(resourceType.rStringEmpty));

        grid.setOnItemClickListener(this);
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Pause fetcher to ensure smoother scrolling when flinging
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    // Fetching is paused only while flinging; any other scroll state, including
                    // idle, resumes it.
                    imageFetcher.setPauseWork(true);
                } else {
                    imageFetcher.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

        });
        adapter = new ResourceItemAdapter(getActivity(), imageFetcher);
        grid.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Id 0 with no arguments. If a loader with this id already exists, for example after a
        // configuration change, the LoaderManager reuses it and delivers its last result again
        // instead of creating a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Open the resource and, if it opened, mark it as read
        item = (Resource) parent.getItemAtPosition(position);
        // The clicked item is kept in a field, overwriting the previous one.
        String path = item.getContent().contentPath;
        // Only when openFile returns true is the resource marked read and logged; otherwise
        // nothing else happens.
        if (Utils.openFile(getActivity(), path, ttaService, item)) {
            String resourceId = item.getContent().assetId;
            // The resource is marked by its content's asset id, not by its position in the grid.
            resourceService.setAsReaded(resourceType.type, resourceId);

            // Log access
            ttaService.sendLog("ViewContent", item.getType().toString(), item.getContent().assetname, "", item.getFilePath(), "");
            ttaService.sendLog("UseFeature", "Resource", item.getContent().assetname, "action=thumbnails;", "", "");
        }
    }

    @Override
    public Loader<List<Resource>> onCreateLoader(int id, Bundle args) {
        AsyncTaskLoader<List<Resource>> cl = new ResourceItemLoader(getActivity(), resourceService, resourceType.type, categoryId);
        // 5 * 1000 ms, so reloads caused by content changes reach the grid at most once every five
        // seconds.
        cl.setUpdateThrottle(5 * DateUtils.SECOND_IN_MILLIS);
        return cl;
    }

    @Override
    public void onLoadFinished(Loader<List<Resource>> loader, List<Resource> data) {
        adapter.swap(data);
        // Counted on the adapter after the swap, so a null or empty result shows the empty
        // message.
        if (adapter.getCount() > 0) {
            textWaitDownload.setVisibility(View.GONE);
        } else {
            textWaitDownload.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onLoaderReset(Loader<List<Resource>> loader) {
        // Drops the adapter's copy of the loader's list before the loader goes away.
        adapter.swap(null);
    }
}
