/*
 * Resolves numeric error codes of the clickthrough module into text read from the Android string
 * resources, and hands codes of any other domain to the inherited lookup. One lazily built
 * instance is shared, and its constructor sets the inherited domain field to this module's name.
 */
package com.nordenia.leaplibrary.clickthrough.impl;

import android.content.Context;

import com.nordenia.leaplibrary.R;
import com.nordenia.leaplibrary.impl.LocalizedString;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.log.Logger;

public class LocalizedStringClickthrough extends LocalizedString {
	
	public static final String DOMAIN_CLICK_THROUGH_MODULE	= "LeapClickthroughModule";

	private static LocalizedStringClickthrough instance;
	
	/**
	 * Builds the instance on the first call and returns that same object afterwards.
	 */
	public static LocalizedStringClickthrough getInstance() {
		if (instance == null) {
			instance = new LocalizedStringClickthrough();
		}
		return instance;
	}
	
	private LocalizedStringClickthrough() {
		super();
		domain = DOMAIN_CLICK_THROUGH_MODULE;
	}
	
	/**
	 * The domain is compared with equals, so a null domain throws NullPointerException. Within
	 * this module's domain, a code with no case, such as 329 or 330, leaves the value as the empty
	 * string.
	 */
	@Override
	public String valueForCode(int code, String domain) {
		
		Logger.log(0, this, "valueForCode(code:\"" + code +"\", domain:\"" + domain + "\")");
		
		String value = "";
		
		if (domain.equals(DOMAIN_CLICK_THROUGH_MODULE)) {
			Context ctx = MobileLibraryFactory.getInstance().getContext(); 
			switch(code) {
			// LEAP FACTOR ERRORS 
			case 0: 
				value = ctx.getResources().getString(R.string.LFDK_ERROR__UNKWNOW_ERROR); break;
			case 700: 
				value = ctx.getResources().getString(R.string.LFDK_ERROR__LOGIN_NEEDED); break;
			case 701: 
				value = ctx.getResources().getString(R.string.LFDK_ERROR__CURRENTACCOUNT_REQUIRED); break;
			case 702: 
				value = ctx.getResources().getString(R.string.LFDK_ERROR__CURRENTACCOUNT_NOT_ACTIVATED); break;
			case 703: 
				value = ctx.getResources().getString(R.string.LFDK_ERROR__APPLICATIONCODE_REQUIRED); break;
			case 704: 
				value = ctx.getResources().getString(R.string.LFDK_ERROR__REPORTQUEUESIZE_REQUIRED); break;
			case 705: 
				value = ctx.getResources().getString(R.string.LFDK_ERROR__REPORTBATCHSIZE_REQUIRED); break;
			case 706: 
				value = ctx.getResources().getString(R.string.LFDK_ERROR__REPORT_NOT_NULL); break;
			case 707: 
				value = ctx.getResources().getString(R.string.LFDK_ERROR__REPORT_ACTION_NOT_EMPTY); break;
			case 708: 
				value = ctx.getResources().getString(R.string.LFDK_ERROR__NOT_CONNECT_SERVER); break;
			}
			
		} else {
			// Codes from any other domain keep the base class behaviour.
			value = super.valueForCode(code, domain);
		}
		return value;
	}
}
