/*
 * Moves forward and back through an enrollment flow whose fragment class names and titles are two
 * string-array resources matched by position. next() and prev() look up the current fragment's
 * class name and reflectively create a fresh instance of the neighbouring entry. They return null
 * at either end, for a fragment not in the list, or when creation fails. The flow's JSON is stored
 * in default shared preferences under its own key, apart from the order flows' keys, so each flow
 * keeps separate saved data.
 */
package com.nordenia.networkbuilder.core.cashcarry;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.nordenia.stencil.lib.R;

import java.util.ArrayList;
import java.util.Arrays;

public class EnrollNavegationManager {

    private static final String JSON_DATA_KEY = "jsondata_cashcarry_enroll";

    private Context context;
    private ArrayList<String> fragmentList;
    private ArrayList<String> fragmentTitlesList;

    public EnrollNavegationManager(Context context)
    {
        this.context = context;
        String [] fragmentArray = this.context.getResources().getStringArray(R.array.cashcarry_enroll_fragments);
        String[] fragmentTitlesArray = this.context.getResources().getStringArray(R.array.cashcarry_enroll_fragments_titles);
        fragmentList =  new ArrayList<>(Arrays.asList(fragmentArray));
        fragmentTitlesList = new ArrayList<>(Arrays.asList(fragmentTitlesArray));
    }


    /**
     * Null gives the first step; for [A, B, C] and current B it returns a new C, and from C it
     * returns null.
     */
    public Fragment next(Fragment current)
    {
        int nextIndex = 0;
        if(current != null) {
            int indexOfCurrent = fragmentList.indexOf(current.getClass().getName());
            if(indexOfCurrent == -1){
                return null;
            }
            nextIndex = indexOfCurrent + 1;
        }

        if(fragmentList.size() > nextIndex)
        {
            String fragmentName = fragmentList.get(nextIndex);
            // A missing class or a class without a public no-arg constructor is printed and turned
            // into a null result, so callers must check for null.
            try {
                Class<?> fragmentClassName = Class.forName(fragmentName);
                return (Fragment)fragmentClassName.newInstance();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Null also gives the first step because prevIndex stays 0; for current B it returns a new A,
     * and from A the index becomes -1 and null is returned.
     */
    public Fragment prev(Fragment current)
    {
        int prevIndex = 0;
        if(current != null) {
            int indexOfCurrent = fragmentList.indexOf(current.getClass().getName());
            if(indexOfCurrent == -1){
                return null;
            }
            prevIndex = indexOfCurrent - 1;
        }

        if(prevIndex >= 0)
        {
            String fragmentName = fragmentList.get(prevIndex);
            try {
                Class<?> fragmentClassName = Class.forName(fragmentName);
                return (Fragment)fragmentClassName.newInstance();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getJsonData()
    {
        // Returns "{}" until setJsonData has stored something under this flow's key.
        return PreferenceManager.getDefaultSharedPreferences(context).
                getString(JSON_DATA_KEY, "{}");
    }

    public void setJsonData(String jsonData)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString(JSON_DATA_KEY, jsonData);
        // commit() finishes the write before returning; its boolean result is not used.
        prefEditor.commit();
    }

    /**
     * current must not be null because getClass is called on it; a fragment not in the list gives
     * null.
     */
    public String getFragmentTitle(Fragment current) {
        int indexOfCurrent = fragmentList.indexOf(current.getClass().getName());
        if(indexOfCurrent == -1){
            return null;
        }
        return fragmentTitlesList.get(indexOfCurrent);
    }

}
