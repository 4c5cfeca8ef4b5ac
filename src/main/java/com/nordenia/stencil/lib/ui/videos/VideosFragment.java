/*
 * Shows the resources of one resource type inside one category as a list, beside a category-tree
 * menu in a side drawer, and opens whatever the user picks. Arguments written by newInstance are
 * read back in onCreate. onViewCreated builds the action bar, the list with its adapter and the
 * tree menu, and onActivityCreated then starts two loaders: id 0 fills the list and id 1 fills the
 * menu. List rows and menu entries both lead to navigate, which either pushes a new instance for a
 * subcategory or opens a file. The static expandedIds and rootCategory are shared by all instances
 * so the menu's expanded state carries across navigation, and only a root instance resets them.
 */
package com.nordenia.stencil.lib.ui.videos;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.shopfactor.vcatalogs.VerticalCatalogImageFetcherUsingThumbnailGenerator;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.resources.CategoryTreeMenuManager;
import com.nordenia.stencil.lib.core.resources.ItemType;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.core.resources.entity.ResourceTreeItem;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.resource.CategoryTreeLoader;
import com.nordenia.stencil.lib.ui.resource.ImageViewActivity;
import com.nordenia.stencil.lib.ui.resource.ListAdapter;
import com.nordenia.stencil.lib.ui.resource.PDFViewActivity;
import com.nordenia.stencil.lib.ui.resource.ResourceCategoryLoader;
import com.nordenia.stencil.lib.ui.resource.ResourceType;
import com.nordenia.stencil.lib.ui.resource.VideoViewActivity;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class VideosFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        ListAdapter.OnCategoryClickListener {
    private static final String ARG_TYPE = "type";
    private static final String ARG_CATEGORY = "category";
    private static final String ARG_TITLE = "title";
    private static final String ARG_ROOT_CATEGORY = "root_category";
    /**
     * Cache directory name passed to the thumbnail image fetcher created in onViewCreated.
     */
    private static final String CACHE_DIR = "thumb.videos";
    private ListView grid;
    private VideosAdapter adapter;
    private VerticalCatalogImageFetcherUsingThumbnailGenerator imageFetcher;
    @Inject
    private ResourcesService resourceService;
    @Inject
    private MobileLibraryManager mobileLibraryManager;
    @Inject
    private MessagingModuleManager messagingModuleManager;
    @Inject
    TTAHelper ttaService;
    private ResourceType resourceType;
    private CategoryTreeMenuManager catTreeMgr;
    private String mCategory;
    private ResourceTreeItem item;
    /**
     * Static and overwritten in every onCreate, so it holds the flag of the most recently created
     * instance, and the loader callbacks read that shared value.
     */
    public static boolean isRootCategory;
    private TextView textWaitDownload;
    private String emailUser;
    private String title;

    /**
     * Category ids that are expanded again each time the menu's categories finish loading. They
     * are captured from the menu on a category click and replaced by an empty list when a root
     * instance is created.
     */
    public static List<String> expandedIds = new ArrayList<>();
    public static String rootCategory;

    /**
     * The type is stored as its enum name so onCreate can turn it back with valueOf; a missing or
     * unknown name would make that call throw.
     */
    public static VideosFragment newInstance(ResourceType type, String category, boolean isRootCategory, String title) {
        VideosFragment result = new VideosFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type.toString());
        args.putString(ARG_TITLE, title);
        args.putBoolean(ARG_ROOT_CATEGORY, isRootCategory);
        args.putString(ARG_CATEGORY, category);
        result.setArguments(args);
        return result;
    }

    public static VideosFragment newInstance(ResourceType type) {
        return newInstance(type, null, true);
    }

    public static VideosFragment newInstance(ResourceType type, Category category, boolean isRootCategory) {
        // A null category becomes hierarchy "root" with a null title. Otherwise the title is the
        // category path, or its name when no path is set; navigate sets the path just before
        // calling this.
        return newInstance(type, category == null ? "root" : category.getHierarchy(), isRootCategory,
                category == null ? null : (category.getPath() == null ? category.getName() : category.getPath()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resourceType = ResourceType.valueOf(getArguments().getString(ARG_TYPE));
        mCategory = getArguments().getString(ARG_CATEGORY);
        isRootCategory = getArguments().getBoolean(ARG_ROOT_CATEGORY);
        // Only a root instance clears the shared expansion state and records which category counts
        // as the root for the menu.
        if (isRootCategory) {
            expandedIds = new ArrayList<>();
            rootCategory = getArguments().getString(ARG_CATEGORY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.limu__fragment_videos, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        title = getArguments().getString(ARG_TITLE);

        // An empty or "root" title falls back to a fixed title chosen by resource type.
        if (title == null || title.equals("") || title.equals("root")) {
            title = getTitle();
        }

        try {
            // Keeps the part of the profile email before the first '#', e.g. "a#b" gives "a". If
            // the profile call throws, emailUser stays null and the adapter receives null.
            emailUser = mobileLibraryManager.getProfileService().getCurrentProfile().email.split("#")[0];
        } catch (LeapException e) {
            e.printStackTrace();
        }

        ActionBarCustomizationUtil.makeActionBar(title, "",
                R.drawable.ic_filters, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The left button toggles the end-side drawer and the right button toggles
                        // the start-side drawer; both casts require the host activity to be a
                        // MainActivity.
                        DrawerLayout dLayout = ((MainActivity) getActivity()).getDrawerLayout();
                        dLayout.closeDrawers();
                        if (dLayout.isDrawerOpen(Gravity.END)) {
                            dLayout.closeDrawer(Gravity.END);
                        } else {
                            dLayout.openDrawer(Gravity.END);
                        }
                    }
                }, "",
                R.drawable.ic_menu_menu, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DrawerLayout dLayout = ((MainActivity) getActivity()).getDrawerLayout();
                        dLayout.closeDrawers();
                        if (dLayout.isDrawerOpen(Gravity.START)) {
                            dLayout.closeDrawer(Gravity.START);
                        } else {
                            dLayout.openDrawer(Gravity.START);
                        }
                    }
                }, getActivity());

        imageFetcher = VerticalCatalogImageFetcherUsingThumbnailGenerator.createGenerator(getActivity(), getFragmentManager(), CACHE_DIR);

        grid = (ListView) view.findViewById(R.id.stencil__resource_main_list);
        textWaitDownload = (TextView) view.findViewById(R.id.stencil__resource_available_text);
        textWaitDownload.setText(getString(R.string.stencil__resource_video_application_available));
        grid.setOnItemClickListener(this);
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Image loading is paused only while the list is flinging and resumes for every
                // other scroll state, so thumbnails are not decoded for rows that fly past.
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

        adapter = new VideosAdapter(getActivity(), resourceType, emailUser, messagingModuleManager);
        grid.setAdapter(adapter);

        // The tree menu reports clicks back to this fragment through onExpandCategoryClick and
        // onCategoryClick.
        catTreeMgr = new CategoryTreeMenuManager(getActivity(), resourceService, resourceType.type);
        catTreeMgr.setCategoryClickListener(this);

    }

    private void prepareLoaders() {
        // initLoader hands back the existing loader with this id when the fragment is recreated.
        // The throttle keeps results from being delivered more than about once every 100 ms.
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<List<ResourceTreeItem>>() {
            @Override
            public Loader<List<ResourceTreeItem>> onCreateLoader(int id, Bundle args) {
                AsyncTaskLoader<List<ResourceTreeItem>> cl = new CategoryTreeLoader(getActivity(), resourceService, resourceType.type, mCategory);
                cl.setUpdateThrottle(100);
                return cl;
            }

            @Override
            public void onLoadFinished(Loader<List<ResourceTreeItem>> loader, List<ResourceTreeItem> data) {
                adapter.swap(data);
                // The waiting text is shown only while the list has no rows.
                if (adapter.getCount() > 0) {
                    textWaitDownload.setVisibility(View.GONE);
                } else {
                    textWaitDownload.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onLoaderReset(Loader<List<ResourceTreeItem>> loader) {
                // Dropping the data keeps the adapter from holding a list the loader has released.
                adapter.swap(null);
            }
        });

        getLoaderManager().initLoader(1, null, new LoaderManager.LoaderCallbacks<List<Category>>() {
            @Override
            public Loader<List<Category>> onCreateLoader(int id, Bundle args) {
                AsyncTaskLoader<List<Category>> cl = new ResourceCategoryLoader(getActivity(), resourceService, resourceType.type, mCategory, isRootCategory);
                cl.setUpdateThrottle(100);
                return cl;
            }

            @Override
            public void onLoadFinished(Loader<List<Category>> loader, List<Category> data) {
                catTreeMgr.setFullQualifiedCategories(data);
                // A root instance with exactly one category expands from the root with an empty
                // second argument; every other case passes the current category. In both cases the
                // saved ids are then expanded again so the menu looks as it did before navigation.
                if (isRootCategory && data.size() == 1) {
                    catTreeMgr.expand(rootCategory, "");
                    if (expandedIds.size() > 0) {
                        for (String category : expandedIds) {
                            catTreeMgr.expand(category, category);
                        }
                    }
                } else {
                    catTreeMgr.expand(rootCategory, mCategory);
                    if (expandedIds.size() > 0) {
                        for (String category : expandedIds) {
                            catTreeMgr.expand(category, category);
                        }
                    }
                }
            }

            @Override
            public void onLoaderReset(Loader<List<Category>> loader) {
                // Clears the menu when the category loader is reset.
                catTreeMgr.resetAdapter();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loaders start here rather than in onCreate because their callbacks use the adapter, the
        // waiting text and the menu, all of which are created in onViewCreated, which runs before
        // this method.
        prepareLoaders();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        item = (ResourceTreeItem) parent.getItemAtPosition(position);
        navigate(item);
    }

    /**
     * Besides returning the title, this also stores it in the title field.
     */
    private String getTitle() {
        if (resourceType.type == Type.DOCUMENT) {
            return title = getString(R.string.stencil__resource_document_title);
        }

        if (resourceType.type == Type.DOCUMENT_AND_VIDEO) {
            return title = getString(R.string.stencil__resource_document_video_category_title);
        }

        return title = getString(R.string.stencil__resource_video_title);
    }

    private void navigate(ResourceTreeItem item) {
        if (item.type == ItemType.ITEM_CATEGORY) {
            if (item.category.getHierarchy() != null) {
                if (title == null || title.equals("") || title.equals("root")) {
                    title = getTitle();
                }
                // Build a readable path from the dotted hierarchy, skipping the root level
                String path = title + "/";
                // For hierarchy "a.b.c" the prefix grows to "a", then "a.b", then "a.b.c". The
                // first level is skipped, so the path becomes title + "/" + name of "a.b" + "/" +
                // name of "a.b.c" + "/". The dot is escaped because split takes a regular
                // expression.
                String[] pathHierarchy = item.category.getHierarchy().split("\\.");
                String pathHierarchyTemp = "";
                for (int i = 0; i < pathHierarchy.length; i++) {
                    pathHierarchyTemp += pathHierarchy[i];
                    if (i != 0) {
                        path += resourceService.getCategoryNameByHierarchy(resourceType.type, pathHierarchyTemp) + "/";
                    }
                    pathHierarchyTemp += ".";
                }

                // The new instance uses this path as its action bar title, through newInstance.
                item.category.setPath(path);
            }
            // Passing false keeps the shared expansion state and root category instead of
            // resetting them.
            replaceCurrentFragment(VideosFragment.newInstance(resourceType, item.category, false), true);

            ttaService.sendLog("Navigate", "", "", "", resourceType.type.toString(), resourceType.type + "." + item.category.getName());

        } else {

            Resource resource = item.resource;
            String path = resource.getContent().contentPath;

            Bundle extra = new Bundle();
            extra.putString("path", path);

            // The viewer is chosen by substring, not by suffix, and in this order: a path
            // containing both ".mp4lf" and ".pdflf" opens the video viewer. Paths matching none of
            // the checks go to Utils.openFile.
            if (path.contains(".mp4lf") || path.contains(".movlf")) {
                Intent videoActivity = new Intent(getActivity(), VideoViewActivity.class);
                videoActivity.putExtras(extra);
                startActivity(videoActivity);
            } else if (path.contains(".pdflf")) {
                Intent pdfActivity = new Intent(getActivity(), PDFViewActivity.class);
                pdfActivity.putExtras(extra);
                startActivity(pdfActivity);
            } else if (path.contains(".pnglf") || path.contains(".jpglf")) {
                Intent imageActivity = new Intent(getActivity(), ImageViewActivity.class);
                imageActivity.putExtras(extra);
                startActivity(imageActivity);
            } else {
                Utils.openFile(getActivity(), path, ttaService, resource);
            }

            String resourceId = resource.getContent().assetId;

            // The resource is marked as read by its asset id right after its viewer is started,
            // whichever branch opened it.
            resourceService.setAsReaded(resourceType.type, resourceId);

            ttaService.sendLog("ViewContent", resource.getType().toString(), resource.getContent().assetname,
                    "", resource.getFilePath(), "");
        }
    }

    @Override
    public void onExpandCategoryClick(View v) {
        try {
            ImageButton b = (ImageButton) v;
            // The menu button carries its row index and a "+" or other marker as tags. "+" means
            // the row is closed, so it is opened and expanded; any other marker closes and
            // collapses it. Any exception, such as a missing tag or a view that is not an
            // ImageButton, is only logged.
            int index = (Integer) b.getTag(R.string.button_index_key);
            String name = catTreeMgr.getCategoryCode(index);
            if (b.getTag(R.string.button_image_key).toString().equals("+")) {
                catTreeMgr.setOpened(index, true);
                catTreeMgr.expand(name, name);
            } else {
                catTreeMgr.setOpened(index, false);
                catTreeMgr.collapse(name, false);
            }
        } catch (Exception e) {
            Log.d("Error=", "" + e.getMessage());
        }
    }

    @Override
    public void onCategoryClick(int position, String id) {
        // Clicks on the root category or on the category already shown are ignored.
        if (!rootCategory.equals(id) && !mCategory.equals(id)) {
            DrawerLayout dLayout = ((MainActivity) getActivity()).getDrawerLayout();
            // The expanded ids are saved before navigating so the next instance's menu opens the
            // same branches.
            expandedIds = catTreeMgr.getExpandedIds();
            CategoryTreeMenuManager.setIdxToPaint(position);
            dLayout.closeDrawers();
            // The category is first looked up among the current list rows. If it is not there, it
            // is fetched by hierarchy and wrapped in a category tree item, and the back stack is
            // popped down to and including its first entry before navigating.
            ResourceTreeItem item = (ResourceTreeItem) adapter.getItem(id);
            if (item != null) {
                navigate(item);
            } else {
                Category cat = resourceService.getCategoryByHierarchy(resourceType.type, id);
                if (cat != null) {
                    ResourceTreeItem rItem = new ResourceTreeItem();
                    rItem.category = cat;
                    rItem.type = ItemType.ITEM_CATEGORY;
                    FragmentManager fm = getFragmentManager();
                    if (fm.getBackStackEntryCount() > 0) {
                        fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                    navigate(rItem);
                }
            }
        }
    }
}
