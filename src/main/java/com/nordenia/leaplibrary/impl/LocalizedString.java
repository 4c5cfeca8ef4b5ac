/*
 * Turns numeric server error codes into localized message text drawn from the library's Android
 * string resources. valueForCode only answers for the LeapCentral domain. For that domain it
 * fetches the application Context from the library factory on each call, caches it in a field, and
 * maps the code through a switch to one resource string. Any other domain, or a code with no case,
 * yields an empty string rather than null.
 */
package com.nordenia.leaplibrary.impl;

import android.content.Context;

import com.nordenia.leaplibrary.R;

public class LocalizedString {

	/**
	 * Set from the factory at the start of each LeapCentral lookup, not in the constructor, so
	 * creating a LocalizedString does not need the factory to be ready; only valueForCode does.
	 */
	private Context ctx;
	
	/**
	 * The only domain valueForCode translates; the comparison is exact and case-sensitive, so
	 * "leapcentral" gives an empty result.
	 */
	public static final String DOMAIN_LEAP_CENTRAL = "LeapCentral";
	
	/**
	 * Never assigned in this class, so it stays null unless subclass code sets it; valueForCode
	 * ignores it and uses its own domain parameter, which shadows this field.
	 */
	protected String domain;

	/**
	 * Default constructor
	 */
	public LocalizedString() {

	}

	/**
	 * Returns the resource text for serverErrorCode when domain is exactly LeapCentral, else "".
	 * Example: (22, "LeapCentral") gives the AUTHENTICATION_CREDENTIALS_NOT_VALID string, (22,
	 * "Other") gives "", and (50, "LeapCentral") also gives "" because 50 has no case. A null
	 * domain throws NullPointerException, since equals is called on it.
	 */
	public String valueForCode(int serverErrorCode, String domain) {

		// This starting value is also the result for unknown domains and unmapped codes, so this
		// method never returns null.
		String error = "";

		if (domain.equals(DOMAIN_LEAP_CENTRAL)) {
			
			// Fetched before the switch, so even an unmapped code under LeapCentral needs the
			// factory instance and its context to be available.
			ctx = MobileLibraryFactory.getInstance().getContext();
			
			// Handled codes fall in four ranges: 0 to 41, 112 to 121, 201 to 214, and 301 alone;
			// anything else, such as 42 to 111, goes to default.
			switch (serverErrorCode) {
			case 0:
				error = this.ctx.getResources().getString(R.string.LFDK_ERROR__UNKWNOW_ERROR);
				break;
			case 1:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__ACCOUNTCODE_IN_USE);	
				break;
			case 2:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__ACCOUNTNAME_REQUIRED);
				break;

			case 3:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__MFBS_DEFINED);				
				break;
			case 4:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__NEW_SUBSCRIBER_NULL);
				break;
			case 5:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__NEW_SUBSCRIBER_EMAIL_NULL);
				break;
			case 6:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__EMAIL_IN_USE);
				break;
			case 7:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__NOT_ENDPOINT_FOR_COUNTRY);
				break;
			case 8:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__APPLICATION_NOT_EXIT_FOR_CODE);
				break;
			case 9:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__ACCOUNT_NOT_EXIST);
				break;
			case 10:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__KEYNAME_NOT_EXIST);
				break;
			case 11:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__NOT_TERMS_FOR_LANGUAGE);
				break;
			case 12:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__AGENT_NAME_NOT_NULL);
				break;
			case 13:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__ENDPOINT_NOT_NULL);
				break;
			case 14:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__ACCOUNTCODE_IN_USE);	
			break;
			case 15:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__DEVICE_NOT_EXIST);
				break;
			case 16:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__DEVICE_REQUIRED);
				break;
			case 17:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__APPLICATION_CODE_REQUIRED);;
				break;
			case 18:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__DEVICE_PASSWORD_REQUIRED);
				break;
			case 19:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__PASSWORDS_NOT_MATCH);
				break;
			case 20:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__APLLICATION_NOT_REGISTER);
				break;
			case 21:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__PASSWORD_NOT_ACKNOWLEDGE);
				break;
			case 22:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__AUTHENTICATION_CREDENTIALS_NOT_VALID);
				break;
			case 23:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__LANGUAGE_REQUIRED);
				break;
			case 24:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__DEVICE_TYPE_REQUIRED);
				break;
			case 25:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__MODEL_REQUIRED);
				break;
			case 26:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__SUBSCRIBER_NOT_FOUND);
				break;
			case 27:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__PUSH_TOKEN_NOT_EXIST);
				break;			
				
			case 28:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__PUSH_TOKEN_REQUIRED);
				break;
			case 29:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__DEVICEUID_NOT_MATCH_REGISTER);
				break;
			case 30:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__INVALID_ACCOUNT_CODE);
				break;			
				
			case 31:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__MESSAGE_NOT_FOUND);
				break;
			case 32:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__MESSAGE_NOT_ADDRESSED_CALLER);
				break;			
				
			case 33:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__ACCOUNTCODE_REQUIRED);
				break;			
				
			case 34:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__INAVALID_NAME);
				break;
			case 35:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__INVALID_EMAIL);
				break;			
				
			case 36:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__INVALID_DEPARTMENT);
				break;
			case 37:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__SUBSCRIBER_NOT_ASSOCIATED_ACCOUNT);
				break;			
				
			case 38:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__INVALID_PIN_MASK);
				break;
			case 39:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__ACTIVATIONKEY_REQUIRED);
				break;			
				
			case 40:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__WRONG_ANSWER);
				break;
			case 41:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__ACCOUNT_RESOURCE_NOT_FOUND);
				break;			

			// Numbering jumps from 41 to 112 here; codes in between return the empty string.
			case 112:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__MOBILE_APPLICATION_VERSION_NOT_FOUND);
				break;
			case 113:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__MESSAGE_SCHEMA_NOT_FOUND);
				break;			
				
			case 114:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__ROUNTING_RULE_NOT_FOUND);
				break;
			case 115:

				error = ctx.getResources().getString(R.string.LFDK_ERROR__SIBSCRIBER_EMAIL_NOT_CONFIRMED);

				break;			
				
			case 116:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__ACTIVATION_KEY_NOT_VALID);
				break;
			case 117:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__IEP_NOT_FOUND);
				break;			
				
			case 118:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__LINKED_IEP_NOT_FOUND);
				break;
			case 119:
				error = ctx.getResources().getString(R.string.LFDK_ERROR__MESSAGE_TYPE_NOT_LINKED);
				break;
			case 120:

				error = ctx.getResources().getString(R.string.LFDK_ERROR__IEP_EXCEPTION);

				break;
			case 121:

				error = ctx.getResources().getString(R.string.LFDK_ERROR__POISON_PILL);

				break;
			// A third block of codes starts at 201 and runs without gaps through 214.
			case 201:

				error = ctx.getResources().getString(R.string.LFDK_ERROR__DEALER_NAME_NOT_BE_NULL);

				break;
			case 202:

				error = ctx.getResources().getString(R.string.LFDK_ERROR__DEALER_NAME_DUPLICATED);

				break;
			case 203:

				error = ctx.getResources().getString(R.string.LFDK_ERROR__AGENT_NOT_FOUND);

				break;
			case 204:

				error = ctx.getResources().getString(R.string.LFDK_ERROR__APPLICATION_NAME_NOT_NULL);

				break;
			case 205:

				error = ctx.getResources().getString(R.string.LFDK_ERROR__APPLICATION_NAME_DUPLICATED);

				break;
			case 206:

				error = ctx.getResources().getString(R.string.LFDK_ERROR__MESSAGE_TYPE_NAME_DUPLICATED);

				break;
			case 207:

				error = ctx.getResources().getString(R.string.LFDK_ERROR__APPLICATION_NOT_FOUND);

				break;
			case 208:

				error = ctx.getResources().getString(R.string.LFDK_ERROR__MESSAGE_TYPE_ALREADY);

				break;
			case 209:

				error = ctx.getResources().getString(R.string.LFDK_ERROR__MODEL_NOT_NULL);

				break;
			case 210:

				error = ctx.getResources().getString(R.string.LFDK_ERROR__MOBLE_APPLICATION_VERSION_DUPLCIATED);

				break;
			case 211:

				error = ctx.getResources().getString(R.string.LFDK_ERROR__MESSAGETYPE_NOT_NULL);

				break;
			case 212:

				error = ctx.getResources().getString(R.string.LFDK_ERROR__MESSAGETYPE_NOT_LINKED);

				break;
			case 213:

					error = ctx.getResources().getString(R.string.LFDK_ERROR__DEALERID_IS_REQUIRED);

				break;

			case 214:

				error = ctx.getResources().getString(R.string.LFDK_ERROR__AGENT_PASSWORD_NOT_MATCH);

				break;
				
			// 301 is the only code above 214 with text; 215 to 300 and anything past 301 return
			// empty.
			case 301:

				error = ctx.getResources().getString(R.string.LFDK_ERROR__FEED_NOT_FOUND);

				break;


			// Unmapped codes leave error as the empty string, with no exception and no fallback
			// message.
			default:
				break;
			}
		}

		return error;
	}

	/**
	 * Returns the protected domain field, not the value last passed to valueForCode.
	 */
	public String getDomain() {
		return this.domain;
	}

}
