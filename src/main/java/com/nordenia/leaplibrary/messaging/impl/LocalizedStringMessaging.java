/*
 * Turns numeric error codes of the messaging module into localized text read from the library's
 * Android string resources. The singleton sets its domain to DOMAIN_MESSAGING_MODULE. valueForCode
 * answers codes 401 to 424 for that domain and hands any other domain to the LocalizedString
 * superclass. EventLogServiceImpl passes this object to its ServiceBase constructor.
 */
package com.nordenia.leaplibrary.messaging.impl;

import android.content.Context;

import com.nordenia.leaplibrary.R;
import com.nordenia.leaplibrary.impl.LocalizedString;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.log.Logger;

public class LocalizedStringMessaging extends LocalizedString
{
	private static LocalizedStringMessaging	instance;
	/**
	 * Same tag that EventLogServiceImpl puts on wrapped storage failures.
	 */
	public static final String				DOMAIN_MESSAGING_MODULE								= "LeapMessagingModule";

	public static LocalizedStringMessaging getInstance()
	{
		if (instance == null)
		{
			instance = new LocalizedStringMessaging();
		}
		return instance;
	}

	private LocalizedStringMessaging()
	{
		// Sets the inherited domain field to the messaging tag.
		domain = DOMAIN_MESSAGING_MODULE;
	}

	@Override
	public String valueForCode(int code, String domain)
	{
		Logger.log(0, this, "valueForCode(code:\"" + code + "\", domain:\"" + domain + "\")");
		String value = "";
		// domain must not be null, because equals is called on it; the comparison is
		// case-sensitive.
		if (domain.equals(DOMAIN_MESSAGING_MODULE))
		{
			// The context is fetched from the library factory on every call, and each case reads
			// its string from the resources at that moment, so the text follows the device's
			// current locale.
			Context ctx = MobileLibraryFactory.getInstance().getContext();
			// For example, code 419, which EventLogServiceImpl raises when a send is already
			// running, yields the SENDREPORTACTIONS_ONGOING_REQUEST text.
			switch (code)
			{
			case 401:
				value = ctx.getResources().getString(R.string.LFDK_ERROR__MESSAGETYPE_NOT_FORMAT_CORRECT);
				break;
			case 402:
				value = ctx.getResources().getString(R.string.LFDK_ERROR__ACCOUNTCODE_FORMAT_NOT_CORRECT);
				break;
			case 403:
				value = ctx.getResources().getString(R.string.LFDK_ERROR__ACCOUNTCODE_REQUIRED);
				break;
			case 404:
				value = ctx.getResources().getString(R.string.LFDK_ERROR__MESSAGETYPE_REQUIRED);
				break;
			case 405:
				value = ctx.getResources().getString(R.string.LFDK_ERROR__LOGIN_NEEDED);
				break;
			case 406:
				value = ctx.getResources().getString(R.string.LFDK_ERROR__MESSAGEID_NOT_CORRECT);
				break;
			case 407:
				value = ctx.getResources().getString(R.string.LFDK_ERROR__MESSAGEID_REQUIRED);
				break;
			case 408:
				value = ctx.getResources().getString(R.string.LFDK_ERROR__CURRECTACCOUNT_REQUIRED);
				break;
			case 409:
				value = ctx.getResources().getString(R.string.LFDK_ERROR__ITEMID_REQUIRED);
				break;
			case 410:
				value = ctx.getResources().getString(R.string.LFDK_ERROR__SUBSCRIBER_MESSAGE_NOT_NULL);
				break;
			case 411:
				value = ctx.getResources().getString(R.string.LFDK_ERROR__CONTEN_REQUIRED);
				break;
			case 412:
				value = ctx.getResources().getString(R.string.LFDK_ERROR__STAGED_MESSAGE_NOT_NULL);
				break;
			case 413:
				value = ctx.getResources().getString(R.string.LFDK_ERROR__LAST_SYNCHED_REQUIRED);
				break;
			case 414:
				value = ctx.getResources().getString(R.string.LFDK_ERROR__NOT_INTERNET_CONNECTION);
				break;
			case 415:
				value = ctx.getResources().getString(R.string.LFDK_ERROR__ACTIONID_REQUIRED);
				break;
			case 416:
				value = ctx.getResources().getString(R.string.LFDK_ERROR__ITEM_CREATION_REQUIRED);
				break;
			case 417:
				value = ctx.getResources().getString(R.string.LFDK_ERROR__ACTION_MOMENT_REQUIRED);
				break;
			case 418:
				value = ctx.getResources().getString(R.string.LFDK_ERROR__GETMESSAGESTOUSER_ONGOIN_REQUEST);
				break;
			case 419:
				value = ctx.getResources().getString(R.string.LFDK_ERROR__SENDREPORTACTIONS_ONGOING_REQUEST);
				break;
			case 420:
				value = ctx.getResources().getString(R.string.LFDK_ERROR__CURRENCTACOUNT_IS_NOT_ACTIVATED);
				break;
			case 421:
				value = ctx.getResources().getString(R.string.LFDK_ERROR__REQUEST_TIME_OUT);
				break;
			case 422:
				value = ctx.getResources().getString(R.string.LFDK_ERROR__NOT_CONNECT_SERVER);
				break;
			case 423:
				value = ctx.getResources().getString(R.string.LFDK_ERROR__TAKE_VALUE_MUST_GRATER);
				break;
			case 424:
				value = ctx.getResources().getString(R.string.LFDK_ERROR__NONTAKENMESSAGESREQUEST_NOT_NULL);
				break;
			// For this domain, codes outside 401 to 424 leave value as its initial empty string
			// and do not consult the superclass.
			default:
				break;
			}
		}
		else
		{
			// Codes of any other domain are answered by LocalizedString.
			value = super.valueForCode(code, domain);
		}
		return value;
	}
}
