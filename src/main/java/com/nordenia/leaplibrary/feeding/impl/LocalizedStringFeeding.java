/*
 * Turns numeric feeding-module error codes into localized messages taken from the app's string
 * resources. A single lazily created instance tags itself with its domain name in the constructor.
 * valueForCode answers codes 601 to 635 for that domain through the Context held by
 * MobileLibraryFactory, and hands every other domain to the parent LocalizedString. The factory
 * must already hold a Context before a feeding code is looked up.
 */
package com.nordenia.leaplibrary.feeding.impl;

import android.content.Context;

import com.nordenia.leaplibrary.R;
import com.nordenia.leaplibrary.impl.LocalizedString;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;

/**
 * Holds the localized messages of Feeding Module
 */
public class LocalizedStringFeeding extends LocalizedString {
	/**
	 * Domain name compared against the domain argument in valueForCode; callers pass this constant
	 * to get feeding messages.
	 */
	public static final String DOMAIN_FEEDING_MODULE = "LeapFeedingModule";
	private static LocalizedStringFeeding instance;

	/**
	 * Creates the instance on the first call and returns that same one afterwards; the private
	 * constructor leaves no other way to build it.
	 */
	public static LocalizedStringFeeding getInstance() {
		if (instance == null)
			instance = new LocalizedStringFeeding();

		return instance;
	}

	private LocalizedStringFeeding() {
		// Sets the inherited domain field so the parent class sees this object as the feeding
		// domain.
		domain = DOMAIN_FEEDING_MODULE;
	}

	@Override
	public String valueForCode(int code, String domain) {
		// Starts empty, so an unmatched code in the feeding domain, for example 600 or 636,
		// returns an empty string rather than null.
		String value = "";
		// equals is called on the argument, so domain must not be null; any other domain,
		// including a different letter case of this one, goes to the parent.
		if (domain.equals(DOMAIN_FEEDING_MODULE)) {
			// Fetched only for the feeding domain, so lookups for other domains do not touch the
			// Context here.
			Context ctx = MobileLibraryFactory.getInstance().getContext();
			switch (code) {
			// Each case from 601 to 635 maps one code to one string resource; adding a code needs
			// both a new case and a matching resource, or the switch falls to default.
			case 601:
				value = ctx.getResources().getString(
						R.string.LFDK_ERROR__LOGIN_NEEDED);
				break;

			case 602:
				value = ctx.getResources().getString(
						R.string.LFDK_ERROR__NO_INTERNET_CONNECTION);
				break;
			case 603:
				value = ctx.getResources().getString(
						R.string.LFDK_ERROR__RETRIEVEAVAILABLE_ONGOING_REQUEST);
				break;

			case 604:
				value = ctx.getResources().getString(
						R.string.LFDK_ERROR__SUBSCRIBETOFEED_ONGOING_REQUEST);
				break;

			case 605:
				value = ctx.getResources()
						.getString(
								R.string.LFDK_ERROR__CANCELSUBSCRIPTION_ONGOING_REQUEST);
				break;

			case 606:
				value = ctx.getResources().getString(
						R.string.LFDK_ERROR__RETRIEVEFEEDUPDATES_ONGOING_REQUEST);
				break;

			case 607:
				value = ctx.getResources()
						.getString(
								R.string.LFDK_ERROR__RETRIEVESUBSCRIBEDFEEDS_ONGOING_REQUEST);
				break;

			case 608:
				value = ctx.getResources().getString(
						R.string.LFDK_ERROR__ACCOUNT_CODE_REQUIRED);
				break;

			case 609:
				value = ctx.getResources().getString(
						R.string.LFDK_ERROR__FEEDID_REQUIRED);
				break;

			case 610:
				value = ctx.getResources()
						.getString(
								R.string.LFDK_ERROR__CURRENTACCOUNT_IS_NOT_ACTIVATED);
				break;

			case 611:
				value = ctx.getResources().getString(
						R.string.LFDK_ERROR__FEED_SUBSCRIPTION_EXISTS);
				break;

			case 612:
				value = ctx.getResources().getString(
						R.string.LFDK_ERROR__FEED_NOT_EXIST_OR_NOT_AVAILABLE);
				break;

			case 613:
				value = ctx.getResources().getString(
						R.string.LFDK_ERROR__LAST_SYNCHED_REQUIRED);
				break;

			case 614:
				value = ctx.getResources().getString(
						R.string.LFDK_ERROR__FEED_IS_NOT_DOCUMENT);
				break;

			case 615:
				value = ctx.getResources().getString(
						R.string.LFDK_ERROR__FEED_IS_NOT_MANAGED);
				break;

			case 616:
				value = ctx.getResources().getString(
						R.string.LFDK_ERROR__DOCUMNETID_IS_REQUIRED);
				break;

			case 617:
				value = ctx.getResources().getString(
						R.string.LFDK_ERROR__FEED_IS_NOT_TABLE);
				break;

			case 618:
				value = ctx.getResources().getString(
						R.string.LFDK_ERROR__COLUMNS_NOT_EXIST);
				break;

			case 619:
				value = ctx.getResources().getString(
						R.string.LFDK_ERROR__INVALID_ORDER_STATEMENT);
				break;

			case 620:
				value = ctx.getResources().getString(
						R.string.LFDK_ERROR__INVALID_COLUMN_NAME_ORDER);
				break;

			case 621:
				value = ctx.getResources().getString(
						R.string.LFDK_ERROR__INVALID_SORT_OPTION_ORDER);
				break;

			case 622:
				value = ctx.getResources().getString(
						R.string.LFDK_ERROR__DATABASE_ERROR);

				break;

			case 623:
				value = ctx.getResources().getString(
						R.string.LFDK_ERROR__ITS_NOT_DATE_TYPE);
				break;

			case 624:
				value = ctx.getResources().getString(
						R.string.LFDK_ERROR__ITS_NOT_INT_TYPE);
				break;

			case 625:
				value = ctx.getResources().getString(
						R.string.LFDK_ERROR__ITS_NOT_FLOAT_TYPE);
				break;

			case 626:
				value = ctx.getResources().getString(
						R.string.LFDK_ERROR__ITS_NOT_DOUBLE_TYPE);
				break;

			case 627:
				value = ctx.getResources().getString(
						R.string.LFDK_ERROR__FEED_NOT_AVAILABLE);
				break;
				
			case 628:
				value = ctx.getResources().getString(
						R.string.LFDK_ERROR__ITS_NOT_SUSBSCRIBE_THIS_TYPE_FEED);
				break;
				
			case 629:
				value = ctx.getResources().getString(
						R.string.LFDK_ERROR__DOCUMENT_WAS_EXPIRED);
				break;
				
			case 630:
				value = ctx.getResources().getString(
						R.string.LFDK_ERROR__RETRIEVELASTENTRIES_ONGOING_REQUEST);
				break;
				
			case 631:
				value = ctx.getResources().getString(
						R.string.LFDK_ERROR__DOCUMENT_NOT_EXIST);
				break;
				
			case 632:
				value = ctx.getResources().getString(
						R.string.LFDK_ERROR__FILE_CONTENT_IS_TOO_BIG);
				break;
				
			case 633:
				value = ctx.getResources().getString(
						R.string.LFDK_ERROR__REQUEST_TIME_OUT);
				break;
				
			case 634:
				value = ctx.getResources().getString(
						R.string.LFDK_ERROR__CONTENT_NOT_DOWNLOAD_UNTIL_HAVE_WIFI_CONNECTION);
				break;
				
			case 635:
				value = ctx.getResources().getString(
						R.string.LFDK_ERROR__FEEDS_NOT_SYNCHRONIZE_UNTIL_WIFI_CONNECTION);
				break;

			// Codes outside 601 to 635 leave value as the empty string.
			default:
				break;
			}

		} else {
			// Delegating lets one call resolve messages from any domain the parent knows.
			value = super.valueForCode(code, domain);
		}
		return value;

	}
}
