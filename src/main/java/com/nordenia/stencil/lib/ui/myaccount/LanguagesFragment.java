/*
 * Lets the subscriber choose which languages they hold clearances for and sends the choice to the
 * authenticator service. onViewCreated builds one checkbox per configured language code in sorted
 * order, pre-checks those already granted and splits them over a left and a right column.
 * onCheckedChanged keeps a running count of checked boxes. Save checks that count against one and
 * the configured maximum, then a SubscribeTask turns the boxes into a JSON array of Assign/Remove
 * entries, stores the updated language settings and pops the fragment. The columns, langIsos and
 * languages share one index order that the save step relies on.
 */
package com.nordenia.stencil.lib.ui.myaccount;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVO;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.account.entity.LanguageClearances;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.widget.DialogError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.util.RoboAsyncTask;

public class LanguagesFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener{
	private static final String EMAIL = "ARG_EMAIL";
	private static final String NAME = "ARG_NAME";
	private String subscriberEmail;
	private String subscriberName;
	/**
	 * Language settings read from the "Session" preferences; saving rebuilds their downloadable
	 * list and may change their home filter.
	 */
	private LanguageClearances mLanguageClearances;
	/**
	 * Number of checked boxes, raised by pre-checked clearances and kept current by
	 * onCheckedChanged.
	 */
	private int selectedLanguages=0;
	private int maxLanguages;
	private String[] langIsos;
	/**
	 * English names of the languages, parallel to langIsos, used as the Realm of each clearance
	 * sent on save.
	 */
	private List<String> languages;
	@Inject private AuthenticatorService mAuthenticatorService;
	private LinearLayout langagesLinearLayoutLeft;
	private LinearLayout langagesLinearLayoutRight;


	public static LanguagesFragment createInstance(final String subscriberEmail, final String subscriberName) {
		final LanguagesFragment fragment = new LanguagesFragment();
		final Bundle args = new Bundle();
		args.putString(EMAIL, subscriberEmail);
		args.putString(NAME, subscriberName);
		fragment.setArguments(args);
		return fragment;
	}

	
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		final Bundle args = getArguments();
		subscriberEmail = args.getString(EMAIL);
		subscriberName = args.getString(NAME);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__fragment_myaccount_languages, container, false);
	}

	
	

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        final Context activity = getActivity();
		// Starts as an empty list, so if fetching clearances throws, the loop below checks no box.
		ClearanceLevelVOList clearances = new ClearanceLevelVOList();
		try {
			clearances = mAuthenticatorService.getClearances();
		} catch (Exception e) {
			e.printStackTrace();
		}
		langIsos = activity.getResources().getStringArray(R.array.STENCIL_LANGUAGE_CODES);
		// Sorting fixes the order shared by the checkboxes, languages and the save step's index
		// lookups.
		Arrays.sort(langIsos);
		maxLanguages=getResources().getInteger(R.integer.STENCIL_MAX_LANGUAGES);
		
		final TextView titleTv=(TextView)view.findViewById(R.id.stencil__languages_title);
		titleTv.setText(getResources().getString(R.string.stencil__myaccount_language_selection, maxLanguages));
		
        langagesLinearLayoutLeft =(LinearLayout)view.findViewById(R.id.stencil__languages_layout_left);
        langagesLinearLayoutRight =(LinearLayout)view.findViewById(R.id.stencil__languages_layout_right);
		languages = new ArrayList<String>();

		int indexQuantity = 1;
		// The first half, rounded down, goes to the left column: with 5 codes, 2 go left and 3
		// right.
		int quantityLangIsos = langIsos.length / 2;
		for (String iso : langIsos) {
			final Locale locale = new Locale(iso);
			String dn;
			String dnAux;
			// EN_US uses the plain English locale with " USA" appended, so its English name is
			// "English USA" both for matching here and as the Realm sent on save.
			if (iso.equals("EN_US")) {
				final Locale englishLocale = new Locale("EN");
				languages.add(englishLocale.getDisplayLanguage(Locale.US) + " USA");
				dn = englishLocale.getDisplayName() + " USA";
				dnAux = englishLocale.getDisplayName(Locale.US) + " USA";
			} else {
				languages.add(locale.getDisplayLanguage(Locale.US));
				dn = locale.getDisplayName();
				dnAux = locale.getDisplayName(Locale.US);
			}
			dn = dn.substring(0, 1).toUpperCase() + dn.substring(1);
			
			// Create new Checkbox
			final CheckBox langCheckbox = (CheckBox) LayoutInflater.from(activity).inflate(R.layout.stencil__checkbox_language, null);
			langCheckbox.setText(dn);
			// Adds 20 dp of left padding converted to pixels with rounding: at density 1.5 that is
			// (int)(30.0 + 0.5) = 30 px.
			final float scale = getResources().getDisplayMetrics().density;
			langCheckbox.setPadding(langCheckbox.getPaddingLeft() + (int) (20.0f * scale + 0.5f),
					langCheckbox.getPaddingTop(), langCheckbox.getPaddingRight(),
					langCheckbox.getPaddingBottom());
			
			// Search if the present language is assigned
			for (ClearanceLevelVO clearance : clearances) {
				// Matches on the English display name (dnAux), not the localized name shown on the
				// checkbox.
				if (clearance.realm.equals(dnAux)) {
					langCheckbox.setChecked(true);
					selectedLanguages++;
					break;
				}
			}
			// The listener is attached only after the pre-check, so a pre-checked box is counted
			// once here and not again by onCheckedChanged.
			langCheckbox.setOnCheckedChangeListener(this);
						
			
			// Add the language in to langagesLinearLayout left or right
			if(indexQuantity<=quantityLangIsos){
				langagesLinearLayoutLeft.addView(langCheckbox);
			}else{
				langagesLinearLayoutRight.addView(langCheckbox);
			}
			indexQuantity++;			
		}
		
		
		final Button cancelBtn = (Button) view.findViewById(R.id.stencil__language_cancel_button);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});

		final Button saveBtn = (Button) view.findViewById(R.id.stencil__language_save_button);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Save needs at least one and at most maxLanguages boxes checked; otherwise an
				// error dialog is shown and nothing is sent.
				if (selectedLanguages < 1) { 
					DialogError.newInstance(getActivity(), getString(R.string.stencil__dialog_Error), getResources().getString(R.string.stencil__myaccount_language_error_one));
				} else if (!validQuantityLanguage()) { 
					DialogError.newInstance(getActivity(), getString(R.string.stencil__dialog_Error), getResources().getString(R.string.stencil__myaccount_language_selection, maxLanguages));
				} else {
					// Constructing the task is enough to start it.
					new SubscribeTask(activity);
				}
			}
		});
		
		final SharedPreferences preferences = getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE);
		final String json = preferences.getString("languageJson", "{}");
		// Read last, so mLanguageClearances is set before any save click can run; a missing entry
		// parses "{}" into an object with default fields.
		mLanguageClearances = gson.fromJson(json, LanguageClearances.class);		
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			selectedLanguages++;
		} else if( selectedLanguages>0 ){
			selectedLanguages--;
		}
	}
	
	private boolean validQuantityLanguage(){
		return (selectedLanguages <= maxLanguages);
	}
	
	/**
	 * Builds one clearance per checkbox, left column then right, with the language's English name
	 * as Realm, Ring "0" and Action Assign or Remove. Checked codes are collected again into
	 * DownloadableIsos. If the home filter's language is unchecked, the first checked language
	 * becomes the new home filter; when none is checked, it stays unchanged.
	 */
	private JSONArray createClarencesJsonArray() throws JSONException {
		mLanguageClearances.DownloadableIsos.clear();
		boolean clearHomeFilter=false;
		
		final JSONArray jsonClearances = new JSONArray();
		int indexLanguage=0;
		int i;
		// Create Clearances for the LangagesLinearLayoutLeft
		for (i=0; i<langagesLinearLayoutLeft.getChildCount();i++){
			CheckBox cb = (CheckBox) langagesLinearLayoutLeft.getChildAt(i);			
			final JSONObject jsonClearance = new JSONObject();
			jsonClearance.put("Realm", languages.get(indexLanguage));
			jsonClearance.put("Ring", "0");
			if (cb.isChecked()) {
				jsonClearance.put("Action", "Assign");
				// Left child i is language index i, since the left column holds the first codes.
				mLanguageClearances.DownloadableIsos.add(langIsos[i]);
			} else {
				jsonClearance.put("Action", "Remove");
				if (langIsos[i].equals(mLanguageClearances.HomeFilter)) {
					clearHomeFilter=true;					
				}
			}
			jsonClearances.put(jsonClearance);
			indexLanguage++;
		}
		// Index of the first right-column language, equal to the left column's child count.
		int initIndex=indexLanguage;
		// Create Clearances for the LangagesLinearLayoutRight 
		for (i=0; i<langagesLinearLayoutRight.getChildCount();i++){
			CheckBox cb = (CheckBox) langagesLinearLayoutRight.getChildAt(i);			
			final JSONObject jsonClearance = new JSONObject();
			jsonClearance.put("Realm", languages.get(indexLanguage));
			jsonClearance.put("Ring", "0");
			if (cb.isChecked()) {
				jsonClearance.put("Action", "Assign");
				// Right children continue the shared index, so langIsos[indexLanguage] is this
				// box's code.
				mLanguageClearances.DownloadableIsos.add(langIsos[indexLanguage]);
			} else {
				jsonClearance.put("Action", "Remove");
				if (langIsos[indexLanguage].equals(mLanguageClearances.HomeFilter)) {
					clearHomeFilter=true;					
				}
			}
			jsonClearances.put(jsonClearance);
			indexLanguage++;
		}
		
		// Update the home filter of the clearnaces 
		if(clearHomeFilter){
           // Example: codes [de, en, fr, it] split as [de, en] and [fr, it]. If fr was the home
           // filter and only it stays checked, the left search returns -1 and the right one
           // returns 2 + 1 = 3, giving it.
           int position= getPositionHomeFilter(langagesLinearLayoutLeft, 0) ;
           if(position>=0){
        	   mLanguageClearances.HomeFilter = langIsos[position];
           }else{           
              position= getPositionHomeFilter(langagesLinearLayoutRight, initIndex) ;
        	  if(position>=0){
        	    mLanguageClearances.HomeFilter = langIsos[position];
        	  }
           }			
		}
		return jsonClearances;
	}
	
	// Returns the language index of the first checked box in the layout, or -1 if none is checked
	private int getPositionHomeFilter(LinearLayout langagesLinearLayout, int initIndex){
		int position = -1;
		for (int i=0; i<langagesLinearLayout.getChildCount();i++){
			CheckBox cb = (CheckBox) langagesLinearLayout.getChildAt(i);	
			if (cb.isChecked()) {
				position = initIndex + i;
				break;				
			}				
		}
		return position;
	}
	
	private class SubscribeTask extends RoboAsyncTask<String> {
		private DialogFragment progress;

		public SubscribeTask(Context context) {
			super(context);

			// The task runs on its own new single-thread executor as soon as it is constructed.
			Executor executor = Executors.newSingleThreadExecutor();
			executor.execute(future()); // Start this task immediately on a single thread executor.
		}

		@Override
		public String call() throws Exception {
			// Runs off the main thread. Preferences are written only after setupClearances
			// returns, so an exception skips the write and goes to onException; commit finishes
			// the write before success is reported.
			mAuthenticatorService.setupClearances(subscriberEmail, subscriberName, createClarencesJsonArray());
			SharedPreferences preferences = getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE);
			preferences.edit().putString("languageJson", gson.toJson(mLanguageClearances)).commit();
			return null;
		}

		@Override
		protected void onPreExecute() {
			progress = MyProgressDialogFragment.newInstance("");
			showDialogOnTop(progress);
		}
		
		@Override
		protected void onSuccess(String msg) {
			dismissDialogOnTop(progress);
			// Returns to the previous screen only after a successful save.
			getFragmentManager().popBackStack();
		}

		@Override
		protected void onException(Exception e) {
			dismissDialogOnTop(progress);
			String title = getContext().getString(R.string.stencil__dialog_Error);
			DialogError.newInstance(getContext(), title, e.getMessage());
		}
		
	}
	
}
