/*
 * Form validation helpers: a regex check for names, an email check that calls Validator, accent
 * stripping, and batch validation of PopupEditText fields. getAllPopupEditTextFromView gathers the
 * fields under a layout in tree order, and check can then validate that list. Both check overloads
 * stop at the first failing field, focus it, then still validate the rest.
 */
package com.nordenia.stencil.lib.ui.util;

import android.view.View;
import android.view.ViewGroup;

import com.nordenia.leaplibrary.commons.utils.Validator;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ValidatorUtils
{	
	private static final String INVALIDCHARACTERS = "!$@#%*()[]{};:\"/?.><,~|`√Π£¢€•°×÷^=™®©§¶…&_\\π";
	
	private ValidatorUtils() {}
	
	/**
	 * Allows only ASCII letters, digits, Spanish accented vowels, ñ, ü, @, period, apostrophe and
	 * space; null or empty returns false.
	 */
	public static boolean isValidStringName(String name)
	{
		String regex = "^[A-Za-z@.0-9ñÑáéíóúÁÉÍÓÚüÜ' ]+$";
		return name!=null ? name.matches(regex) : false;
	}

	public static boolean isValidEmail(String email){

		return Validator.isValidMail(email);
	}
	
	/**
	 * Removes apostrophes, then decomposes to NFD so each accent becomes its own combining mark,
	 * which the pattern then deletes; "José" becomes "Jose".
	 */
	public static String replaceChar(String str) {

		String nfdNormalizedString = Normalizer.normalize(str.replaceAll("'", "").replaceAll("\ufffd", "a").replaceAll("\ufffd","\ufffd"), Normalizer.Form.NFD);
		// Strip the accents left as combining marks after decomposition
		Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
		return pattern.matcher(nfdNormalizedString).replaceAll("");
	}
	
	/**
	 * Returns true when some field failed, and false when all passed or the array is empty.
	 */
	public static boolean check(PopupEditText[] views, boolean focus)
	{
		boolean valid = true;

		int i;
		for (i = 0; i < views.length && valid; i++)
		{
			valid = views[i].validate();
		}
		
		if( ! valid )
		{
			// The loop adds one after the failing validate, so the failed field is at i-1.
			if (focus) views[i-1].requestFocus();

			// Fields after the failed one are still validated, so each shows its own state.
			while(i < views.length)
			{
				views[i++].validate();
			}
		}
		return !valid;
	}

	/**
	 * Unlike the array overload, this returns true only when every field passed; an empty list
	 * returns true.
	 */
	public static boolean check(List<PopupEditText> validables, boolean focus)
	{
		boolean valid = true;

		int i;
		for (i = 0; i < validables.size() && valid; i++)
		{
			valid = validables.get(i).validate();
		}

		if( ! valid )
		{
			if (focus) validables.get(i - 1).requestFocus();

			while(i < validables.size())
			{
				validables.get(i++).validate();
			}
		}

		return valid;
	}

	/**
	 * Walks the tree depth-first and collects fields in child order. A view that is not a group
	 * gives a list holding only itself if it is a PopupEditText, or an empty list otherwise.
	 */
	public static List<PopupEditText> getAllPopupEditTextFromView(View v) {

		if (v instanceof ViewGroup) {
			List<PopupEditText> result = new ArrayList<>();
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) {

				View child = vg.getChildAt(i);

				List<PopupEditText> viewArrayList = new ArrayList<>();
				if (v instanceof PopupEditText) {
					viewArrayList.add((PopupEditText)v);
				}

				viewArrayList.addAll(getAllPopupEditTextFromView(child));

				result.addAll(viewArrayList);
			}
			return result;
		}
		List<PopupEditText> list = new ArrayList<>();
		if (v instanceof PopupEditText) {
			list.add((PopupEditText)v);
		}
		return list;
	}


}
