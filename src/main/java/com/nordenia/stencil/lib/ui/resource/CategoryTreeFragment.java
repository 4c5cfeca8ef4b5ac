/*
 * A fragment that shows one level of a resource category tree in a grid, keeps a side category
 * menu in step with it, and either goes into a subcategory or opens a resource when an entry is
 * tapped. newInstance packs the resource type, category hierarchy, root flag and title into
 * arguments; onCreate reads them and, on a root screen, resets the static root category and
 * expanded-id list shared by all instances. After the activity is created, loader 0 fills the grid
 * adapter and loader 1 hands categories to the CategoryTreeMenuManager and reopens remembered
 * branches. Grid and menu clicks both end in navigate, which replaces this fragment with a new
 * instance for a category or starts a viewer for a resource.
 */
package com.nordenia.stencil.lib.ui.resource;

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
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.inject.Inject;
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
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class CategoryTreeFragment extends BaseFragment
implements AdapterView.OnItemClickListener, ListAdapter.OnCategoryClickListener {
	private static final String ARG_TYPE = "type";
	private static final String ARG_TITLE = "title";
	private static final String ARG_ROOT_CATEGORY = "root_category";
	private static final String ARG_CATEGORY = "category";
	
	/**
	 * Static so state outlives the instances created while navigating: each new instance's
	 * category loader reapplies the root hierarchy and the saved expanded ids.
	 */
	public static boolean isRootCategory;
	public static String rootCategory;
	public static List<String> expandedIds = new ArrayList<String>();
	
	@Inject private ResourcesService resourceService;
	@Inject TTAHelper ttaService;
	
	private GridView catGrid;
	private TextView textWaitDownload;
	private String title;
	private CategoryTreeAdapter catGridAdapter;
	private CategoryTreeMenuManager catTreeMgr;
	private String currentItemExpand="";
	private int currentItemIndexExpand=-1;
	private String mCategory;
	
	private ResourceType resourceType;
	
	/**
	 * Root entry point: the null category makes the hierarchy argument "root" and the title null,
	 * so onViewCreated falls back to the type's default title.
	 */
	public static CategoryTreeFragment newInstance(ResourceType type){
		return newInstance(type,null,true);
	}

	public static CategoryTreeFragment newInstance(ResourceType type, String category, boolean isRootCategory, String title) {
		CategoryTreeFragment result = new CategoryTreeFragment();
		Bundle args = new Bundle();
		
		args.putString(ARG_TYPE, type.toString());
		args.putString(ARG_TITLE, title);
		args.putBoolean(ARG_ROOT_CATEGORY, isRootCategory);
		args.putString(ARG_CATEGORY, category);
		result.setArguments(args);
		return result;
	}
	
	public static CategoryTreeFragment newInstance(ResourceType type, Category category, boolean isRootCategory){
		// The title prefers the category's path, the slash-joined breadcrumb that navigate sets,
		// and falls back to its name.
		return newInstance(type, category != null ? category.getHierarchy() : "root", isRootCategory, category != null ? (category.getPath() != null ? category.getPath() : category.getName() ) : null);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resourceType = ResourceType.valueOf(getArguments().getString(ARG_TYPE));
		mCategory = getArguments().getString(ARG_CATEGORY);
		isRootCategory = getArguments().getBoolean(ARG_ROOT_CATEGORY);
		// A root screen starts with no remembered expansions, so menu branches from an earlier
		// browse are not reopened.
		if(isRootCategory){
			expandedIds = new ArrayList<String>();
			rootCategory = getArguments().getString(ARG_CATEGORY);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__fragment_resource_main,
				container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		title = getArguments().getString(ARG_TITLE);
		// A missing, empty or "root" title is replaced by a default chosen by type: DOCUMENT and
		// DOCUMENT_AND_VIDEO have their own strings, and every other type gets the video title.
		if(title == null || title.equals("") || title.equals("root")){
			if(resourceType.type == Type.DOCUMENT)
				title = getString(R.string.stencil__resource_document_title);
			else if(resourceType.type == Type.DOCUMENT_AND_VIDEO)
				title = getString(R.string.stencil__resource_document_video_category_title);
			else title = getString(R.string.stencil__resource_video_title);	
		}
		
		
		// The right button toggles the end drawer and the left button the start drawer; both
		// require the host activity to be MainActivity.
		ActionBarCustomizationUtil.makeActionBar(
				title,
				"",
				R.drawable.ic_filters,
				new View.OnClickListener() {
					public void onClick(View v) {
						DrawerLayout dLayout = ((MainActivity) getActivity()).getDrawerLayout();
						dLayout.closeDrawers();
						if (dLayout.isDrawerOpen(Gravity.END))
							dLayout.closeDrawer(Gravity.END);
						else
							dLayout.openDrawer(Gravity.END);
					}

				}, "", R.drawable.ic_menu_menu, new View.OnClickListener() {
					public void onClick(View v) {
						DrawerLayout dLayout = ((MainActivity) getActivity()).getDrawerLayout();
						dLayout.closeDrawers();

						if (dLayout.isDrawerOpen(Gravity.START))
							dLayout.closeDrawer(Gravity.START);
						else
							dLayout.openDrawer(Gravity.START);
					}

				}, getActivity());
		

		catGrid = (GridView) view
				.findViewById(R.id.stencil__resource_main_grid);
		textWaitDownload = (TextView) view.findViewById(R.id.stencil__resource_available_text);
		textWaitDownload.setText(getString(resourceType.rStringEmpty));

		catGrid.setOnItemClickListener(this);

		catGridAdapter = new CategoryTreeAdapter(getActivity(), resourceType);
		catGrid.setAdapter(catGridAdapter);

		// Sets the empty-state text from count at first; the grid loader's callback checks again
		// with countAll once its data arrives.
		if (resourceService.count(resourceType.type, mCategory) != 0) {
			textWaitDownload.setVisibility(View.GONE);
		} else {
			textWaitDownload.setVisibility(View.VISIBLE);
		}

		catTreeMgr = new CategoryTreeMenuManager(getActivity(), resourceService, resourceType.type);
		
		catTreeMgr.setCategoryClickListener(this);
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	

		// Loader 0 builds the grid items for the current category; the 100 ms update throttle
		// limits how often it reloads when the data changes.
		getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<List<ResourceTreeItem>>() {
			public Loader<List<ResourceTreeItem>> onCreateLoader(int arg0, Bundle arg1) {
				AsyncTaskLoader<List<ResourceTreeItem>> cl = new CategoryTreeLoader(getActivity(), resourceService, resourceType.type, mCategory);
				cl.setUpdateThrottle(100);
				return cl;
			}

			public void onLoadFinished(Loader<List<ResourceTreeItem>> loader, List<ResourceTreeItem> data) {
				// When countAll is zero the adapter is cleared even if the loader returned items,
				// so the grid and the empty message are never shown together.
				if (resourceService.countAll(resourceType.type, mCategory) > 0) {
					textWaitDownload.setVisibility(View.GONE);
					catGridAdapter.swap(data);
				} else {
					textWaitDownload.setVisibility(View.VISIBLE);
					catGridAdapter.swap(null);
				}

			}

			public void onLoaderReset(Loader<List<ResourceTreeItem>> arg0) {
				catGridAdapter.swap(null);
			}
		});
		
		
		
		getLoaderManager().initLoader(1, null, new LoaderManager.LoaderCallbacks<List<Category>>(){

			@Override
			public Loader<List<Category>> onCreateLoader(int arg0, Bundle arg1) {

				AsyncTaskLoader<List<Category>> cl = new ResourceCategoryLoader(getActivity(), resourceService, resourceType.type, mCategory, isRootCategory);

				cl.setUpdateThrottle(100);
				return cl;
			}

			@Override
			public void onLoadFinished(
					Loader<List<Category>> loader,
					List<Category> data) {
				
				catTreeMgr.setFullQualifiedCategories(data);
				// Re-expansion is skipped only on a root screen whose category list has exactly
				// one entry; otherwise the branch from rootCategory to the current category is
				// opened, then each saved id is expanded again. Example: a root screen with
				// categories [A] expands nothing; one with [A, B] expands the current branch and
				// then the saved ids.
				if(!isRootCategory || data.size() != 1){
					catTreeMgr.expand(rootCategory, mCategory);
					if(expandedIds.size() > 0){
						for(String category : expandedIds){
							catTreeMgr.expand(category, category);
						}
					}
				}

			}

			@Override
			public void onLoaderReset(Loader<List<Category>> arg0) {
				catTreeMgr.resetAdapter();
			}
		});
	}

	/**
	 * Click handler for the menu's expand buttons: the button's tags hold its row index and a
	 * marker; "+" marks that row open and expands its code, any other marker closes and collapses
	 * it. Any exception, such as a missing tag, is logged and ignored.
	 */
	public void onExpandCategoryClick(View v){
		try{
		ImageButton b=(ImageButton)v;
		int index=(Integer)b.getTag(R.string.button_index_key);
		
		String name = catTreeMgr.getCategoryCode(index);
		
			if(b.getTag(R.string.button_image_key).toString().equals("+")){
				
				
				catTreeMgr.setOpened(index, true);
				catTreeMgr.expand(name, name);

			}
			else{
				catTreeMgr.setOpened(index, false);
				catTreeMgr.collapse(name, false);
			}
		}catch(Exception e){
			Log.d("Error=",""+e.getMessage());
		}
	
	}
	
	public void onCategoryClick(int position, String id){

		DrawerLayout dLayout = ((MainActivity) getActivity()).getDrawerLayout();

		// Stores a snapshot of the menu's open branches in the static list before navigating, so
		// the next instance's category loader can reopen them.
		expandedIds = catTreeMgr.getExpandedIds();

		CategoryTreeMenuManager.setIdxToPaint(position);
		dLayout.closeDrawers();

		// Ids found among the grid's current items are navigated to directly; any other id is
		// looked up by hierarchy, wrapped as a category item, and opened after the whole back
		// stack has been popped, so a jump from the menu does not stack on earlier screens.
		ResourceTreeItem item = (ResourceTreeItem) catGridAdapter.getItem(id);
		
		if(item != null){
			navigate(item);
		}
		else{

			Category cat = resourceService.getCategoryByHierarchy(resourceType.type, id);
			if(cat != null){
				
				ResourceTreeItem rItem = new ResourceTreeItem(); 
				rItem.category = cat;
				rItem.type = ItemType.ITEM_CATEGORY;
				
				FragmentManager fm = getFragmentManager();
				if (fm.getBackStackEntryCount() > 0) {
					fm.popBackStack(fm.getBackStackEntryAt(0).getId(),
							FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
				navigate(rItem);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Grid taps go straight to navigate with the item at the tapped position.
		navigate((ResourceTreeItem) parent.getItemAtPosition(position));
	}
	
	private void navigate(ResourceTreeItem item){
		if(item.type == ItemType.ITEM_CATEGORY){
			// Update category title
			if(item.category.getHierarchy() != null){
				String path;
				// Builds the breadcrumb from the first segment of the current title plus the names
				// of every hierarchy prefix after the first. Example: title "Docs/Old" and
				// hierarchy "1.4.7" give the base "Docs/", skip "1", then append the names for
				// "1.4" and "1.4.7". A title that starts with "/" has indexBar 0 and is kept
				// whole.
				int indexBar = title.indexOf("/");
				if(indexBar > 0){
					path = title.substring(0, indexBar) + "/";
				}
				else{
					path = title + "/";
				}
				String[] pathHierarchy = item.category.getHierarchy().split("\\.");
				String pathHierarchyTemp = "";
				for(int i = 0; i < pathHierarchy.length; i++){
					pathHierarchyTemp += pathHierarchy[i];
					if(i != 0){
						path += resourceService.getCategoryNameByHierarchy(resourceType.type, pathHierarchyTemp) + "/";
					}
					pathHierarchyTemp += ".";
				}
				// Drops the trailing separator; for a one-segment hierarchy "Docs/" becomes just
				// "Docs".
				if(path.endsWith("/")){
					path = path.substring(0, path.length() - 1);
				}
				item.category.setPath(path);
			}
			
			// The new instance takes its title from the path set above.
			replaceCurrentFragment(CategoryTreeFragment.newInstance(resourceType, item.category, false), true);
			ttaService.sendLog("Navigate", "", "", "", resourceType.type.toString(), resourceType.type+"."+item.category.getName());
		} 
		else{ // show the resource
			Resource resource = item.resource;
			String path = resource.getContent().contentPath;
			Bundle extra = new Bundle();
			extra.putString("path", path);
			
			// The viewer is chosen by a substring anywhere in the path, checked in order: video
			// markers first, then PDF, then image, and anything else goes to Utils.openFile. A
			// path matching several markers goes to the first branch it matches.
			if(path.contains(".mp4lf") || path.contains(".movlf")){
				Intent videoActivity = new Intent(getActivity(), VideoViewActivity.class);
				videoActivity.putExtras(extra);
				startActivity(videoActivity);
			}
			else if(path.contains(".pdflf")){
				Intent pdfActivity = new Intent(getActivity(), PDFViewActivity.class);
				pdfActivity.putExtras(extra);
				startActivity(pdfActivity);
			}
			else if(path.contains(".pnglf") || path.contains(".jpglf")){
				Intent imageActivity = new Intent(getActivity(), ImageViewActivity.class);
				imageActivity.putExtras(extra);
				startActivity(imageActivity);
			}
			else{
				Utils.openFile(getActivity(), path, ttaService, resource);
			}
			// The resource is marked as read whichever viewer branch opened it.
			String resourceId = resource.getContent().assetId;
			resourceService.setAsReaded(resourceType.type, resourceId);
			// Sends TTA log
			ttaService.sendLog("ViewContent", resource.getType().toString(), resource.getContent().assetname, "", resource.getFilePath(), "");
		}
	}
}
