/*
 * Static Android UI helpers with no shared state between calls. They find the current member's
 * corporate ID in the profile's subscribed accounts, and they cut dates to midnight to count
 * calendar days. Others show or hide the soft keyboard, pop fragments, and format dates and pixel
 * sizes. Both openFile overloads get their viewer intent from loadActivityFromMetadata, start it,
 * and send a TTAHelper log only after the start succeeds. If no activity can be found, they show
 * an alert and return false.
 */
package com.nordenia.stencil.lib.ui.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.SubscribedAccountVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.impl.entities.SubscribedAccount;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.resources.entity.Resource;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Utils
{
	/**
	 * Returns the corporate ID of the first subscribed account whose code equals the ACCOUNT_CODE
	 * string resource. It returns "" when no account matches or the profile service throws
	 * LeapException.
	 */
	public static String getCurrentMemberId(Context context, MobileLibraryManager mobileLibraryManager)
	{
		String memberId = "";
		SubscribedAccountVO suscribedAccountVO;
		Profile profile;
		List<SubscribedAccount> suscribedAccountVOList;

		try
		{
			profile = mobileLibraryManager.getProfileService().getCurrentProfile();

			// We need the Member
			suscribedAccountVOList = profile.subscribedAccounts;

			// The break stops at the first match, so later accounts with the same code are never
			// read.
			for(int index = 0; index < suscribedAccountVOList.size(); index++)
			{
				suscribedAccountVO = suscribedAccountVOList.get(index);

				if(suscribedAccountVO.getAccountCode().equals(context.getString(R.string.ACCOUNT_CODE)))
				{
					memberId = suscribedAccountVO.getCorporateId();
					break;
				}
			}
		}
		catch(LeapException ignore)
		{
			memberId = "";
		}

		return memberId;
	}

	/**
	 * Uses the default time zone, so the result is local midnight (00:00:00.000) of the day that
	 * holds the instant.
	 */
	public static Calendar getDatePart(long date) {
		Calendar cal = Calendar.getInstance(); // get calendar instance
		cal.setTimeInMillis(date);      // set cal to date
		cal.set(Calendar.HOUR_OF_DAY, 0);            // set hour to midnight
		cal.set(Calendar.MINUTE, 0);                 // set minute in hour
		cal.set(Calendar.SECOND, 0);                 // set second in minute
		cal.set(Calendar.MILLISECOND, 0);            // set millisecond in second

		return cal;                                  // return the date part
	}

	public static Calendar getDatePart(Date date) {
		return getDatePart(date.getTime());
	}

	/**
	 * Counts days by stepping the start's midnight forward one day until it is no longer before
	 * the end's midnight. For example, 23:00 on day 1 to 01:00 on day 3 gives 2. An end on or
	 * before the start day gives 0.
	 */
	public static int daysBetween(Date startDate, Date endDate) {
		Calendar sDate = getDatePart(startDate);
		Calendar eDate = getDatePart(endDate);
		int daysBetween = 0;
		while (sDate.before(eDate)) {
			// Adding a calendar day keeps the time of day, so the step stays on midnight even
			// where a day is not 24 hours long.
			sDate.add(Calendar.DAY_OF_MONTH, 1);
			daysBetween++;
		}
		return daysBetween;
	}

	/**
	 * The view must be non-null and attached, because its window token names the window whose
	 * keyboard is hidden.
	 */
	public static void hideKeyboard(View v) {

		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(),0);
	}

	/**
	 * A null view is ignored. A NullPointerException from the service lookup is printed, not
	 * thrown.
	 */
	public static void showKeyboard(View v) {
		if (v != null) {
			try {
				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a file URI and an explicit viewer intent with CLEAR_TOP. It returns true once the
	 * activity starts. If no activity handles the intent, it shows a non-cancelable OK dialog and
	 * returns false.
	 */
	public static boolean openFile(final Context context, final String filePath, TTAHelper ttaService, final Resource item) {

		boolean result = true;
		File fileToOpen = new File(filePath);
		if (!fileToOpen.exists()) {
		}

		Uri path = Uri.fromFile(fileToOpen);
		// The viewer activity class is declared in the manifest meta-data
		Intent viewerIntent = loadActivityFromMetadata(context, "com.nordenia.stencil.ViewerActivity");
		viewerIntent.setData(path);
		viewerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try {
			context.startActivity(viewerIntent);
			// The log is sent as soon as startActivity returns, and only when both the helper and
			// the item are given.
			if (ttaService != null && item != null) {
				ttaService.sendLog("CloseContent", item.getType().toString(), item.getContent().assetname, "", item.getFilePath(), "");
			}
		} catch (ActivityNotFoundException e) {

			result = false;
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(null);
			builder.setMessage(context.getString(R.string.stencil__resource_cannot_open));
			builder.setCancelable(false);
			builder.setPositiveButton(context.getString(android.R.string.ok), null);
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
		return result;
	}

	/**
	 * Works like the other overload but adds a "CUSTOM9" string extra when custom9 is non-empty.
	 * custom9 must be non-null, because length() is called on it.
	 */
	public static boolean openFile(final Context context, final String filePath, final String custom9, TTAHelper ttaService, final Resource item) {

		boolean result = true;

		File fileToOpen = new File(filePath);
		if (!fileToOpen.exists()) {
		}
		Uri path = Uri.fromFile(fileToOpen);
		Intent viewerIntent = loadActivityFromMetadata(context, "com.nordenia.stencil.ViewerActivity");
		viewerIntent.setData(path);
		if (custom9.length() > 0) {
			Bundle extras = new Bundle();
			extras.putString("CUSTOM9", custom9);
			viewerIntent.putExtras(extras);
		}
		viewerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try {
			context.startActivity(viewerIntent);
			if (ttaService != null && item != null) {
				ttaService.sendLog("CloseContent", item.getType().toString(), item.getContent().assetname, "", item.getFilePath(), "");
			}
		} catch (ActivityNotFoundException e) {

			result = false;
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(null);
			builder.setMessage(context.getString(R.string.stencil__resource_cannot_open));
			builder.setCancelable(false);
			builder.setPositiveButton(context.getString(android.R.string.ok), null);
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
		return result;
	}

	/**
	 * Reads the app's manifest meta-data, uses the value under metadataKey as an activity class
	 * name, and wraps it in an explicit ACTION_MAIN intent. It returns null when the context is
	 * null, the package is not found, there is no meta-data, or the key is absent.
	 */
	private static Intent loadActivityFromMetadata(Context context, String metadataKey) {
		if (context != null) {
			ApplicationInfo appInfo = null;
			try {
				appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			} catch (android.content.pm.PackageManager.NameNotFoundException exn) {
				return null;
			}
			if (appInfo != null && appInfo.metaData != null) {
				String activityName = appInfo.metaData.getString(metadataKey);
				if (activityName != null) {
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setComponent(new ComponentName(context.getApplicationContext(), activityName));
					return intent;
				}
			}
		}
		return null;
	}

	/**
	 * Masking keeps only the size class, so LARGE and XLARGE both count as a tablet.
	 */
	public static boolean isTablet(Context ctx) {
		return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static void closeFragment(FragmentActivity activity) {
		FragmentManager fm = activity.getSupportFragmentManager();
		// Pops the top back-stack entry before returning; with an empty back stack nothing is
		// popped.
		fm.popBackStackImmediate();
	}

	public static void closeFragment(FragmentManager fragmentManager)
	{
		fragmentManager.popBackStackImmediate();
	}

	/**
	 * Formats in the default locale and time zone as abbreviated month, two-digit day, comma, then
	 * four-digit year.
	 */
	public static String convertDateToString(long date)
	{
		Date dateNow = new Date (date);
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
		return dateFormat.format(dateNow);
	}

	public static String convertDateToStringYMD(long date)
	{
		Date dateNow = new Date (date);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		return dateFormat.format(dateNow);
	}

	/**
	 * Scales by densityDpi over 160 and rounds, so 10dp at 480 dpi gives 30. It reads the system
	 * display metrics, not a given context.
	 */
	public static float convertDpToPixel(float dp){
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return Math.round(px);
	}
}
