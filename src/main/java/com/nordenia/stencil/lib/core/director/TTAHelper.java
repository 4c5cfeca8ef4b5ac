/*
 * Interface for sending categorized log entries, bound to TTAHelperImp in GuiceModule. It also
 * holds string constants for action, category and order-type values.
 */
package com.nordenia.stencil.lib.core.director;

public interface TTAHelper {

    // TTA CONSTANTS
    public static final String ACTION_PLACE_ORDER = "placeOrder";
    public static final String ACTION_AUTOSHIP_UPDATE = "update";
    public static final String ACTION_AUTOSHIP_READ_ORDER = "readOrder";
    public static final String ACTION_AUTOSHIP_READ_REQUEST = "readRequest";
    public static final String ACTION_ORDER_SKU = "orderedSKU";
    public static final String ACTION_ENROLLMENT = "enroll";
    public static final String ACTION_ENROLLED = "enrolledMember";
    public static final String ACTION_NAVIGATE = "Navigate";
    public static final String ACTION_CLOSECONTENT = "CloseContent";
    public static final String ACTION_VIEWCONTENT = "ViewContent";
    public static final String ACTION_USEFEATURE = "UseFeature";
    public static final String ACTION_ERROR = "Error";
    public static final String ACTION_CREATE = "Create";
    public static final String ACTION_SEND = "Send";
    public static final String ACTION_DELETE = "Delete";
    public static final String ACTION_CHANGEVERSION = "ChangeVersion";

    /**
     * Unlike the actions above, these four values end with a semicolon, and it is part of the
     * string.
     */
    public static final String ACTION_PARTY_CREATE = "partyCreated;";
    public static final String ACTION_PARTY_SYNCH = "partySynch;";
    public static final String ACTION_UPDATE = "update;";
    public static final String ACTION_PARTY_SYNCHED = "partySynched;";

    public static final String AUTOSHIP = "Autoship";
    public static final String ORDER_PLACEMENT = "OrderPlacement";
    public static final String TYPE_SINGLE_ORDER = "SingleOrder";
    public static final String TYPE_SELF_ORDER = "SelfOrder";
    public static final String TYPE_PARTY_ORDER = "PartyOrder";
    public static final String TYPE_INITIAL_ORDER = "InitialOrder";
    /**
     * Has the same text as AUTOSHIP, so the two constants cannot be told apart by value.
     */
    public static final String TYPE_AUTOSHIP_ORDER = "Autoship";


	/**
	 * Takes six plain strings; what sending involves is decided by the bound implementation.
	 */
	void sendLog(String category, String action, String label, String type, String orderId, String subscriberCode);
    
}
