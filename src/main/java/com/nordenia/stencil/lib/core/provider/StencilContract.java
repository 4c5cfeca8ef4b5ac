/*
 * Holds the shared constants of the provider: cart type codes, a sync state, a set of bit flags,
 * and one nested interface per table listing its column names. The column strings are what reaches
 * SQL, so the provider's hard-coded joins and filters and any caller's projections and selections
 * depend on them matching the table schema exactly. Only the string values matter to SQLite;
 * several constant names are spelled differently from their values, and the same constant name can
 * stand for differently spelled columns in different tables.
 */
package com.nordenia.stencil.lib.core.provider;

public interface StencilContract {

    //## Cart
    int TYPE_ORDER_CATALOG = 0;
    /**
     * TYPE_ORDER_MYORDER and TYPE_CART_PARTY_HOST are both 1, so a stored 1 can only be read in
     * the context of the column it came from.
     */
    int TYPE_ORDER_MYORDER = 1;

    //## CartParty
    int TYPE_CART_PARTY_HOST = 1;

    int NOT_SYNCRONIZED = 0;

    /**
     * Single-bit flags meant to be combined in one int: CLOSED is 1, RECEIVABLE 2, BACKORDER 4 and
     * PAID 8, so a value with CLOSED and PAID set is 1 | 8 = 9, and one bit is tested with (value
     * & FLAG_X) != 0.
     */
    int FLAG_CLOSED = 1 << 0;
    int FLAG_RECEIVABLE = 1 << 1;
    int FLAG_BACKORDER = 1 << 2;
    int FLAG_PAID = 1 << 3;
    /**
     * A mask of two bits, 2 | 8 = 10, not a single flag: (value & FLAG_WITH_CREDIT) != 0 holds
     * when either bit is set, while (value & FLAG_WITH_CREDIT) == 10 requires both.
     */
    int FLAG_WITH_CREDIT = FLAG_RECEIVABLE | FLAG_PAID;

    /**
     * Fields in an interface are implicitly public static final, so the modifiers on these columns
     * add nothing.
     */
    interface PollTableInfo {
        public static final String ID = "id";
        public static final String SUBJECT = "subject";
        public static final String BODY = "body";
        public static final String MULTIPLECHOICE = "multiplechoice";
        public static final String ASSETID = "assetid";
        public static final String STARTAT = "startat";
        public static final String EXPIRESAT = "expiresat";
        /**
         * Here the values keep letters the constant names drop (publishedat, updatedat), and
         * CLEARANCES maps to clearences; SQL sees only the strings, so go through the constant.
         */
        public static final String PUBLISHEAT = "publishedat";
        public static final String UPDATEAT = "updatedat";
        public static final String ACL = "acl";
        public static final String CLEARANCES = "clearences";
    }

    interface PollOptionTableInfo {
        public static final String ID = "id";
        public static final String POLLID = "pollid";
        public static final String BODY = "body";
        public static final String SEQUENCE = "sequence";
        /**
         * showTextBox is the only camelCase column in this group; SQLite compares column names
         * case-insensitively, so the casing does not affect lookups.
         */
        public static final String SHOWTEXTBOX = "showTextBox";
        public static final String ASSETID = "assetid";
    }

    interface AssetTableInfo {
        /**
         * The provider's product-price join matches this column against products.sku.
         */
        public static final String ASSETID = "assetid";
        public static final String CATEGORY = "category";
        public static final String CONTENTPATH = "contentpath";
        public static final String ASSETNAME = "assetname";
        public static final String FEEDID = "feedid";
        public static final String CUSTOM1 = "custom1";
        public static final String CUSTOM2 = "custom2";
        public static final String CUSTOM3 = "custom3";
        public static final String CUSTOM4 = "custom4";
        public static final String CUSTOM5 = "custom5";
        public static final String CUSTOM6 = "custom6";
        public static final String CUSTOM7 = "custom7";
        public static final String CUSTOM8 = "custom8";
        public static final String CUSTOM9 = "custom9";
        public static final String CUSTOM10 = "custom10";
        public static final String CUSTOM11 = "custom11";
        public static final String CUSTOM12 = "custom12";
        public static final String CUSTOM13 = "custom13";
        /**
         * In PollTableInfo UPDATEAT is updatedat, here it is updateat; the same constant name maps
         * to different columns per table.
         */
        public static final String UPDATEAT = "updateat";
        public static final String CREATIONDATE = "creationdate";
        public static final String ACL = "acl";
        public static final String CLEARANCES = "clearences";
    }

    interface SettingsTableInfo {
        public static final String KEY = "key";
        public static final String VALUE = "value";
    }

    interface ProductTableInfo {
        public static final String ROWID = "_id";
        /**
         * sku and catalogId together are the keys the provider joins prices_lists on, so
         * PriceTableInfo must keep the same two values.
         */
        public static final String CATALOGID = "catalogId";
        public static final String SKU = "sku";
        public static final String NAME = "name";
        public static final String PRODUCT_CATEGORY = "productCategory";
        public static final String DESCRIPTION = "description";
        public static final String DETAILS_TEMPLATE_SELECTOR = "detailsTemplateSelector";
        public static final String INVENTORY_STATUS = "inventoryStatus";
        public static final String INVENTORY_LEVEL = "inventoryLevel";
        public static final String INVENTORY_UPDATEAT = "inventoryUpdateAt";
        public static final String QUANTITY = "quantity";
        public static final String CUSTOM1 = "custom1";
        public static final String CUSTOM2 = "custom2";
        public static final String CUSTOM3 = "custom3";
        public static final String CUSTOM4 = "custom4";
        public static final String CUSTOM5 = "custom5";
        public static final String CUSTOM6 = "custom6";
        public static final String CUSTOM7 = "custom7";
        public static final String CUSTOM8 = "custom8";
        public static final String CUSTOM9 = "custom9";
        public static final String CUSTOM10 = "custom10";
        public static final String CUSTOM11 = "custom11";
        public static final String CUSTOM12 = "custom12";
        public static final String CUSTOM13 = "custom13";
        public static final String CUSTOM14 = "custom14";
        public static final String CUSTOM15 = "custom15";
        /**
         * The provider's discriminator URI selects the distinct values of this column from
         * products.
         */
        public static final String DISCRIMINATOR = "discriminator";
        public static final String CATALOGPAGE = "catalogPage";
        public static final String UPDATEAT = "updateAt";
        public static final String HOT_SPOT_POLYGON = "hotSpotPolygon";
    }

    interface PriceTableInfo {
        /**
         * Shares _id, sku, catalogId and updateAt with ProductTableInfo, so in the joined
         * product-price query those names are ambiguous unless qualified with the table name.
         */
        public static final String ROWID = "_id";
        public static final String SKU = "sku";
        public static final String CATALOGID = "catalogId";
        public static final String PRICELIST = "priceList";
        /**
         * The value is spelled ammount, while PaymentsTableInfo uses amount.
         */
        public static final String AMMOUNT = "ammount";
        public static final String ASSET_NAME = "assetname";
        public static final String UOM = "uom";
        public static final String UPDATEAT = "updateAt";
    }


    interface ReportsTableInfo {
        public static final String ROWID = "_id";
        public static final String JSON = "reportJson";
        public static final String TYPE = "reportType";
        public static final String DATE = "reportDate";
        public static final String MEMBER = "reportMemberId";
        public static final String PERIOD = "reportPeriod";
    }

    interface CartTableInfo {
        public static final String ROWID = "_id";
        public static final String EXTRA_DATA = "extra_data";
        /**
         * Most columns here are snake_case but BUYERTYPE is buyerType; CartItemTableInfo reuses
         * buyerType with the same casing.
         */
        public static final String IS_HOST = "is_host"; //is_host
        public static final String CARTTYPE = "cart_type";
        public static final String NAME = "name"; //name
        public static final String TOTAL = "total"; //total
        public static final String CASH = "cash";
        public static final String CREATIONDATE = "creation_date"; //creation_date
        public static final String CARTID = "cart_id";
        /**
         * The value is sincronized, spelled differently from the constant name.
         */
        public static final String SYNCRONIZED = "sincronized";
        public static final String BUYER = "buyer";
        public static final String BUYERTYPE = "buyerType"; //buyerType
        public static final String TYPEORDER = "type_order";
        public static final String PARTYID = "party_id";
        public static final String CREDIT = "credit";
    }

    interface CartPartyTableInfo {
        public static final String ROWID = "_id";
        public static final String PARTYID = "party_id";
        public static final String HOSTNAME = "host_name";
        public static final String JSONDATA = "json_data";
        public static final String CREATIONDATE = "creation_date";
        public static final String STATE = "state";
        public static final String SUBSCRIBERID = "subscriber_id";
        public static final String NAME = "name";
    }

    interface CartItemTableInfo {
        public static final String ROWID = "_id";
        public static final String CATALOGID = "catalog_id";
        public static final String SKU = "sku";
        public static final String PRODUCTNAME = "product_name";
        public static final String DESCRIPTION = "description";
        public static final String CATALOGPAGE = "catalog_page";
        public static final String QUANTITY = "quantity";
        public static final String UNITPRICE = "unit_price";
        public static final String ORIGINPRICE = "origin_price";
        /**
         * Same column name as CartTableInfo.CARTID and PaymentsTableInfo.CARTID, so a join across
         * these tables must qualify it.
         */
        public static final String CARTID = "cart_id";
        public static final String DRAWABLEPATH = "drawable_path";
        public static final String BUYERTYPE = "buyerType";
        public static final String CUSTOMS = "customs";
        public static final String BACKORDER = "backOrder";
        /**
         * The constant is OUM while the value is uom, the same column name PriceTableInfo.UOM
         * uses.
         */
        public static final String OUM = "uom";
    }

    interface PaymentsTableInfo {
        public static final String ROWID = "_id";
        /**
         * The provider's payments/<id> URI builds its selection as this column equal to the URI's
         * last segment.
         */
        public static final String CARTID = "cart_id";
        public static final String AMOUNT = "amount";
        public static final String PAYMENT_ID = "payment_id";
        public static final String DATE = "date";
        public static final String TYPE = "type";
    }

}
