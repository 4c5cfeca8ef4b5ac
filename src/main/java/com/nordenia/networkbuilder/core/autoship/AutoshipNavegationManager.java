/*
 * Drives a step-by-step autoship flow whose steps are fragment class names in a string-array
 * resource, with a parallel titles array. next() finds the current fragment's class name in that
 * list and reflectively builds a fresh instance of the following entry. getFragmentTitle() uses
 * the same position to pick a title. The flow's JSON text is kept in default shared preferences
 * under one key, so it outlives the fragments being swapped.
 */
package com.nordenia.networkbuilder.core.autoship;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.nordenia.stencil.lib.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;

public class AutoshipNavegationManager {

    private static final String JSON_DATA_KEY = "jsondata_autoship";
    public static final String AUTOSHIP_ORDERS_TAG = "AUTOSHIP_ORDERS_TAG";
    public static final String PLACE_AUTOSHIP_TAG = "PLACE_AUTOSHIP_TAG";

    private Context context;
    private ArrayList<String> fragmentList;
    private ArrayList<String> fragmentTitlesList;

    public AutoshipNavegationManager(Context context)
    {
        this.context = context;
        // The two arrays are matched by index, so the titles array must be in the same order and
        // at least as long as the fragments array.
        String [] fragmentArray = this.context.getResources().getStringArray(R.array.autoship_fragments);
        String[] fragmentTitlesArray = this.context.getResources().getStringArray(R.array.autoship_fragments_titles);
        fragmentList =  new ArrayList<>(Arrays.asList(fragmentArray));
        fragmentTitlesList = new ArrayList<>(Arrays.asList(fragmentTitlesArray));
    }

    /**
     * Null gives the first step; for steps [A, B, C] and current B (index 1) it returns a new C,
     * and from C it returns null. Reflection errors reach the caller, and each listed class needs
     * a public no-arg constructor.
     */
    public Fragment next(Fragment current)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException, JSONException {
        Fragment fragment = null;
        int nextIndex = 0;
        if(current != null) {
            int indexOfCurrent = fragmentList.indexOf(current.getClass().getName());
            // Matching uses the exact class name, so a fragment not in the list ends the flow with
            // null instead of restarting it.
            if(indexOfCurrent == -1){
                return fragment;
            }
            nextIndex = indexOfCurrent + 1;
        }

        if(fragmentList.size() > nextIndex)
        {
            String fragmentName = fragmentList.get(nextIndex);
            Class<?> fragmentClassName = Class.forName(fragmentName);
            fragment = (Fragment) fragmentClassName.newInstance();
        }

        return fragment;
    }

    public String getJsonData()
    {
        // Yields "{}" until setJsonData has stored something.
        return PreferenceManager.getDefaultSharedPreferences(context).
                getString(JSON_DATA_KEY, "{}");
    }

    public void setJsonData(String jsonData)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString(JSON_DATA_KEY, jsonData);
        // commit() writes synchronously, so a following getJsonData sees the new value.
        prefEditor.commit();
    }
    public String getFragmentTitle(Fragment current) {
        int indexOfCurrent = fragmentList.indexOf(current.getClass().getName());
        if(indexOfCurrent == -1){
            return null;
        }
        return fragmentTitlesList.get(indexOfCurrent);
    }
}
