/*
 * Builds and sends a usage report for each user action. sendLog fills a UseReportVO from the
 * caller's view, action, element and navigation values, adds a parameter string with local time,
 * UTC offset and up to three profile tags, and registers it through the clickthrough service. Each
 * tag is read from a JSON-valued entry in the commons settings and filtered by the realms of the
 * authenticator's clearances. Each tag is worked out on the first sendLog only and then kept in a
 * static field shared by every instance for the life of the process. Library errors are logged,
 * not rethrown.
 */
package com.nordenia.stencil.lib.core.director;

import android.text.format.DateFormat;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVO;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.clickthrough.api.ClickthroughModuleManager;
import com.nordenia.leaplibrary.clickthrough.api.vo.UseReportVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TTAHelperImp implements TTAHelper{

	private static final Logger LOG = LoggerFactory.getLogger(TTAHelperImp.class);
	
	// Cached once per process, computed lazily on first sendLog().
	private static String serviceLevelValue = null;
	private static String contentGroupValue = null;
	private static String memberTypeValue = null;
	
	@Inject private ClickthroughModuleManager clickthroughModuleManager;
	@Inject private AuthenticatorService authenticatorModule;
	@Inject private CommonsService commonsModule;
	
	@Override
	public void sendLog(String action, String view, String elementName, String actionParametersExtra, String navigateFrom,String navigateTo) {
		try {
			// Each prefix starts with a semicolon so it can go straight after the tz field; it is
			// blanked when its value is empty, so no bare key is sent.
			String memberType = ";memberType=";
			String serviceLevel = ";serviceLevel=";
			String contentGroup = ";contentGroup=";
			
			// The getters never return null, so this runs once per process; an empty result is
			// cached too, so a setting added later is not picked up.
			if(memberTypeValue == null){
				memberTypeValue = getMemberTypeValue();
			}
			
			if(memberTypeValue.equals("")){
				memberType = "";
			}else{
			 memberType += memberTypeValue;
			}
			
			if(serviceLevelValue == null){
				serviceLevelValue = getServiceLevelValue();
			}
			
			if(serviceLevelValue.equals("")){
				serviceLevel = "";
			}else{
			 serviceLevel += serviceLevelValue;
			}
			
			if(contentGroupValue == null){
				contentGroupValue = getContenGroupValue();
			}
			
			if(contentGroupValue.equals("")){
				contentGroup = "";
			}else{
			 contentGroup += contentGroupValue;
			}
			
			UseReportVO useReportVO = new UseReportVO();
			useReportVO.postedAt = new Date();
			useReportVO.view = view;
			useReportVO.action = action;
			useReportVO.navigateTo = navigateTo;
			useReportVO.navigateFrom = navigateFrom;
			// The extra parameters are prepended with no separator, so the caller supplies its own
			// trailing one. For example, with "a=1;" and a +02:00 zone, the result is
			// "a=1;localTime=...;tz=0200;contentGroup=G1|G2;memberType=M", with serviceLevel left
			// out when empty.
			useReportVO.actionParameters = actionParametersExtra + "localTime="+DateFormat.format("yyyy-MM-dd'H'kk:mm:ssZ", System.currentTimeMillis())+";tz="+getTimeZoneOffset()+contentGroup+serviceLevel+memberType;
			useReportVO.elementName = elementName;
			// No location or position is tracked, so fixed placeholders are sent.
			useReportVO.location = "";
			useReportVO.position = 0;
			
			// A LeapException thrown while registering lands in the catch below, so the caller
			// never sees it.
			clickthroughModuleManager.getClickthroughService().registerUseReport(useReportVO);
		} catch (LeapException leapException) {
			String errorCode = Integer.toString(leapException.code); 
			String errorDomain = leapException.domain;
			String errorDescription = leapException.description;
			String errorMsg;
			// Only for code 0 is the wrapped exception's message appended to the logged text.
			if(leapException.code == 0)
			{
				errorMsg = errorCode + "\n" + errorDomain + "\n" + errorDescription + "\n" + leapException.exception.getMessage();
			}
			else
			{
				errorMsg = errorCode + "\n" + errorDomain + "\n" + errorDescription;
			}
			LOG.error("sendLog() failed: {}",errorMsg);
		}
	}

	/**
	 * Returns the current default-zone offset as whole hours times 100, padded to four digits,
	 * with "-" only for zero or negative offsets. For example, +05:30 gives 19800000 ms, then 5
	 * hours, then "0500"; -03:00 gives -3, then 3, then "-0300"; UTC gives "-0000".
	 */
	public  String getTimeZoneOffset() {
	    long timestamp = System.currentTimeMillis();
	    TimeZone tz = TimeZone.getDefault();
	    int offsetFromUTC = tz.getOffset(timestamp);
	    // Integer division truncates toward zero, so the minutes of half-hour zones are dropped.
	    int offsetHours = offsetFromUTC / (1000*60*60);
	    if(offsetFromUTC <= 0){
	    	offsetHours = -offsetHours;
	    }
	    String result = String.format(Locale.getDefault(), "%04d", offsetHours*100);
	    if(offsetFromUTC <= 0){
	    	result = "-"+result;
	    }
	    return result;
	}
	
	/**
	 * Parses the AppReportedClearences setting as a JSON object keyed by realm and joins with "|"
	 * the entries whose keys match the user's clearance realms, in clearance order. For example,
	 * {"r1":"A","r2":"B"} with clearances r2 and r3 gives "B". Returns "" when the setting is
	 * missing or empty, there are no clearances, or the JSON cannot be parsed.
	 */
	private String getContenGroupValue(){
		
		String value = "";
		JSONObject jObj = null;
		try {
			String stringValue = this.getAppReportedClearences();
			
			if (stringValue == null)
				stringValue = "";
			
			if (stringValue.length() > 0) {
				jObj = new JSONObject(stringValue);
		
				ClearanceLevelVOList clearances = this.authenticatorModule.getClearances();

				if (clearances != null){
					String key = null;
					Iterator<ClearanceLevelVO> iter = clearances.iterator();
					while (iter.hasNext()) {
						ClearanceLevelVO clearance = iter.next();
						key = clearance.realm;
						if(jObj.has(key)){
							value+=jObj.getString(key)+"|";
						}
					}
					// Remove the trailing | separator.
					if (value.lastIndexOf("|") > 0) {
						value = value.substring(0, value.lastIndexOf("|"));
					}
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return value;
		
		
	}
	
	/**
	 * Same realm filtering as getContenGroupValue, applied to the AppReportedServiceLevel setting.
	 */
	private String getServiceLevelValue(){
		String value = "";
		JSONObject jObj = null;
		try {
			String stringValue = this.getAppReportedServiceLevel();
			
			if (stringValue == null)
				stringValue = "";
			
			if (stringValue.length() > 0) {
				jObj = new JSONObject(stringValue);
		
				ClearanceLevelVOList clearances = this.authenticatorModule.getClearances();

				if (clearances != null){
					String key = null;
					Iterator<ClearanceLevelVO> iter = clearances.iterator();
					while (iter.hasNext()) {
						ClearanceLevelVO clearance = iter.next();
						key = clearance.realm;
						if(jObj.has(key)){
							value+=jObj.getString(key)+"|";
						}
					}
					// Remove the trailing | separator.
					if (value.lastIndexOf("|") > 0) {
						value = value.substring(0, value.lastIndexOf("|"));
					}
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return value;

	}

	/**
	 * Same realm filtering as getContenGroupValue, applied to the AppReportedMemberType setting.
	 */
	private String getMemberTypeValue(){
		String value = "";
		JSONObject jObj = null;
		try {
			String stringValue = this.getAppReportedMemberType();
			
			if (stringValue == null)
				stringValue = "";
			
			if (stringValue.length() > 0) {
				jObj = new JSONObject(stringValue);
		
				ClearanceLevelVOList clearances = this.authenticatorModule.getClearances();

				if (clearances != null){
					String key = null;
					Iterator<ClearanceLevelVO> iter = clearances.iterator();
					while (iter.hasNext()) {
						ClearanceLevelVO clearance = iter.next();
						key = clearance.realm;
						if(jObj.has(key)){
							value+=jObj.getString(key)+"|";
						}
					}
					// Remove the trailing | separator.
					if (value.lastIndexOf("|") > 0) {
						value = value.substring(0, value.lastIndexOf("|"));
					}
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return value;

	}
	
	/**
	 * Returns the value of the first non-null setting whose key matches exactly, or "" when none
	 * does; a matching setting's value may itself be null, which the callers treat as empty.
	 */
	private String getAppReportedClearences() {
		String result = "";
		// 1-get the settings.
		List<Setting> settingList = commonsModule.getSettings();
		for (Setting setting : settingList) {
			if (setting != null) {
				// 2-look for the key name AppReportedClearences
				if (setting.key.equals("AppReportedClearences")) {
					// 3-return value
					result = setting.value;
					break;
				}

			}
		}
		return result;
	}
	
	/**
	 * Same lookup as getAppReportedClearences, for the AppReportedServiceLevel key.
	 */
	private String getAppReportedServiceLevel() {
		String result = "";
		// 1-get the settings.
		List<Setting> settingList = commonsModule.getSettings();
		for (Setting setting : settingList) {
			if (setting != null) {
				// 2-look for the key name AppReportedServiceLevel
				if (setting.key.equals("AppReportedServiceLevel")) {
					// 3-return value
					result = setting.value;
					break;
				}

			}
		}
		return result;
	}	
	/**
	 * Same lookup as getAppReportedClearences, for the AppReportedMemberType key.
	 */
	private String getAppReportedMemberType() {
		String result = "";
		// 1-get the settings.
		List<Setting> settingList = commonsModule.getSettings();
		for (Setting setting : settingList) {
			if (setting != null) {
				// 2-look for the key name AppReportedMemberType
				if (setting.key.equals("AppReportedMemberType")) {
					// 3-return value
					result = setting.value;
					break;
				}

			}
		}
		return result;
	}

}
