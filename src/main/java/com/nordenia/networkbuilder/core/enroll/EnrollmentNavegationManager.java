/*
 * Walks the enrollment screens in the order of a string-array resource of fragment class names,
 * with a parallel array of titles at the same positions. next and prev locate the current fragment
 * by its class name and create the neighbour by reflection, so every listed class needs a public
 * no-argument constructor. Enrollment data is stored as one JSON string in the default shared
 * preferences.
 */
package com.nordenia.networkbuilder.core.enroll;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.nordenia.stencil.lib.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;

public class EnrollmentNavegationManager {

	private static final String JSON_DATA_KEY = "jsondata_enroll";
	private Context context;
	private ArrayList<String> fragmentList;
	private ArrayList<String> fragmentTitlesList;
	
	public EnrollmentNavegationManager(Context context){
		this.context = context;
		String[] fragmentArray = this.context.getResources().getStringArray(R.array.enroll_fragments);
		String[] fragmentTitlesArray = this.context.getResources().getStringArray(R.array.enroll_fragments_titles);

		this.fragmentList = new ArrayList<String>(Arrays.asList(fragmentArray));
		this.fragmentTitlesList = new ArrayList<String>(Arrays.asList(fragmentTitlesArray));
	}
	
	
	public Fragment next(Fragment current) throws ClassNotFoundException, InstantiationException, IllegalAccessException, JSONException
	{
		Fragment next = null;
		int pos = 0; // no current fragment: start at the first one
		if(current != null) {
			// A fragment whose class is not in the list gives -1 and a null result.
			pos = fragmentList.indexOf(current.getClass().getName()) ;
			if (pos == -1) return next;
			pos++;
		}
		
		// With three entries and current at index 2, pos becomes 3, so nothing is created and null
		// is returned.
		if(fragmentList.size() > pos){
			String fragment = fragmentList.get(pos);
			Class<?> clazz = Class.forName(fragment);
			next = (Fragment) clazz.newInstance();
		}		
		return next;
	}

	public Fragment prev(Fragment current) throws ClassNotFoundException, InstantiationException, IllegalAccessException, JSONException
	{
		Fragment next = null;
		int pos = 0;
		if(current != null){
			pos = fragmentList.indexOf(current.getClass().getName()) ;
			if (pos == -1) return next;
			pos--;
		}
		
		// At the first entry pos drops to -1, so null is returned; a null current gives the first
		// fragment, as in next.
		if(0 <= pos){
			String fragment = fragmentList.get(pos);
			Class<?> clazz = Class.forName(fragment);
			next = (Fragment) clazz.newInstance();
		}		
		return next;
	}		


	public String getJsonData() {
		// Defaults to an empty JSON object when nothing has been saved.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(JSON_DATA_KEY, "{}");
	}
	
	public void setJsonData(String data) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor prefEditor = preferences.edit();
		prefEditor.putString(JSON_DATA_KEY, data);
		// commit writes synchronously, so the value is stored before this method returns.
		prefEditor.commit();
	}	
	
	public String getFragmentTitle(Fragment current) {
		int index = fragmentList.indexOf(current.getClass().getName());
		// Titles are matched by position, so the title array must follow the same order as the
		// fragment array; current must not be null.
		if (index == -1) return null;
		
		return fragmentTitlesList.get(index);
		
	}
	
}
