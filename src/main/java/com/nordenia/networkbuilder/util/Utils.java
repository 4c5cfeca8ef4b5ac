/*
 * Static helpers: finding the current member's corporate id among the profile's subscribed
 * accounts, turning a gateway's XML reply into a ResponseGateway, and formatting numbers with a
 * dot decimal separator. The parser walks a pull parser to the end of the document, keeping the
 * text of each known element and passing all thirteen values to ResponseGateway.create.
 */
package com.nordenia.networkbuilder.util;

import android.content.Context;

import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.SubscribedAccountVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.impl.entities.SubscribedAccount;
import com.nordenia.networkbuilder.core.cashcarry.entity.ResponseGateway;
import com.nordenia.stencil.lib.R;

import java.text.NumberFormat;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class Utils {

	/**
	 * Element names matched exactly, case-sensitively, against each end tag in parseAuthXML.
	 */
	private static final String PNREF = "PNRef";
	private static final String RESULT = "Result";
	private static final String RESP_MSG = "RespMSG";
	private static final String MESSAGE = "Message";
	private static final String AUTH_CODE = "AuthCode";
	private static final String HOST_CODE = "HostCode";
	private static final String GET_CVRESULT = "GetCVResult";
	private static final String GET_AVSRESULT = "GetAVSResult";
	private static final String GET_AVSRESULTTXT = "GetAVSResultTXT";
	private static final String GET_STREE_MATCHTXT = "GetStreetMatchTXT";
	private static final String GET_ZIP_MATCHTXT = "GetZipMatchTXT";
	private static final String GET_COMERCIALCARD = "GetCommercialCard";
	private static final String EXTDATA = "ExtData";

	public static volatile boolean parsingComplete = true;

	/**
	 * Returns the corporate id of the first subscribed account whose code equals the ACCOUNT_CODE
	 * string resource, or "" when none matches or the profile lookup throws LeapException.
	 */
	public static String getCurrentMemberId(Context context, MobileLibraryManager leapLibraryManager){

		String corporateId = "";

		try {
			Profile profile = leapLibraryManager.getProfileService().getCurrentProfile();
			List<SubscribedAccount> lst = profile.subscribedAccounts;
			for (int i = 0; i < lst.size(); i++) {

				SubscribedAccountVO acc = lst.get(i);
				if ( acc.getAccountCode().equals(context.getString(R.string.ACCOUNT_CODE)) ) {
					corporateId = acc.getCorporateId();
					break;
				}
			}
		} catch (LeapException e) {
		}

		return corporateId;
	}

	public static ResponseGateway parseAuthXML(XmlPullParser myParser) {

		ResponseGateway result = null;

		System.out.println(myParser.toString());

		int event;
		String text = null;

		String Result = "";
		String RespMsg = "";
		String Message = "";
		String AuthCode = "";
		String PNRef = "";
		String HostCode = "";
		String GetCVResult = "";
		String GetAVSResult = "";
		String GetAVSResultTXT = "";
		String GetStreetMatchTXT = "";
		String GetZipMatchTXT = "";
		String GetCommercialCard = "";
		String ExtData = "";

		try {
			event = myParser.getEventType();

			while (event != XmlPullParser.END_DOCUMENT) {
				String name = myParser.getName();
				switch (event) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						// Resetting on each start tag makes an empty element such as <AuthCode/>
						// record "" instead of the previous element's text.
						text = "";
						break;
					case XmlPullParser.TEXT:
						text = myParser.getText();
						break;
					// Values are assigned on the closing tag from the text last seen: for
					// <Result>0</Result> the events run START_TAG (text ""), TEXT (text "0"),
					// END_TAG, so Result becomes "0"; unknown names are ignored and a repeated
					// element keeps its last value.
					case XmlPullParser.END_TAG:
						if (name.equals(RESULT)) {
							Result = text;
						} else if (name.equals(RESP_MSG)) {
							RespMsg = text;
						} else if (name.equals(MESSAGE)) {
							Message = text;
						} else if (name.equals(AUTH_CODE)) {
							AuthCode = text;
						} else if (name.equals(PNREF)) {
							PNRef = text;
						} else if (name.equals(HOST_CODE)) {
							HostCode = text;
						} else if (name.equals(GET_CVRESULT)) {
							GetCVResult = text;
						} else if (name.equals(GET_AVSRESULT)) {
							GetAVSResult = text;
						} else if (name.equals(GET_AVSRESULTTXT)) {
							GetAVSResultTXT = text;
						} else if (name.equals(GET_STREE_MATCHTXT)) {
							GetStreetMatchTXT = text;
						} else if (name.equals(GET_ZIP_MATCHTXT)) {
							GetZipMatchTXT = text;
						} else if (name.equals(GET_COMERCIALCARD)) {
							GetCommercialCard = text;
						} else if (name.equals(EXTDATA)) {
							ExtData = text;
						}
						break;
				}
				event = myParser.next();
			}
			parsingComplete = false;

		} catch (Exception e) {
			e.printStackTrace();
			// Any parser or I/O failure becomes an unchecked exception, so callers get no
			// partially filled ResponseGateway.
			throw new RuntimeException(e.getMessage(), e);
		}

		// Elements absent from the reply leave their value as "".
		result = ResponseGateway.create(Result, RespMsg, Message, AuthCode, PNRef, HostCode,
				GetCVResult, GetAVSResult, GetAVSResultTXT,GetStreetMatchTXT, GetZipMatchTXT, GetCommercialCard, ExtData);

		return result;

	}

	/**
	 * Formats value with exactly decimalPos fraction digits, at least one integer digit and no
	 * grouping, then swaps a comma separator for a dot; in a locale using commas,
	 * formatNumber(1234.5, 2) gives "1234,50", returned as "1234.50", and 0.5 gives "0.50".
	 */
	public static String formatNumber(double value, int decimalPos) {

		NumberFormat df = NumberFormat.getNumberInstance();
		df.setMaximumFractionDigits(decimalPos);
		df.setMinimumFractionDigits(decimalPos);
		df.setMinimumIntegerDigits(1);
		// no grouping, so the only comma left is a decimal separator
		df.setGroupingUsed(false);
		String valueFormat = df.format(value);
		return valueFormat.replace(",", ".");
	}
}
