/*
 * Drives checkout step navigation from two string-array resources. One lists fragment class names,
 * which are instantiated by reflection for a position; the other lists the matching toolbar
 * titles. Both are indexed by the same position, so the arrays must have equal length and order.
 * Checkout JSON is also kept in the default shared preferences under "jsondata", so it outlives
 * any single step.
 */
package com.nordenia.partyplanning.core.checkout;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.nordenia.stencil.lib.R;

import java.util.ArrayList;
import java.util.Arrays;

public class CheckOutNavigationManager {
    // Field of class
    private Context mContext;
    private ArrayList<String> mFragmentList;
    private ArrayList<String> mFragmentTittleList;
    private static final String JSON_DATA_KEY = "jsondata";

    public CheckOutNavigationManager(Context context) {
        mContext = context;

        String[] fragmentArray = context.getResources().getStringArray(R.array.cashcarry_check_out_fragments);
        String[] fragmentTitlesArray = context.getResources().getStringArray(R.array.cashcarry_order_fragments_titles);

        mFragmentList = new ArrayList<>(Arrays.asList(fragmentArray));
        mFragmentTittleList = new ArrayList<>(Arrays.asList(fragmentTitlesArray));
    }


    //Methods to manage preferences to save data
    public String getJsonData() {
        // Returns "{}" when nothing has been saved yet.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString(JSON_DATA_KEY, "{}");
    }

    public void setJsonData(String jsonData) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString(JSON_DATA_KEY, jsonData);
        // apply() writes to disk in the background. getJsonData sees the new value at once.
        prefEditor.apply();
    }

    /**
     * Return the current tool bar title from the XML arrays
     */
    public String getFragmentTitle(int currentPosition) {
        // Throws IndexOutOfBoundsException for a position outside the titles array.
        return mFragmentTittleList.get(currentPosition);
    }

    /**
     * Instantiates the fragment whose class name is at the given position, or returns null on failure
     */
    public Fragment getFragmentPosition(int nextFragment) {
        String fragmentName = mFragmentList.get(nextFragment);
        Class<?> FragmentClassName;
        try {
            // Needs a fully qualified class name with a public no-argument constructor. Any
            // failure is printed and yields null, which the caller must handle.
            FragmentClassName = Class.forName(fragmentName);
            return (Fragment) FragmentClassName.newInstance();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean isLastFragment(int nextFragment) {
        // True when the position is one past the last index. For example, with 4 fragments this is
        // position 4.
        return mFragmentList.size() == nextFragment;
    }

}
