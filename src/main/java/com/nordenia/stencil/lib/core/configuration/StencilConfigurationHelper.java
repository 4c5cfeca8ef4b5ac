/*
 * Reads named settings out of any StencilConfiguration through static getters, each of which
 * fetches one fixed key. Most getters treat their key as required and throw a RuntimeException
 * naming the key when get returns null. The two list getters instead turn an absent key into an
 * empty list. Boolean settings are parsed with Boolean.valueOf, and list settings are split on
 * ';'. No state is kept, so each call reads the configuration afresh.
 */
package com.nordenia.stencil.lib.core.configuration;

import java.util.ArrayList;
import java.util.List;

public class StencilConfigurationHelper {
	/**
	 * Keys are looked up verbatim. With the Properties-backed configuration they are
	 * case-sensitive, so mixed-case keys such as APPRequestAccessURL or LoginField must appear in
	 * the file exactly as written.
	 */
	private static final String CONFIG_DEBUG = "debug";
	private static final String CONFIG_APPLICATIONCODE = "applicationcode";
	private static final String CONFIG_URLLEAPCENTRAL = "urlleapcentral";
	private static final String CONFIG_APPLICATIONVERSION = "applicationversion";
	private static final String CONFIG_URLWEBSOCKET = "urlwebsocket";
    private static final String CONFIG_PRIORITYFEEDS = "priorityfeeds";
    private static final String CONFIG_MIXED_CATEGORIES = "mixedCategories";
    private static final String CONFIG_ACCOUNTCODE = "accountcode";
	private static final String CONFIG_ACTIVATIONCODE = "activationcode";
	private static final String CONFIG_REQUESTACCESSURL = "APPRequestAccessURL";
	private static final String CONFIG_ACRAFORMKEY = "formkey";
	private static final String CONFIG_SUGGESTIONS = "suggestiondefaultmail";
    private static final String CONFIG_SUGGESTIONS_MESAGETYPE = "suggestionsmessagetype";
    /**
     * This key, like autoacceptoondemand, providerautority and LoginEmailSufix, is read exactly as
     * spelled here, so the properties file must use these spellings rather than the getter names.
     */
    private static final String CONFIG_POLLS_MESAGETYPE = "poolsmessagetype";
    private static final String CONFIG_FORM_ANSWER_MESAGETYPE = "formanswertype";
    private static final String CONFIG_FEED_PREFIX = "feedprefix";
    private static final String CONFIG_PROVIDER_AUTORITY = "providerautority";
    private static final String CONFIG_AUTOACCEPT_ONDEMAND = "autoacceptoondemand";
	private static final String CONFIG_LOGIN_EMAIL_SUFIX = "LoginEmailSufix";
	private static final String CONFIG_LOGIN_FIELD = "LoginField";
	private static final String CONFIG_PRODUCT_IMAGEFILE = "ProductImageFilesExtension";
    private static final String CONFIG_HIDE_PRICE = "hideprice";
    private static final String CONFIG_HIDE_LASTNAME = "hidelastname";



    /**
     * These public values, unlike the private keys above, are neither returned nor compared by any
     * method in this class.
     */
    public static final String EMAIL_FIRSTPART = "firstPartOfEmail";
    public static final String EMAIL_FULLl = "fullEmail";
    
    /**
     * Required flag: a missing key throws. A present value gives true only when it equals "true"
     * ignoring case, so "TRUE" gives true while "yes", "1" or an empty value give false.
     */
    public static boolean isDebug(StencilConfiguration config) {
    	String configDebug = config.get(CONFIG_DEBUG);
    	if (configDebug==null)
    		throw new RuntimeException("Missing '"+CONFIG_DEBUG+"' config value");
    	boolean value = Boolean.valueOf(configDebug);
    	return value;
    }    
    
    /**
     * Required string: the raw value is returned unchanged, and an empty string counts as present.
     * Only a null from the configuration triggers the RuntimeException, whose message carries the
     * key name so the missing entry can be found in the file.
     */
    public static String getApplicationCode(StencilConfiguration config) {
    	String configApplicationCode = config.get(CONFIG_APPLICATIONCODE);
    	if (configApplicationCode==null)
    		throw new RuntimeException("Missing '"+CONFIG_APPLICATIONCODE+"' config value");
    	return configApplicationCode;
    }
    
    public static String getUrlLeapCentral(StencilConfiguration config) {
    	String configUrlLeapCentral = config.get(CONFIG_URLLEAPCENTRAL);
    	if (configUrlLeapCentral==null)
    		throw new RuntimeException("Missing '"+CONFIG_URLLEAPCENTRAL+"' config value");
    	return configUrlLeapCentral;
    }
    
    public static String getApplicationVersion(StencilConfiguration config) {
    	String configApplicationVersion = config.get(CONFIG_APPLICATIONVERSION);
    	if (configApplicationVersion==null)
    		throw new RuntimeException("Missing '"+CONFIG_APPLICATIONVERSION+"' config value");
    	return configApplicationVersion;
    }
    
    public static String getUrlWebSocket(StencilConfiguration config) {
    	String configUrlWebSocket = config.get(CONFIG_URLWEBSOCKET);
    	if (configUrlWebSocket==null)
    		throw new RuntimeException("Missing '"+CONFIG_URLWEBSOCKET+"' config value");
    	return configUrlWebSocket;
    }

    /**
     * Optional list: an absent key yields an empty list instead of an exception. A present value
     * is split on ';' with order kept; for example "news;sports" gives [news, sports], "a;;b"
     * keeps an empty middle entry, and a trailing ';' adds nothing because split drops trailing
     * empty pieces. An empty value yields a list holding one empty string.
     */
    public static List<String> getPriorityFeeds(StencilConfiguration config) {
        String rawvalues  = config.get(CONFIG_PRIORITYFEEDS);
        List<String> configPriorityFeeds;

        if(rawvalues==null) {
            configPriorityFeeds = new ArrayList<String>();
        } else {
            String values[] = rawvalues.split(";");
            configPriorityFeeds = new ArrayList<String>(values.length);
            for(int i=0;i<values.length;i++){
                configPriorityFeeds.add(values[i]);
            }
        }
        return configPriorityFeeds;
    }

    /**
     * Reads the ';'-separated mixed categories, upper-cased.
     */
    public static List<String> getMixedCategories(StencilConfiguration config) {
        // The splitting is the same as in getPriorityFeeds, so an absent key gives an empty list.
        // toUpperCase uses the device's default locale; for example "Food;drinks" becomes [FOOD,
        // DRINKS].
        String rawvalues  = config.get(CONFIG_MIXED_CATEGORIES);
        List<String> configPriorityFeeds;

        if(rawvalues==null) {
            configPriorityFeeds = new ArrayList<String>();
        } else {
            String values[] = rawvalues.split(";");
            configPriorityFeeds = new ArrayList<String>(values.length);
            for(int i=0;i<values.length;i++){
                configPriorityFeeds.add(values[i].toUpperCase());
            }
        }
        return configPriorityFeeds;
    }
    
    public static String getAccountCode(StencilConfiguration config) {
    	String configAccountCode = config.get(CONFIG_ACCOUNTCODE);
    	if (configAccountCode==null)
    		throw new RuntimeException("Missing '"+CONFIG_ACCOUNTCODE+"' config value");
    	return configAccountCode;
    }
    
    public static String getActivationCode(StencilConfiguration config) {
    	String configActivationCode = config.get(CONFIG_ACTIVATIONCODE);
    	if (configActivationCode==null)
    		throw new RuntimeException("Missing '"+CONFIG_ACTIVATIONCODE+"' config value");
    	return configActivationCode;
    }    
    
    public static String getRequestAccessUrl(StencilConfiguration config) {
    	String configRequestAccessUrl = config.get(CONFIG_REQUESTACCESSURL);
    	if (configRequestAccessUrl==null)
    		throw new RuntimeException("Missing '"+CONFIG_REQUESTACCESSURL+"' config value");
    	return configRequestAccessUrl;
    }
    
    public static String getAcraFormkey(StencilConfiguration config) {
    	String configAcraFormkey = config.get(CONFIG_ACRAFORMKEY);
    	if (configAcraFormkey==null)
    		throw new RuntimeException("Missing '"+CONFIG_ACRAFORMKEY+"' config value");
    	return configAcraFormkey;
    }
    
    /**
     * The value is returned as stored, with no check of its format.
     */
    public static String getSuggestionsMail(StencilConfiguration config) {
    	String sugesstionsMail = config.get(CONFIG_SUGGESTIONS);
    	if (sugesstionsMail==null)
    		throw new RuntimeException("Missing '"+CONFIG_SUGGESTIONS+"' config value");
    	return sugesstionsMail;
    }

    public static String getSuggestionsMessageType(StencilConfiguration config) {
        String sugesstionsMessageType = config.get(CONFIG_SUGGESTIONS_MESAGETYPE);
        if (sugesstionsMessageType==null)
            throw new RuntimeException("Missing '"+CONFIG_SUGGESTIONS_MESAGETYPE+"' config value");
        return sugesstionsMessageType;
    }

    public static String getPollsMessageType(StencilConfiguration config) {
        String pollsMessageType = config.get(CONFIG_POLLS_MESAGETYPE);
        if (pollsMessageType==null)
            throw new RuntimeException("Missing '"+CONFIG_POLLS_MESAGETYPE+"' config value");
        return pollsMessageType;
    }
    public static String getFormAnswerMessageType(StencilConfiguration config) {
        String formAnswerMessageType = config.get(CONFIG_FORM_ANSWER_MESAGETYPE);
        if (formAnswerMessageType==null)
            throw new RuntimeException("Missing '"+ CONFIG_FORM_ANSWER_MESAGETYPE +"' config value");
        return formAnswerMessageType;
    }

    public static String getFeedPrefix(StencilConfiguration config) {
        String feedPrefix = config.get(CONFIG_FEED_PREFIX);
        if (feedPrefix==null)
            throw new RuntimeException("Missing '"+ CONFIG_FEED_PREFIX +"' config value");
        return feedPrefix;
    }

    public static String getProviderAutority(StencilConfiguration config) {
        String providerAutority = config.get(CONFIG_PROVIDER_AUTORITY);
        if (providerAutority==null)
            throw new RuntimeException("Missing '"+ CONFIG_PROVIDER_AUTORITY +"' config value");
        return providerAutority;
    }

    /**
     * Although the name reads like a query, the key is required and throws when absent. The value
     * is parsed like isDebug, so anything but "true" in any case means false.
     */
    public static boolean autoAcceptOnDemandContent(StencilConfiguration config) {
        String value = config.get(CONFIG_AUTOACCEPT_ONDEMAND);
        if (value==null)
            throw new RuntimeException("Missing '"+ CONFIG_AUTOACCEPT_ONDEMAND +"' config value");
        return Boolean.valueOf(value);

    }

	public static String getLoginEmailSufix(StencilConfiguration config) {
		String loginEmailSufix = config.get(CONFIG_LOGIN_EMAIL_SUFIX);
		if (loginEmailSufix==null)
			throw new RuntimeException("Missing '"+ CONFIG_LOGIN_EMAIL_SUFIX +"' config value");
		return loginEmailSufix;
	}

	public static String getLoginField(StencilConfiguration config) {
		String loginField = config.get(CONFIG_LOGIN_FIELD);
		if (loginField==null)
			throw new RuntimeException("Missing '"+ CONFIG_LOGIN_FIELD +"' config value");
		return loginField;
	}

	public static String getProductImageFile(StencilConfiguration config) {
		String productImageFile = config.get(CONFIG_PRODUCT_IMAGEFILE);
		if (productImageFile==null)
			throw new RuntimeException("Missing '"+ CONFIG_PRODUCT_IMAGEFILE +"' config value");
		return productImageFile;
	}

    /**
     * This is the same required-boolean rule as isDebug: the key must exist, and only a
     * case-insensitive "true" hides prices.
     */
    public static boolean isHidePriceCatalog(StencilConfiguration config) {
        String value = config.get(CONFIG_HIDE_PRICE);
        if (value==null)
            throw new RuntimeException("Missing '"+ CONFIG_HIDE_PRICE +"' config value");
        return Boolean.valueOf(value);
    }

    /**
     * This is the same required-boolean rule: a missing key throws, and any value other than
     * "true" ignoring case gives false.
     */
    public static boolean isHideLastName(StencilConfiguration config) {
        String value = config.get(CONFIG_HIDE_LASTNAME);
        if (value==null)
            throw new RuntimeException("Missing '"+ CONFIG_HIDE_LASTNAME +"' config value");
        return Boolean.valueOf(value);
    }
}
