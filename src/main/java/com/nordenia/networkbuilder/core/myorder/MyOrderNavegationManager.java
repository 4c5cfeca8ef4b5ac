/*
 * Walks an ordered list of fragment class names read from string-array resources, creating the
 * next fragment by reflection, and keeps one JSON string for the flow in the default shared
 * preferences. The names array and the titles array are paired by index, so the title at position
 * i belongs to the fragment at position i. A fragment is located by its exact runtime class name,
 * so an instance of a subclass of a listed class is not found.
 */
package com.nordenia.networkbuilder.core.myorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.nordenia.stencil.lib.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;

@SuppressWarnings("rawtypes")
public class MyOrderNavegationManager {

	private static final String JSON_DATA_KEY = "jsondata_myorder";
	
	private Context context;
	private ArrayList<String> fragmentList;
	private ArrayList<String> fragmentTitlesList;
	
	public MyOrderNavegationManager(Context context) {
		this.context = context;
		
		String[] fragmentArray = this.context.getResources().getStringArray(R.array.myorder_fragments);
		String[] fragmentTitlesArray = this.context.getResources().getStringArray(R.array.myorder_fragments_titles);
		
		this.fragmentList = new ArrayList<String>(Arrays.asList(fragmentArray));
		this.fragmentTitlesList = new ArrayList<String>(Arrays.asList(fragmentTitlesArray));
	}
	
	
	public Fragment next(Fragment current) throws ClassNotFoundException, InstantiationException, IllegalAccessException, JSONException {
		Fragment fragment = null;
		
		int nextIndex = 0;
		if(current!=null) {
			
			int indexOfCurrent = this.fragmentList.indexOf(current.getClass().getName());
			if(indexOfCurrent==(-1)) {
				return fragment;
			}
			
			// siguiente indice
			nextIndex = indexOfCurrent + 1;
			
		}
		
		// A null current starts at index 0, and an unlisted current has already returned null.
		// Stepping past the last entry also gives null: with three names and current at index 2,
		// nextIndex is 3, and 3 is not less than the size of 3.
		if(this.fragmentList.size()>nextIndex) {
			String fragmentName = this.fragmentList.get(nextIndex);
			
			@SuppressWarnings("unchecked")
			Class<? extends Fragment> fragmentClassName = (Class<? extends Fragment>) Class.forName(fragmentName);				
			// The listed class needs a public no-argument constructor; otherwise the reflective
			// exceptions reach the caller.
			fragment = fragmentClassName.newInstance();
		}
		
		return fragment;
	}
	
	public String getJsonData() {
		// Returns "{}" when nothing has been stored under the key yet.
		return PreferenceManager.getDefaultSharedPreferences(this.context).getString(JSON_DATA_KEY, "{}");
	}
	
	public void setJsonData(String jsonData) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putString(JSON_DATA_KEY, jsonData);
		// commit writes synchronously, so the value is persisted by the time this method returns.
		prefEditor.commit();
	}
	
	public String getFragmentTitle(Fragment current) {
		
		String myFragmentTitle = null;
		
		// current must be non-null because getClass is called on it.
		int indexOfCurrent = this.fragmentList.indexOf(current.getClass().getName());
		// The titles array must have at least as many entries as the fragment array, or get throws
		// for the higher indices.
		if(indexOfCurrent!=(-1)) myFragmentTitle = this.fragmentTitlesList.get(indexOfCurrent);
		
		return myFragmentTitle;
	}
	
}
