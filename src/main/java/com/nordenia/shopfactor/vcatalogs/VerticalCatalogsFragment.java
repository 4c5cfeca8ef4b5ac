/*
 * Fragment that shows catalogs in a vertical list and opens them on tap. A CatalogsLoader backed
 * by catalogsService delivers the catalog list. onLoadFinished copies it into
 * CustomCatalogAdapter, which also toggles the "waiting for download" text. Each row loads its
 * thumbnail through an image fetcher with its own cache directory. Tapping a thumbnail can first
 * check, through a content provider query, whether the catalog has products. It then opens a
 * dynamic catalog screen, a gallery or the raw file, marks the catalog as read and sends a
 * ViewContent log. The isTablet argument locks the screen orientation.
 */
package com.nordenia.shopfactor.vcatalogs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.catalogs.entity.Catalog;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.ui.catalogs.CatalogsLoader;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;
import com.nordenia.stencil.lib.ui.resource.ThumbnailItem;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NameUtils;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VerticalCatalogsFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<List<Catalog>> {

	@Inject
	private CatalogsService catalogsService;
	@Inject
	private TTAHelper ttaService;

	/**
	 * Cache directory name handed to the thumbnail fetcher.
	 */
	private static final String CACHE_DIR = "thumb.catalog";
	/**
	 * onActivityResult sends the CloseContent log only for this request code.
	 */
	private static final int REQUEST_CODE = 1;

	private CustomCatalogAdapter adapter;
	private ListView gridView;
	private TextView textWaitDownload;
	/**
	 * Set by containsProductInCatalog to the row count of the last product query and passed to
	 * catalog screens as "productscount"; it starts at 0 and keeps its last value between queries.
	 */
	private int catalogProductsCount = 0;
	
	private static final String OPT_CONTENT = "content";
	private static final String OPT_NAME = "name";
	private static final String IS_TABLET_ARG = "isTablet";
	
	private final String ttaTitle = "Catalogs";

	/**
	 * A second injected CatalogsService, used only to mark catalogs as read; the loader uses
	 * catalogsService.
	 */
	@Inject
	private CatalogsService catalogsModule;
	
	public VerticalCatalogsFragment() {

	}
	
	/**
	 * The tablet flag goes into the arguments Bundle, so onViewCreated can read it, including
	 * after the fragment is recreated from its arguments.
	 */
	public static VerticalCatalogsFragment createNewInstance(boolean isTablet) {
		VerticalCatalogsFragment f = new VerticalCatalogsFragment();
		Bundle args = new Bundle();
		args.putBoolean(IS_TABLET_ARG, isTablet);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__fragment_catalog_catalogs_vertical, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Tablets are locked to landscape and other devices to portrait, before the base view
		// setup runs.
		getActivity().setRequestedOrientation(getArguments().getBoolean(IS_TABLET_ARG) ?
				ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : 
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onViewCreated(view, savedInstanceState);
		
		ActionBarCustomizationUtil.makeActionBar("", getActivity());

		gridView = (ListView) view.findViewById(R.id.listview);
		textWaitDownload = (TextView) view.findViewById(R.id.stencil__catalogs_text);
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// restartLoader discards any earlier loader with id 0, so the list is reloaded each time
		// the activity is created.
		getLoaderManager().restartLoader(0, null, this);
	}
	
	@Override
	public Loader<List<Catalog>> onCreateLoader(int id, Bundle args) {
		AsyncTaskLoader<List<Catalog>> cl = new CatalogsLoader(getActivity(), catalogsService);
		// Results are delivered at most once every 2000 ms, even if the data changes more often.
		cl.setUpdateThrottle(2000);
		return cl;
	}

	@Override
	public void onLoadFinished(Loader<List<Catalog>> loader, List<Catalog> data) {
		// The adapter, and with it the image fetcher, is created once; later loads only swap its
		// data.
		if (adapter == null) {
			adapter = new CustomCatalogAdapter(getActivity());
		}
		adapter.swap(data);
		gridView.setAdapter(adapter);	
	}
	
	@Override
	public void onLoaderReset(Loader<List<Catalog>> loader) {
	}
	
	public class CustomCatalogAdapter extends BaseAdapter {
		
		private final VerticalCatalogImageFetcherUsingThumbnailGenerator docImageFetcher;
		private final List<Catalog> catalogs = new ArrayList<Catalog>();
		private OnClickListenerImpl listener;

		public CustomCatalogAdapter(Context ctx) {
			docImageFetcher = VerticalCatalogImageFetcherUsingThumbnailGenerator.createGenerator(
					ctx, VerticalCatalogsFragment.this.getFragmentManager(), CACHE_DIR);
			listener = new OnClickListenerImpl();
		}

		@Override
		public int getCount() {
			return catalogs.size();
		}

		@Override
		public Catalog getItem(int position) {
			return catalogs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view = convertView;
			ViewHolder holder;
			Catalog catalog = getItem(position);
			
			String contentPath 	= catalog.getContent().contentPath;
			String preview 		= catalog.getPreviewImagePath();
			boolean downloading = catalog.isDownloading();
			catalog.isDynamic();
			catalog.isBookDynamic();
			boolean isBookWithProducts = catalog.isBookWithProducts();
			long date 			= catalog.getDate();
			String assetType	= catalog.getContent().custom4;
			
			Asset asset = catalog.getContent();

			// Rows are recycled: a new row is inflated and its views cached in a ViewHolder only
			// when convertView is null.
			if(view == null) {
				
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				view = inflater.inflate(R.layout.stencil__view_catalog_vertical_item, null);
				
				holder = new ViewHolder();
				holder.image = (VerticalCatalogImageView)view.findViewById(R.id.stencil__catalog_image);
				holder.cartIcon = (ImageView)view.findViewById(R.id.stencil__catalog_image_icon);
				
				view.setTag(holder);
			}
			else {
				holder = (ViewHolder)view.getTag();
			}
			
			// The cart icon is hidden on every row this adapter shows.
			holder.cartIcon.setVisibility(View.GONE);
			
			// custom4 selects the kind of asset and must be non-null. For "StartAt" assets a
			// missing preview file falls back to the first page inside the unpacked folder:
			// "/a/book.zip" gives "/a/book_zip/1.jpg".
			if(assetType.contains("StartAt")) {
				if (!(new File(preview).exists()) && contentPath != null) {
					preview = contentPath.replace(".zip", "_zip") + File.separator + "1.jpg";
				}
				
				if (contentPath != null) {
					// Load catalog preview image
					ThumbnailItem docItem = new ThumbnailItem(isBookWithProducts, isBookWithProducts, preview, date, null);
					docImageFetcher.loadImage(docItem, holder.image);
				}
				
			} else if(asset != null) {

				Resource res = null;
			
				// Only "Docs" and "Videos" map to a resource type; any other value passes a null
				// resource to the ThumbnailItem.
				if(assetType.contains("Docs")) {
					res = Resource.create(Type.DOCUMENT, asset, false, assetType);
				} else if(assetType.contains("Videos")) {
					res = Resource.create(Type.VIDEO, asset, false, assetType);
				}
				
				docImageFetcher.loadImage(new ThumbnailItem(res), holder.image);
			}
			
			// Row clickability follows the downloading flag, while taps are handled by the
			// listener on the image.
			if (downloading) {
				view.setClickable(true);
			}
			else {
				view.setClickable(false);
			}
			
			// The catalog is stored as the image's tag so the single shared listener can tell
			// which row was tapped.
			holder.image.setTag(catalog);
			holder.image.setOnClickListener(listener);
			
			return view;
		}
		
		private class OnClickListenerImpl implements View.OnClickListener {

			@Override
			public void onClick(View view) {
				Catalog catalog 		= (Catalog) view.getTag();
				String assetname 		= catalog.getContent().assetname;
				// Drops the last six characters of the asset name, for example "winter123456"
				// gives "winter"; names shorter than six characters throw
				// StringIndexOutOfBoundsException.
				String catalogName 		= assetname.substring(0, assetname.length() - 6);
				String contentPath 		= catalog.getContent().contentPath;
				String preview 			= catalog.getPreviewImagePath();
				boolean bookdynamic 	= catalog.isBookDynamic();
				boolean bookproducts 	= catalog.isBookWithProducts();
				boolean bookresources 	= catalog.hasReources();
				boolean isDownloading 	= catalog.isDownloading();
				boolean isdynamic 		= catalog.isDynamic();
				String assetType		= catalog.getContent().custom4;
				// The product check runs only for dynamic catalogs and books with dynamic content
				// or products; other catalogs count as having products.
				boolean hasProducts = true;
				if (bookdynamic || bookproducts || isdynamic) {
					hasProducts = containsProductInCatalog(catalogName);
				}
				
				// A downloading catalog, a missing content path or a catalog without products all
				// lead to the same "no products found" dialog.
				if (!isDownloading && contentPath != null && hasProducts) {
					
					if(assetType.contains("StartAt")) {
						Bundle args = new Bundle();
						args.putString("catalogId", catalogName);
						args.putString("title", NameUtils.beautifyCatalogName(catalogName));
						args.putString("name", catalogName);
						args.putString("file", contentPath);
						args.putString("preview", preview);
						args.putBoolean("bookdynamic", bookdynamic);
						args.putBoolean("bookproduct", bookproducts);
						args.putBoolean("bookresources", bookresources);
						args.putBoolean("dynamic", isdynamic);
						args.putInt("productscount", catalogProductsCount);
						Intent catalogActivity = null;
						final boolean isTablet = isTablet();
						// Dynamic catalogs always open in DynamicCatalogActivity, and dynamic
						// books do too on phones; everything else opens in Gallery.
						if (isdynamic || (bookdynamic && !isTablet)) {
							catalogActivity = new Intent(getActivity(), DynamicCatalogActivity.class);
						} else {
							catalogActivity = new Intent(getActivity(), Gallery.class);
						}
						catalogActivity.putExtras(args);
						startActivity(catalogActivity);
						
					} else {
						// Assets that are not "StartAt" are handed to Utils.openFile by their
						// content path.
						Utils.openFile(getActivity(), contentPath, null, null);
					}
					// Set catalog as readed
					catalogsModule.setAsReaded(assetname);
					// The view is logged with the stripped catalog name and the content path.
					ttaService.sendLog("ViewContent", "Catalogs", catalogName, "", contentPath, "");
						
				} else {
					showSimpleDialog(null, getResources().getString(R.string.stencil__catalog_no_products_found));
				}
				
			}
			
		}
		
		/**
		 * Copies the list so the adapter keeps its own copy. A null list is treated as empty, and
		 * the wait text shows only while there are no catalogs.
		 */
		public void swap(List<Catalog> newCatalogs) {
			catalogs.clear();
			if (newCatalogs != null) {
				catalogs.addAll(newCatalogs);
			}
			
			if(catalogs.size() > 0) {
				textWaitDownload.setVisibility(View.GONE);
			}
			else {
				textWaitDownload.setVisibility(View.VISIBLE);
			}
			
			notifyDataSetChanged();
		}

	}
	
	private static class ViewHolder {
		
		ImageView cartIcon;
		VerticalCatalogImageView image;
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For the CloseContent log, the name and content values come from this fragment's
		// arguments under OPT_NAME and OPT_CONTENT.
		switch (requestCode) {
		case REQUEST_CODE:
			ttaService.sendLog("CloseContent", "Catalogs",
					getArguments().getString(OPT_NAME), "", getArguments().getString(OPT_CONTENT), "");
			break;
		default:
			break;
		}
	}
	
	/**
	 * Queries the product price URI for rows whose catalogId matches. It returns true if at least
	 * one row exists and records the total row count. The loop runs at most once, and a null
	 * cursor gives false.
	 */
	private boolean containsProductInCatalog(String catalog) {
		boolean ok = false;
		StencilContentUri enterpriseUri = new StencilContentUri(
				getActivity()
		);
		String selection = "products.catalogId=?";
		Cursor cursor = getActivity().getContentResolver().query(
				enterpriseUri.getProductPriceUri(),
				ProductsQuery.PROJECTION,
				selection,
				new String[] {catalog},
				null
		);
		while (cursor != null && cursor.moveToNext()) {
			ok = true;
			catalogProductsCount = cursor.getCount();
			break;
		}
		if (cursor != null) {
			cursor.close();
		}
		return ok;
	}
	
	private void showSimpleDialog(String title, String message) {
		// Uses dialog id 0 with this fragment as the first argument, and shows only an "OK"
		// button.
		DialogFragment dialog = MyAlertDialogFragment.newInstance(
				this,
				0,
				title,
				message,
				"OK",
				null);
		showDialogOnTop(dialog);
	}
	
}
