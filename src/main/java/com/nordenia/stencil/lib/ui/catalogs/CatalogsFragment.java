/*
 * Shows a grid of catalog tiles and a status line for background downloads, and lets the user pick
 * the catalog language from a right-hand drawer menu. onActivityCreated starts a loader whose
 * catalog list reaches CustomCatalogAdapter through onLoadFinished and swap. onResume registers
 * the fragment as Observer and its DownloadReceiver with several services and starts a periodic
 * checker, and onPause undoes all of it. update() and DownloadReceiver turn progress notifications
 * into text on textSync and share the checked and lastTimeMillis fields with mStatusChecker, which
 * hides the status views when no progress has been reported for a while. The language choice is
 * kept as JSON under "languageJson" in the "Session" preferences and passed to CatalogsService as
 * a clearance filter, and tapping a tile opens a viewer chosen by the asset's type and file
 * extension.
 */
package com.nordenia.stencil.lib.ui.catalogs;

import android.app.ActionBar;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVO;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.FeedingModuleManager;
import com.nordenia.leaplibrary.feeding.impl.dao.DataAccessException;
import com.nordenia.networkbuilder.ui.cashcarry.StateSelectionDialogFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.account.AccountService;
import com.nordenia.stencil.lib.core.account.entity.LanguageClearances;
import com.nordenia.stencil.lib.core.account.entity.MyData;
import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.catalogs.CatalogsNotification;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.catalogs.entity.Catalog;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.language.ComparatorLanguage;
import com.nordenia.stencil.lib.core.language.LanguageDN;
import com.nordenia.stencil.lib.core.messages.MessagesService;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.resources.ResourcesNotification;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;
import com.nordenia.stencil.lib.ui.gallery3d.ImageCacheService;
import com.nordenia.stencil.lib.ui.gallery3d.utils.Future;
import com.nordenia.stencil.lib.ui.gallery3d.utils.FutureListener;
import com.nordenia.stencil.lib.ui.gallery3d.utils.ImageCacheRequest;
import com.nordenia.stencil.lib.ui.gallery3d.utils.ThreadPool;
import com.nordenia.stencil.lib.ui.myaccount.LanguagesFragment;
import com.nordenia.stencil.lib.ui.resource.ImageViewActivity;
import com.nordenia.stencil.lib.ui.resource.ListAdapterMenuRight;
import com.nordenia.stencil.lib.ui.resource.ListAdapterMenuRight.ItemMenuRight;
import com.nordenia.stencil.lib.ui.resource.PDFViewActivity;
import com.nordenia.stencil.lib.ui.resource.VideoViewActivity;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.TwoWayGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements LoaderCallbacks to receive the loaded catalog list and Observer to receive progress
 * and state notifications from the registered services.
 */
public class CatalogsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<Catalog>>, Observer {

	@Inject
	private CatalogsService catalogsService;
	@Inject
	private ResourcesService resourcesService;
	@Inject
	MobileLibraryManager mobileLibraryService;
	
	@Inject
	private AccountService myAccountModule;
	@Inject
	private CommonsService commonsService;
	@Inject
	private TTAHelper ttaService;
	@Inject
    private FeedingModuleManager feedingModule;
	
	/**
	 * Created in onViewCreated and filled only through swap() in onLoadFinished.
	 */
	private CustomCatalogAdapter adapter;
	private TwoWayGridView gridView;
	/**
	 * Read from a boolean resource; it gates the language setup in onResume and the hiding of
	 * languageTV in onPause.
	 */
	private boolean languageActivate;
	private String title;
	private Context ctx;

	private ProgressBar progressBar;
	private ImageButton progressBarImage;
	private TextView textSync; 
	private TextView languageTV;
	private ListAdapter languageAdapter;
	private TextView textWaitDownload;
	private DownloadReceiver receiver;

	/** text value for tta times */
	private final String ttaTitle = "Catalogs";

	/* Thread pool to handle threads with db images */
	private final ThreadPool mThreadPool = new ThreadPool();

	private static final String OPT_NAME = "name";
	private static final String OPT_CONTENT = "content";

	/**
	 * Set as a side effect of containsProductInCatalog and sent as the "productscount" extra; when
	 * the query finds no rows it keeps its previous value.
	 */
	private int catalogProductsCount = 0;
	
	private static final String IS_TABLET_ARG = "isTablet";
	
	/**
	 * A reported speed below this value triggers the slow-connection notice in DownloadReceiver.
	 */
	private static final int MIN_SPEED = 64;
    /**
     * Static, so the flag is shared by every instance for the life of the process; only
     * update(null) sets it back to false.
     */
    private static boolean reconcileDialogShowed = false;
    /**
     * Only ever set to true here, so after the first slow-connection dialog any later slow report
     * shows a toast instead.
     */
    private static boolean slowConnectionDialogShowed = false;
    
	@Inject
	private Application application;
	
	@Inject
	private MessagesService messageService;
	
	private static final int REQUEST_CODE = 1;
	// Title of language
	private LanguageClearances mLanguageClearances;
	/**
	 * Filled by sortListLanguange from the configured ISO codes, in ComparatorLanguage order.
	 */
	private List<LanguageDN> languagesSort;
	/**
	 * Holds display names of the languages the user has a clearance for, plus one trailing "more
	 * content" entry; menu row i (from 1) shows entry i-1.
	 */
	private List<String> downloablesLanguages;
	@Inject
	private AuthenticatorService mAuthenticatorService;
	private LanguageAdapter listAdapterMenu;
	
	/**
	 * The flag is read back in onViewCreated to choose the screen orientation and through
	 * isTablet() for the tile size.
	 */
	public static CatalogsFragment createNewInstance(boolean isTablet) {
        CatalogsFragment f = new CatalogsFragment();
        Bundle args = new Bundle();
        args.putBoolean(IS_TABLET_ARG, isTablet);
        f.setArguments(args);
        return f;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__fragment_catalog_catalogs, container, false);
	}

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		// Tablets are locked to sensor landscape and phones to portrait.
		getActivity().setRequestedOrientation(getArguments().getBoolean(IS_TABLET_ARG) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onViewCreated(view, savedInstanceState);
		title=getString(R.string.stencil__catalog_title);
		
		 // Pause state is read once here to set up the status views; later changes arrive through
		 // update, DownloadReceiver and the pause button.
		 boolean isPaused = feedingModule.getFeedService().isPausedDownload;
		languageActivate =Boolean.valueOf(application.getResources().getBoolean(R.bool.STENCIL_LANGUAGE_ACTIVATE));
		
		ctx = getActivity();
		ActionBarCustomizationUtil.makeActionBar(title, "", 0, null, getActivity());
		ActionBar actionBar = getActivity().getActionBar();
		String[] langIsos = getResources().getStringArray(R.array.STENCIL_LANGUAGE_CODES);
		int maxLanguages = getResources().getInteger(R.integer.STENCIL_MAX_LANGUAGES);
		// Set title of Language
		if (actionBar != null && maxLanguages > 0 && langIsos.length > 0) {
					setupLanguage(actionBar, langIsos);
		}
		
		

		adapter = new CustomCatalogAdapter(ctx);
		gridView = (TwoWayGridView) view.findViewById(R.id.gridview);
		
		
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int densityDpi = dm.densityDpi ;
        int tileSize = 0 ;
        
		// Converts a tile height in dp to pixels as densityDpi * dp / 160; for example a 320 dpi
		// phone gets 400 * 320 / 160 = 800 px and a 240 dpi large tablet gets 550 * 240 / 160 =
		// 825 px.
		if ( isTablet() ){
		     if (  getResources().getBoolean(R.bool.isSmallerTablet)){
		         tileSize = (densityDpi*400)/160;
		     }else if (  !getResources().getBoolean(R.bool.isSmallerTablet) ){
		         tileSize = (densityDpi*550)/160;;
		     }
		}else{
		     tileSize = (densityDpi*400)/160;;
		}

		
		gridView.setRowHeight(tileSize);
		gridView.setAdapter(adapter);
		textWaitDownload = (TextView) view.findViewById(R.id.stencil__catalogs_text);
		textSync = (TextView) view.findViewById(R.id.stencil__catalogs_sync_text);
		progressBar = (ProgressBar)  view.findViewById(R.id.stencil__catalogs_progress);
		progressBarImage = (ImageButton) view.findViewById(R.id.stencil__catalogs_progress_pause_resume);
		progressBarImage.setOnClickListener(onClickListener);
		
		textSync.setText("");
		// Offline, every status view is hidden; online, a paused download shows the play icon and
		// hides the bar and text.
		if (!DeviceConnection.networkReachable()) {
			textSync.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			progressBarImage.setVisibility(View.INVISIBLE);
		} else {
			
			if (isPaused){
				progressBarImage.setImageResource(R.drawable.play);
				progressBar.setVisibility(View.INVISIBLE);
				textSync.setVisibility(View.INVISIBLE);
			}else{
			    progressBar.setVisibility(View.VISIBLE);
				textSync.setVisibility(View.VISIBLE);
			}
		}
		// The reconcile dialog appears once while conciliation mode is on, until a null
		// notification in update() resets the static flag.
		if ( mobileLibraryService.isConciliationMode() && !reconcileDialogShowed ) {
			reconcileDialogShowed = true;
			showSimpleDialog( getString (R.string.stencil__dialog_alert ), getString(R.string.stencil__catalogs_reconcile_started) );
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Starting from zero makes the first checker tick hide the status views unless update()
		// has recorded a newer time and set checked in the meantime.
		lastTimeMillis = 0;
		mHandler.postDelayed(mStatusChecker, mInterval);
		
		// Each registration here is undone in onPause, so notifications reach the fragment only
		// while it is resumed.
		commonsService.registerFeedsObserver(this);
		catalogsService.registerObserver(this);
		catalogsService.registerFeedsObserver(this);
		resourcesService.registerFeedsObserver(this);
		messageService.registerFeedsObserver(this);
		// receiver is created in onActivityCreated, which runs before onResume.
		catalogsService.registerResultReceiver(receiver);
		resourcesService.registerResultReceiver(receiver);
	
		
		ActionBarCustomizationUtil.makeActionBar(title, "", 0, null, getActivity());
		ActionBar actionBar = getActivity().getActionBar();
		String[] langIsos = getResources().getStringArray(R.array.STENCIL_LANGUAGE_CODES);
		int maxLanguages = getResources().getInteger(R.integer.STENCIL_MAX_LANGUAGES);
		// Set title of Language
		if (actionBar != null && maxLanguages > 0 && langIsos.length > 0 && languageActivate) {
					// Set language
					setupLanguage(actionBar, langIsos);
					// Set selected menu in right menu
					int postionMenuRight = getPositionLanguage();
					// getPositionLanguage returns -1 when the saved language is not in the list,
					// so no menu row is marked in that case.
					if(postionMenuRight > 0){
						updateSelectMenuRight(listAdapterMenu, postionMenuRight, true);
					}
					
					
		}
		
		
	}

		
	@Override
	public void onPause() {
		super.onPause();
		catalogsService.unRegisterResultReceiver(receiver);
		resourcesService.unRegisterResultReceiver(receiver);
		catalogsService.unregisterObserver(this);
		catalogsService.unregisterFeedsObserver(this);
		commonsService.unregisterFeedsObserver(this);
		resourcesService.unregisterFeedsObserver(this);
		messageService.unregisterFeedsObserver(this);
		mHandler.removeCallbacks(mStatusChecker);
		// languageTV is assigned only by setupLanguage.
		if ( languageActivate )	{
			languageTV.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loader id 0; the loaded list arrives in onLoadFinished.
		getLoaderManager().initLoader(0, null, this);
		// Built on mHandler, so onReceiveResult runs on that handler's thread and can touch the
		// views directly.
		receiver = new DownloadReceiver(mHandler); 
	}

	@Override
	public Loader<List<Catalog>> onCreateLoader(int id, Bundle args) {
		AsyncTaskLoader<List<Catalog>> loader = new CatalogsLoader(getActivity(), catalogsService);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<List<Catalog>> loader, List<Catalog> data) {
		// An empty or null list leaves the adapter empty, and the waiting text is shown instead of
		// being hidden.
		adapter.swap(data);
		if (adapter.getCount()>0){
			textWaitDownload.setVisibility(View.GONE);
		}else{
			
			textWaitDownload.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onLoaderReset(Loader<List<Catalog>> loader) {
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE:
			// Logs that the content opened with REQUEST_CODE was closed, using the name and
			// content strings from the fragment arguments.
			ttaService.sendLog("CloseContent", ttaTitle, getArguments().getString(OPT_NAME), "", getArguments().getString(OPT_CONTENT), "");
			break;
		default:
			break;
		}		
	}
	
	/**
	 * checked and lastTimeMillis are written by update (and checked also by DownloadReceiver) and
	 * read and reset by mStatusChecker.
	 */
	private boolean checked = false;
	private long lastTimeMillis = 0;
	
	@Override
	public void update(Observable observable, Object data) {
		if ( isAdded()) {
			checked = true;
			lastTimeMillis = System.currentTimeMillis();
			// Starting from the current text means the Integer and null cases leave the status
			// line unchanged.
			String textToShow = textSync.getText().toString();
			
			// The "hadWarning" flag in the "Session" preferences makes the pending-items dialog
			// appear only once until that flag is cleared.
			boolean hadWarning = getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).getBoolean("hadWarning", false);
			
			if ( data instanceof Integer && !hadWarning) {
				showSimpleDialog( getResources().getString( R.string.stencil__catalogs_down_finished_with_pending_title ),
						getResources().getString( R.string.stencil__catalogs_down_finished_with_pending ));
				getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putBoolean("hadWarning", true).commit();
			} else if ( data == null) {
				showSimpleDialog( "Alert" , getResources().getString(R.string.stencil__catalogs_reconcile_finished));
				reconcileDialogShowed = false;
			} else {
				if (data instanceof CatalogsNotification) {
					CatalogsNotification downloadProgress = (CatalogsNotification) data;
					// Get download progress percentage
					int progressBarStatus = Float.valueOf(downloadProgress.getDownloadingPercentage() * 100).intValue();
					if (progressBarStatus > 0 && progressBarStatus < 100) {
						textToShow = getResources().getString(R.string.stencil__catalogs_down_catalog, progressBarStatus);
					} else {
						if ( mobileLibraryService.isConciliationMode() )
                            textToShow = getResources().getString( R.string.stencil__catalogs_reconcile_in_progress);
						else
						    textToShow = getResources().getString( R.string.stencil__catalogs_sync_in_progress);
					}
				} else if (data instanceof ResourcesNotification) {
					ResourcesNotification downloadProgress = (ResourcesNotification) data;
					String type = downloadProgress.getType();
					// Capitalizes the type for display, e.g. "video" becomes "Video".
					type = type.substring(0, 1).toUpperCase(Locale.getDefault()) + type.substring(1).toLowerCase(Locale.getDefault());
					int progressToShow = Float.valueOf(downloadProgress.getDownloadingPercentage() * 100).intValue();
					// Clamps the percent to 0..100, so 1.3 (130) shows as 100 and a negative value
					// as 0.
					progressToShow = Math.min(progressToShow, 100);
					if (progressToShow < 0)
						progressToShow = 0;
					textToShow = getResources().getString(R.string.stencil__catalogs_down_generic_res, type, progressToShow);
				} else {
					if ( mobileLibraryService.isConciliationMode() )
                        textToShow = getResources().getString( R.string.stencil__catalogs_reconcile_in_progress);
					else
					    textToShow = getResources().getString( R.string.stencil__catalogs_sync_in_progress);
					
					// Only this branch refreshes the pause icon, progress bar and text visibility.
					boolean isPaused = feedingModule.getFeedService().isPausedDownload;
			        if (isPaused){
						progressBarImage.setImageResource(R.drawable.play);
						progressBarImage.setVisibility(View.INVISIBLE);
						progressBar.setVisibility(View.INVISIBLE);
						textSync.setVisibility(View.INVISIBLE);
			        }else{
			        	progressBarImage.setImageResource(R.drawable.pause);
			        	progressBarImage.setVisibility(View.INVISIBLE);
			        	progressBar.setVisibility(View.VISIBLE);
						textSync.setVisibility(View.VISIBLE);
			        }

				}

			}

			textSync.setText(textToShow);

		}
	}

	/**
	 * Queries the product price URI for rows of this catalog id; returns true on the first row and
	 * records the row count in catalogProductsCount.
	 */
	private boolean containsProductInCatalog(String catalogId) {
		boolean containsProduct = false;
		StencilContentUri uri = new StencilContentUri(getActivity());
		String SELECTION = "products.catalogId=?";
		Cursor cursor = getActivity().getContentResolver().query(uri.getProductPriceUri(), ProductsQuery.PROJECTION, SELECTION, new String[] { catalogId }, null);
		if (cursor.moveToNext()) {
			containsProduct = true;
			catalogProductsCount = cursor.getCount();
		}
		if (cursor != null)
			cursor.close();

		return containsProduct;
	}
	
	/**
	 * Shows a one-button (OK) alert through showDialogOnTop.
	 */
	private void showSimpleDialog( String title, String message ) {
		DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0, title, message, getString(android.R.string.ok), null);
		showDialogOnTop(dialog);
	}
	
	/**
	 * Receives a 0-based position: positions inside DownloadableIsos pick that language, and any
	 * later position opens LanguagesFragment with the account's email and full name.
	 */
	private StateSelectionDialogFragment.OnStateSelectedListener languageSelectedListener = new StateSelectionDialogFragment.OnStateSelectedListener() {
		public void notifyStateSelection(final int position) {
			// Save current language
			if ( position < mLanguageClearances.DownloadableIsos.size()) { 
					saveCurrentLanguage( mLanguageClearances.DownloadableIsos.get( position) );
			} else {
					try {
						MyData response = myAccountModule.getMyData();
						LanguagesFragment profileCameraFragment = LanguagesFragment.createInstance(response.email, response.firstName + " " + response.lastName);
						((MainActivity) getActivity()).addFragment(profileCameraFragment);
					} catch (LeapException e) {
						e.printStackTrace();
					}
			}
		}

		public void notifyDismiss() {
		}
	};

	/*
	 * This function setup the action bar language
	 */
	private void setupLanguage(ActionBar actionBar, String[] langIsos) {
		ClearanceLevelVOList clearances = new ClearanceLevelVOList();
		// If fetching clearances fails, the empty list remains, so no language matches and only
		// the "more" entry is shown.
		try {
			clearances = mAuthenticatorService.getClearances();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		languageTV = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_languague);
		languageTV.setVisibility(View.VISIBLE);
		SharedPreferences preferences = getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE);
		// Reads the saved selection, falling back to an empty JSON object when nothing is stored.
		mLanguageClearances = gson.fromJson(preferences.getString("languageJson", "{}"), LanguageClearances.class);
		String tmp_def_language = mLanguageClearances.HomeFilter;
		List<String> tmp_new_def_lang_iso = new ArrayList<String>();
		downloablesLanguages = new ArrayList<String>();
		boolean valid_def_language = false;
		languagesSort = sortListLanguange(langIsos);
		// Matches each language's US English name against every clearance realm; a language is
		// added once for each realm that matches it.
		for (LanguageDN languageDN : languagesSort) {
			for (ClearanceLevelVO clearance : clearances) {
				if (clearance.realm.equals(languageDN.dnClearance)) {
					downloablesLanguages.add(languageDN.dn);
					tmp_new_def_lang_iso.add(languageDN.langIso);
					if(tmp_def_language.equals(languageDN.langIso)){
						valid_def_language = true;
					}
				}
			}
		}
		// DownloadableIsos is replaced only when the saved default is not among the matched
		// languages, and then the first matched language becomes the new default.
		if(!valid_def_language && tmp_new_def_lang_iso.size() > 0){
			// Fall back to the first downloadable language when the saved one is not available
			mLanguageClearances.HomeFilter = tmp_new_def_lang_iso.get(0);
			mLanguageClearances.DownloadableIsos = tmp_new_def_lang_iso;
			
			getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putString("languageJson", gson.toJson(mLanguageClearances)).commit();
		}
		// The trailing extra entry becomes the last menu row, which LanguageAdapter decorates with
		// an icon.
		downloablesLanguages.add(getString(R.string.stencil__myaccount_language_more_content));
		// Applies the filter to CatalogsService, updates the action bar text and stores the JSON
		// again.
		saveCurrentLanguage(mLanguageClearances.HomeFilter);
		
		// Set List right menu
		listAdapterMenu = getItemsAdapter();
		((MainActivity) getActivity()).setMenuListRightAdapter(listAdapterMenu);
		ListView listView= ((MainActivity) getActivity()).getMenuListRight();
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setSelector(getResources().getDrawable( R.drawable.bg_menu_right));
		// Add listener of list right menu
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Menu positions are one higher than the DownloadableIsos index because row 0 is
				// the header added in getItemsAdapter; a row past the list opens
				// LanguagesFragment.
				if (listAdapterMenu.getItemViewType(position) == ListAdapterMenuRight.TYPE_ITEM) {
					updateSelectMenuRight( listAdapterMenu, position ,false);
					if ( (position-1) < mLanguageClearances.DownloadableIsos.size()){
						saveCurrentLanguage( mLanguageClearances.DownloadableIsos.get((position-1)) );
					} else {
							try {
								MyData response = myAccountModule.getMyData();
								LanguagesFragment profileCameraFragment = LanguagesFragment.createInstance(response.email, response.firstName + " " + response.lastName);
								((MainActivity) getActivity()).addFragment(profileCameraFragment);
							} catch (LeapException e) {
								e.printStackTrace();
							}
					}
				}
			}
		});
		// Add listener for show right menu
		languageTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the right-hand (END) drawer.
				DrawerLayout dLayout =  ((MainActivity) getActivity()).getDrawerLayout();
				dLayout.closeDrawers();
				if(dLayout.isDrawerOpen(Gravity.END))
					dLayout.closeDrawer(Gravity.END);
				else
					dLayout.openDrawer(Gravity.END);
			}
		});
		// End Add listener for show right menu
	}
	
	/*
	 * This function sorted array of languages 
	 */
	private List<LanguageDN> sortListLanguange(String[] langIsos) {
		// Creates one LanguageDN per ISO code with a display name in the default locale (dn) and a
		// US English name (dnClearance) used to match clearance realms; "EN_US" becomes English
		// with " USA" appended.
		List<LanguageDN> listLanguage = new ArrayList<LanguageDN>();
		for (String iso: langIsos ) {
			LanguageDN language = new LanguageDN();
			Locale locale = new Locale(iso);
			if (iso.equals("EN_US")){
				locale = new Locale("EN");
				language.dn = locale.getDisplayName()+" USA";
				language.dnClearance = locale.getDisplayName(Locale.US)+" USA";
				
			} else {
				language.dn = locale.getDisplayName();
				language.dnClearance = locale.getDisplayName(Locale.US);
			}
			// Upper-cases the first letter, since some locales return lowercase language names.
			language.dn =  language.dn.substring(0, 1).toUpperCase() + language.dn.substring(1);
			language.langIso = iso;
			listLanguage.add(language);
		}
		ComparatorLanguage comparatorLanguage  = new ComparatorLanguage();
		Collections.sort(listLanguage, comparatorLanguage);
		return listLanguage;
	}
	/*
	 * This function return the position of language for right menu
	 */
	private int getPositionLanguage(){
		// Returns index + 1 of the last entry equal to HomeFilter, matching the menu row; for
		// example [de, fr] with HomeFilter "fr" gives 2, and no match or a null list gives -1.
		int position = -1;
		try {
			for(int index = 0; index < mLanguageClearances.DownloadableIsos.size(); index++){
				String languageDown = mLanguageClearances.DownloadableIsos.get(index);
				if(languageDown.equals(mLanguageClearances.HomeFilter)){
					position = index + 1;
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return position;
	}
	/*
	 * This function create adapter of right menu languages 
	 */
	private LanguageAdapter getItemsAdapter(){
		// Row 0 is a header with id 0 and rows 1..n hold the languages with ids equal to their
		// positions, the first one starting as selected.
		LanguageAdapter menuAdapter = new LanguageAdapter(getActivity()); 
		// Add first element like a row header (without background)
		ItemMenuRight itemMenuRight = new ItemMenuRight(0, "", false);
		menuAdapter.addSectionHeaderItem(itemMenuRight);
		int pos = 1;
		for (String entry : downloablesLanguages) {
			ItemMenuRight itemMenuRight1 = new ItemMenuRight(pos, entry, (pos == 1 ? true : false));
			menuAdapter.addItem(itemMenuRight1);
			pos ++;
		}
		return menuAdapter;
	}
	/*
	 * This funtion set select status of Items menu
	 */
	private ArrayList<ItemMenuRight> updateSelectMenuRight(ListAdapterMenuRight listAdapterMenu, int position, boolean isCloseMenu){
		// Clears the other rows, marks this row and stores it at its id, which getItemsAdapter
		// made equal to its position; with isCloseMenu true (as from onResume) the drawer is only
		// closed, not toggled.
		ArrayList<ItemMenuRight> mData = listAdapterMenu.getmData();
		// Restore the selected status of the rest of the items
		mData = cleanSelectedFilter(position, mData);
		ItemMenuRight itemMenuRight = listAdapterMenu.getItem(position);
		itemMenuRight.setSelected(true);
		mData.set(itemMenuRight.getId(), itemMenuRight);
		listAdapterMenu.setmData(mData);
		listAdapterMenu.notifyDataSetChanged();
		DrawerLayout dLayout =  ((MainActivity) getActivity()).getDrawerLayout();
		dLayout.closeDrawers();
		if(!isCloseMenu){
			if(dLayout.isDrawerOpen(Gravity.END))
				dLayout.closeDrawer(Gravity.END);
			else
				dLayout.openDrawer(Gravity.END);
		}
		return mData;
	}
	/**
	 * For a position in 1..size clears every language row, e.g. size 3 and position 2 clears rows
	 * 1, 2 and 3.
	 */
	private ArrayList<ItemMenuRight> cleanSelectedFilter(int position, ArrayList<ItemMenuRight> mData){
		int initIndex = 0;
		int topIndex = 0;
		if(position >= 1 && position <= downloablesLanguages.size()){
			initIndex = 1;
			topIndex = downloablesLanguages.size();
		}else{
			initIndex = downloablesLanguages.size() + 2;
			topIndex = initIndex;
		}
		for (int index = initIndex; index <= topIndex; index ++) {
			ItemMenuRight itemMenuRight = mData.get(index);
			itemMenuRight.setSelected(false);
			mData.set(index, itemMenuRight);
		}
		return mData;
	}
	/**
	 * Converts the ISO code to its US English language name for the clearance filter, e.g. "de"
	 * becomes "German", shows the code upper-cased and persists the whole JSON.
	 */
	private void saveCurrentLanguage(String iso){
		mLanguageClearances.HomeFilter = iso;
		catalogsService.setClearanceFilter(new Locale( mLanguageClearances.HomeFilter.toLowerCase()).getDisplayName(Locale.US));
		languageTV.setText(mLanguageClearances.HomeFilter.toUpperCase());
		
		SharedPreferences preferences = getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE);
		preferences.edit().putString("languageJson", gson.toJson(mLanguageClearances)).commit();
		
	}
	/**
	 * Adds an icon to the right of the text in the last row, the "more content" entry.
	 */
	class LanguageAdapter extends ListAdapterMenuRight {
		public LanguageAdapter(Context context) {
			super(context);
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			View retView = super.getView(position, convertView, parent);
			// The isAdded check keeps getResources from being called once the fragment is
			// detached.
			if (position == this.getCount() - 1 && isAdded() ) {
				ListAdapterMenuRight.ViewHolder holder = (ListAdapterMenuRight.ViewHolder) retView.getTag();
				Drawable image = getResources().getDrawable(R.drawable.ic_more_item);
				int h = image.getIntrinsicHeight();
				int w = image.getIntrinsicWidth();
				image.setBounds(0, 0, w, h);
				holder.textView.setCompoundDrawables(null, null, image, null);
				// Wrap the text width so the icon sits right after the text
				holder.textView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
				// Padding in pixels between the text and the icon.
				holder.textView.setCompoundDrawablePadding(15);
			}
			return retView;
		}
	}

	/**
	 * Caches the child views of a recycled tile so findViewById runs only when a tile is first
	 * inflated.
	 */
	private static class ViewHolder {
		ProgressBar progressBar;
		ImageView cartIcon;
		ImageView image;
		TextView progressText;
	}

	/**
	 * Stencil CustomCatalogAdapter implementation of list catalogs
	 */
	public class CustomCatalogAdapter extends BaseAdapter {
		
		/**
		 * Backing list; swap() replaces its contents.
		 */
		private final List<Catalog> catalogs = new ArrayList<Catalog>();
		private ImageCacheService cacheService;
		private OnClickListenerImpl listener = new OnClickListenerImpl();
		private Context ctx;

		public CustomCatalogAdapter(Context context) {
			cacheService = new ImageCacheService(context, R.drawable.document_thumbnail_default);
			this.ctx = context;
		}

		public int getCount() {
			return catalogs.size();
		}

		public Catalog getItem(int position) {
			return catalogs.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View view, ViewGroup parent) {

			// Read for each tile so the label shows paused or downloading.
			boolean isPaused = feedingModule.getFeedService().isPausedDownload;
			
			ViewHolder holder;

			if (view == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				view = inflater.inflate(R.layout.stencil_item_catalog, parent, false);
				holder.progressBar = (ProgressBar) view.findViewById(R.id.stencil__catalog_progressbar);
				holder.image = (ImageView) view.findViewById(R.id.stencil__catalog_image);
				holder.cartIcon = (ImageView) view.findViewById(R.id.stencil__catalog_image_icon);
				holder.progressText = (TextView) view.findViewById(R.id.stencil__catalog_title_progress);
				holder.progressBar.setIndeterminate(true);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			// Recreates the cache service when it has no default image.
			Bitmap tmp = cacheService.getDefaultImage();
			if (tmp == null )
				cacheService = new ImageCacheService(ctx, R.drawable.document_thumbnail_default);

			Catalog catalog = getItem(position);
			// Strips the "Name:" prefix, e.g. "Name: Spring" becomes "Spring".
			String titleCatalog = catalog.getContent().custom1.replaceAll("Name:", "").trim();
			
			String contentPath = catalog.getContent().contentPath;
			String preview = catalog.getPreviewImagePath();
			boolean dynamic = catalog.isDynamic();
			boolean bookdynamic = catalog.isBookDynamic();
			boolean bookproducts = catalog.isBookWithProducts();
			float progress = catalog.getDownloadProgress();

			String assetType = catalog.getContent().custom4;
			Asset asset = catalog.getContent();

			if (!dynamic && !bookdynamic && !bookproducts) {
				holder.cartIcon.setVisibility(View.GONE);
			} else {
				holder.cartIcon.setVisibility(View.VISIBLE);
			}

			ImageCacheRequest imageJob;
			
			// Assets whose custom4 contains "StartAt" are catalogs; without a preview they use the
			// first thumbnail inside the unpacked folder, e.g. "/x/book.ziplf" becomes
			// "/x/book_zip/1T.jpglf".
			if (assetType.contains("StartAt")) {

				if (preview == null || (preview!=null && preview.length()==0) ){
					if (contentPath!=null)
	                    preview = contentPath.replace(".ziplf", "_zip") + File.separator+ "1T.jpglf";
				}
				
				imageJob = new ImageCacheRequest(cacheService, preview );

			}else 
				if ( asset!= null && preview!=null && !preview.equals("")) {
					Resource resource = Resource.create(Type.DOCUMENT,  asset, false, "", preview);
					imageJob = new ImageCacheRequest(cacheService, resource.getPreviewImagePath() );
				}	
				else
					imageJob = new ImageCacheRequest(cacheService, "");

			// The tag is set before the listener is created, because ImageCacheListener records it
			// as the key to match when the bitmap arrives.
			holder.image.setTag(catalog);
			Bitmap bmp = imageJob.getCache();

			// On a cache miss the default image is shown at once and the real one is loaded on the
			// thread pool.
			if (bmp == null) {
				holder.image.setImageBitmap(cacheService.getDefaultImage());
				mThreadPool.submit(imageJob, new ImageCacheListener(holder.image));
			} else
				holder.image.setImageBitmap(bmp);

			// A progress below 1 means the catalog is still downloading; otherwise the title is
			// shown and progress is pinned to 1.
			if (progress < 1f) {
				if (isPaused)
				   holder.progressText.setText(getResources().getString(R.string.stencil__catalog_paused));
				else
			       holder.progressText.setText(getResources().getString(R.string.stencil__catalog_download));
					
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.progressText.setVisibility(View.VISIBLE);
				view.setClickable(true);
			} else {
				holder.progressBar.setVisibility(View.INVISIBLE);
				holder.progressText.setVisibility(View.VISIBLE);
				holder.progressText.setText(titleCatalog);
				catalog.setProgress(1f);
				view.setClickable(false);
			}
			holder.image.setTag(catalog);
			// Clicks are handled on the image, not on the whole tile.
			holder.image.setOnClickListener(listener);
			return view;
		}

		public void swap(List<Catalog> newCatalogs) {
			catalogs.clear();
			if (newCatalogs != null) {
				catalogs.addAll(newCatalogs);
			}
			notifyDataSetChanged();
		}

		/**
		 * OnClickListener implementation for catalogs list items.
		 */
		private class OnClickListenerImpl implements View.OnClickListener {

			public void onClick(View view) {
				Catalog catalog = (Catalog) view.getTag();
				String name=catalog.getContent().assetId;
				
				// Drops the last six characters of assetId to get the catalog id, e.g. a
				// 10-character id gives its first 4; the full id is still used for setAsReaded.
				String catalogName = name.substring(0,name.length() - 6);
				
				String contentPath = catalog.getContent().contentPath;
				String preview = catalog.getPreviewImagePath();
				boolean bookdynamic = catalog.isBookDynamic();
				boolean bookproducts = catalog.isBookWithProducts();
				boolean bookresources = catalog.hasReources();
				boolean downloading = catalog.isDownloading();
				boolean dynamic = catalog.isDynamic();
				
				boolean containsProducts = true;
				String assetType = catalog.getContent().custom4;

				// Only catalogs that carry products are checked; others count as having products.
				if (bookdynamic || bookproducts || dynamic)
					containsProducts = containsProductInCatalog(catalogName);

				// Opens only when not downloading, with a content path and with products; any
				// failing condition shows the same no-products dialog.
				if (!downloading && contentPath != null && containsProducts) {

					if (assetType.contains("StartAt")) {

						Bundle args = new Bundle();
						args.putString("catalogId", catalogName);
						args.putString("title", catalog.getContent().custom1.replaceAll("Name:", "").trim());
						args.putString("name", catalogName);
						args.putString("file", contentPath);
						args.putString("preview", preview);
						args.putBoolean("bookdynamic", bookdynamic);
						args.putBoolean("bookproduct", bookproducts);
						args.putBoolean("bookresources", bookresources);
						args.putBoolean("dynamic", dynamic);
						args.putInt("productscount", catalogProductsCount);
						Intent catalogActivity = null;

						// Gallery is used when not dynamic and either not book-dynamic or on a
						// tablet; every other case uses DynamicCatalogActivity.
						if (!dynamic && (!bookdynamic || getResources().getBoolean(R.bool.isTablet)))
							catalogActivity = new Intent(getActivity(), Gallery.class);
						else
							catalogActivity = new Intent(getActivity(), DynamicCatalogActivity.class);

						catalogActivity.putExtras(args);
						
						startActivity(catalogActivity);
						

					} else {

						Bundle extra = new Bundle();
						extra.putString("path", contentPath);

						// Non-catalog assets pick a viewer by the "lf"-suffixed extension in the
						// path; anything else goes to Utils.openFile.
						if (contentPath.contains(".mp4lf") || contentPath.contains(".movlf")) {
							Intent videoActivity = new Intent(getActivity(), VideoViewActivity.class);
							videoActivity.putExtras(extra);
							startActivity(videoActivity);

						} else if (contentPath.contains(".pdflf")) {
							
							Intent pdfActivity = new Intent(getActivity(), PDFViewActivity.class);
							pdfActivity.putExtras(extra);
							startActivity(pdfActivity);

						} else if (contentPath.contains(".pnglf") || contentPath.contains(".jpglf")) {
							
							Intent imageActivity = new Intent(getActivity(), ImageViewActivity.class);
							imageActivity.putExtras(extra);
							startActivity(imageActivity);

						} else {
					        // Passes the text after the first colon of custom9 as the tag, e.g.
					        // "type:abc" gives "abc"; with no colon, or a colon at index 0, the
					        // tag stays empty.
					        int index = catalog.getAsset().custom9.indexOf(":");
							String tag = "";
				        	if ( index > 0 )
				        		tag = catalog.getAsset().custom9.substring(index+1, catalog.getAsset().custom9.length());
							Utils.openFile(getActivity(), contentPath, tag, null, null);

						}
					}

					catalogsService.setAsReaded(name);
					ttaService.sendLog("ViewContent", ttaTitle, catalogName, "", contentPath, "");
					ttaService.sendLog("UseFeature", "Catalog", catalogName, "action=thumbnails;", "", "");

				} else {
					showSimpleDialog( null , getResources().getString( R.string.stencil__catalog_no_products_found));
				}

			}
		}

	}

	/** image listener */
	class ImageCacheListener implements Runnable, FutureListener<Bitmap> {

		/**
		 * Set when the load finishes and read on the UI thread in run().
		 */
		private Future<Bitmap> mFuture;
		final ImageView image;
		final Object key;

		ImageCacheListener(ImageView image) {
			this.image = image;
			// Stores the catalog the view showed when the load began; a recycled view gets a
			// different tag, so a late bitmap is not applied to it.
			this.key = image.getTag();
		}

		@Override
		public void onFutureDone(Future<Bitmap> future) {
			this.mFuture = future;
			try {
				// Moves to the UI thread; if the fragment has no activity by then, the exception
				// is swallowed and the bitmap is dropped.
				getActivity().runOnUiThread(this);
			}catch(Exception exception){
				//Do nothing
			}
		}

		// runs on UI thread
		@Override
		public void run() {
			// Identity comparison with the key recorded at construction.
			if (image.getTag() == key)
				image.setImageBitmap(mFuture.get());
		}
	}
	
	/**
	 * Runs mStatusChecker and delivers DownloadReceiver results on the thread that created the
	 * fragment.
	 */
	private Handler mHandler = new Handler();    
	private int mInterval = 10000; // 10 seconds
	private Runnable mStatusChecker = new Runnable() {
	       @Override 
	       public void run() {
	            // Hides the status views when lastTimeMillis is over 15 s old or nothing set
	            // checked since the last tick, then resets both; e.g. after an update at t=0 the
	            // 10 s tick skips and the 20 s tick hides them.
	            if (System.currentTimeMillis() - lastTimeMillis > 15000 || !checked ) {
	            	boolean isPaused = feedingModule.getFeedService().isPausedDownload;
					 
					if ( isPaused ){
						progressBarImage.setImageResource(R.drawable.play);
						progressBarImage.setVisibility(View.INVISIBLE);
						progressBar.setVisibility(View.INVISIBLE);
						textSync.setVisibility(View.INVISIBLE);
			        } else {
			        	textSync.setVisibility(View.INVISIBLE);
			        	progressBar.setVisibility(View.INVISIBLE);
			        	progressBarImage.setVisibility(View.INVISIBLE);
		        	}
	            	lastTimeMillis = 0;
					checked = false;
	            	
	            }
	           // Reschedules itself every mInterval until onPause removes the callback.
	           mHandler.postDelayed(mStatusChecker, mInterval);
	       }
	};

	/**
	 * Receives progress from CatalogsService and ResourcesService through registerResultReceiver.
	 */
	private class DownloadReceiver extends ResultReceiver {
		public DownloadReceiver(Handler handler) {
			super(handler);
		}
		
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);
			if ( isAdded() ) {
				boolean isPaused = feedingModule.getFeedService().isPausedDownload;
				String textToShow = textSync.getText().toString();
				// Result 8344 carries a float "progress" and an int "speed"; a percent from 1 to
				// 98 shows both, e.g. 0.5 shows 50.
				if ( resultCode  == 8344 ) {
					checked = true;
					float progress = resultData.getFloat("progress");
					int speed = resultData.getInt("speed");
					int progressBarStatus = Float.valueOf(progress * 100).intValue();				    
					if (progressBarStatus > 0 && progressBarStatus < 99) {
						textToShow = getResources().getString(R.string.stencil__catalogs_down_catalog, progressBarStatus, speed);
						// The first slow report shows a dialog and later ones show a toast.
						if ( speed < MIN_SPEED ) {
							if ( !slowConnectionDialogShowed ) {
								slowConnectionDialogShowed = true;
						        showSimpleDialog( getResources().getString(R.string.stencil__catalogs_slow_connection_title) , 
						              getResources().getString( R.string.stencil__catalogs_slow_connection ) );
							} else
							    Toast.makeText(getActivity(), getResources().getString(R.string.stencil__catalogs_slow_connection_title, speed), Toast.LENGTH_LONG ).show();		
						}
				    } else {
				    	if ( mobileLibraryService.isConciliationMode() )
                            textToShow = getResources().getString( R.string.stencil__catalogs_reconcile_in_progress);
				        else
				        	textToShow = getResources().getString( R.string.stencil__catalogs_sync_in_progress);
				    }
				} else if ( resultCode == 8345 ) {
					// Result 8345 carries a ResourcesNotification under "progress"; outside 1..98
					// the percent is clamped to 0..100 and shown without the speed.
					ResourcesNotification downloadProgress = (ResourcesNotification) resultData.getSerializable("progress");
					int speed = resultData.getInt("speed");
					String type = downloadProgress.getType();
					type = type.substring(0, 1).toUpperCase(Locale.getDefault()) + type.substring(1).toLowerCase(Locale.getDefault());
					int progress = Float.valueOf(downloadProgress.getDownloadingPercentage() * 100).intValue();
					if (progress > 0 && progress < 99) {
						textToShow = getResources().getString(R.string.stencil__catalogs_down_generic_res_speed, type, progress, speed);
						if ( speed < MIN_SPEED ) {
							if ( !slowConnectionDialogShowed ) {
								slowConnectionDialogShowed = true;
						        showSimpleDialog( getResources().getString( R.string.stencil__catalogs_slow_connection_title) ,
						        		getResources().getString( R.string.stencil__catalogs_slow_connection));
							} else
							    Toast.makeText(getActivity(), getResources().getString( R.string.stencil__catalogs_slow_connection_title, speed), Toast.LENGTH_LONG ).show();						
						}
					} else {
						progress =  Math.min(progress, 100);
						if (progress < 0)
							progress = 0;
						textToShow = getResources().getString(R.string.stencil__catalogs_down_generic_res, type, progress);
					}
				}
				// The view states are refreshed for every result code, while the text changes only
				// for the two known codes.
				if ( isPaused ){
					progressBarImage.setImageResource(R.drawable.play);
					progressBarImage.setVisibility(View.INVISIBLE);
					progressBar.setVisibility(View.INVISIBLE);
					textSync.setVisibility(View.INVISIBLE);
		        }else{
		        	progressBarImage.setImageResource(R.drawable.pause);
		        	progressBarImage.setVisibility(View.INVISIBLE);
		        	progressBar.setVisibility(View.VISIBLE);
					textSync.setVisibility(View.VISIBLE);
		        }
				textSync.setText(textToShow);
			}
		}
		
	}
	
	/**
	 * Toggles downloads: the views change first, then the feed service resumes or pauses, and the
	 * grid is refreshed so tile labels switch between paused and downloading; a
	 * DataAccessException is only printed and the views stay changed.
	 */
	public View.OnClickListener onClickListener = new View.OnClickListener() {
	    @Override
	    public void onClick(View vv) {
	    	boolean isPaused = feedingModule.getFeedService().isPausedDownload;
	    	try {
				if ( isPaused ){
					progressBarImage.setImageResource(R.drawable.pause);
					progressBar.setVisibility(View.VISIBLE);
					textSync.setVisibility(View.VISIBLE);
					feedingModule.getFeedService().resumeDownloads();
		        }else{
		        	progressBarImage.setImageResource(R.drawable.play);
		        	progressBar.setVisibility(View.INVISIBLE);
					textSync.setVisibility(View.INVISIBLE);
					feedingModule.getFeedService().pauseDownloads();
		        }
				adapter.notifyDataSetChanged();
			} catch (DataAccessException e) {
				e.printStackTrace();
			}
	    }
	};



}
