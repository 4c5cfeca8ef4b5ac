/*
 * Defines the schema of the local SQLite file through the Android SQLiteOpenHelper life cycle.
 * Construction opens the database at once, so onCreate runs on a fresh file, or onUpgrade runs
 * when the stored version is lower than DATABASE_VERSION, before the constructor returns. onCreate
 * builds every table from CREATE TABLE IF NOT EXISTS statements assembled in StringBuilders.
 * onUpgrade brings older files to version 6 by adding columns and creating the payments table.
 * Several tables put ON CONFLICT REPLACE or IGNORE on their unique keys, so inserts act as upserts
 * or as silent no-ops.
 */
package com.nordenia.stencil.lib.core.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.inject.Inject;
import com.nordenia.stencil.lib.core.database.ReadedTableInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DatabaseOpenHelper class
 * The Open Helper class is responsible for creating and/or upgrading the stencil database.
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {

    /**
     * Name of the stencil database file in which all tables will be stored.
     */
    public static final String DATABASE_NAME = "stencil.db";
    private static final Logger LOG = LoggerFactory
            .getLogger(DatabaseOpenHelper.class);

    /**
     * SQLiteOpenHelper compares this with the version stored in the file; onUpgrade acts only when
     * the target is 6, so raising this value needs a matching upgrade branch.
     */
    private static final int DATABASE_VERSION = 6;

    private static final String DROP_TABLE_IF_EXISTS_LITERAL = "DROP TABLE IF EXISTS ";

    /**
     * Constructor
     */
    @Inject
    public DatabaseOpenHelper(final Context context) {
        // Registers the file name and version with no cursor factory, so the default cursors are
        // used.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Opening here runs onCreate or onUpgrade during construction. synchronous = OFF tells
        // SQLite not to wait for data to reach disk after writes, trading durability on power loss
        // or an OS crash for write speed; it applies to the connection that executes it.
        getWritableDatabase().execSQL("PRAGMA synchronous = OFF");
    }

    /**
     * Called only when the file has no schema version yet; IF NOT EXISTS also keeps each statement
     * harmless if its table is already there.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        LOG.debug("onCreate");

        final StringBuilder pollsTableSb = new StringBuilder();

        // Poll times are REAL columns; acl and clearences have no counterpart in the Poll class.
        pollsTableSb.append("CREATE TABLE IF NOT EXISTS ")
                .append("polls")
                        // Table name.
                .append(" (")
                .append("id").append(" TEXT PRIMARY KEY,")
                .append("assetid").append(" TEXT,")
                .append("body").append(" TEXT,")
                .append("expiresat").append(" REAL,")
                .append("multiplechoice").append(" INTEGER,")
                .append("publishedat").append(" REAL,")
                .append("startat").append(" REAL,")
                .append("subject").append(" TEXT,")
                .append("acl").append(" TEXT,")
                .append("clearences").append(" TEXT,")
                .append("updatedat").append(" REAL")
                .append(");");
        db.execSQL(pollsTableSb.toString());

        final StringBuilder pollOptionsTableSb = new StringBuilder();
        pollOptionsTableSb.append("CREATE TABLE IF NOT EXISTS ")
                .append("polls_options")
                        //Table name
                .append(" (")
                .append("pollid").append(" TEXT,")
                .append("id").append(" TEXT,")
                .append("body").append(" TEXT,")
                .append("assetid").append(" TEXT,")
                .append("sequence").append(" INTEGER,")
                .append("showTextBox").append(" INTEGER,")
                .append("PRIMARY KEY(").append("pollid")
                .append(",").append("id").append(")")
                        //Foreign key
                .append("FOREIGN KEY(").append("pollid")
                .append(")").append(" REFERENCES ")
                .append("polls")
                .append("(").append("id").append(")")
                .append(");");
        db.execSQL(pollOptionsTableSb.toString());

        // Each ReadedTableInfo supplies its own table and column names, so adding an entity type
        // to this array gives it a table on a fresh install only, since onUpgrade creates no such
        // tables.
        final ReadedTableInfo[] allTables = {ReadedTableInfo.CATALOG, ReadedTableInfo.MESSAGE, ReadedTableInfo.POLL,
                ReadedTableInfo.DOCUMENT, ReadedTableInfo.VIDEO, ReadedTableInfo.DOCUMENT_AND_VIDEO};

        // one table per entity type recording which subscriber has read which entity
        for (ReadedTableInfo readedTableInfo : allTables) {
            final StringBuilder onMessageReadedTablesb = new StringBuilder();

            // The key (entity id, subscriber id) with ON CONFLICT IGNORE means that recording the
            // same read twice keeps the first row and raises no error.
            onMessageReadedTablesb.append("CREATE TABLE IF NOT EXISTS ")
                    .append(readedTableInfo.getTableName())                     //table name
                    .append(" (")
                    .append(readedTableInfo.getEntityIdAttribute())
                    .append(" TEXT,")
                    .append(readedTableInfo.getSubscriberIdAttribute())
                    .append(" TEXT,")
                    .append("PRIMARY KEY(")
                    .append(readedTableInfo.getEntityIdAttribute())
                    .append(",")
                    .append(readedTableInfo.getSubscriberIdAttribute())
                    .append(") ON CONFLICT IGNORE")
                    .append(")");
            db.execSQL(onMessageReadedTablesb.toString());
        }

        // table for assets
        final StringBuilder assetsTableSb = new StringBuilder()
                .append("CREATE TABLE IF NOT EXISTS ")
                .append("assets")             //table name
                .append(" (")
                .append("feedid")
                .append(" TEXT,")
                .append("assetid")
                .append(" TEXT,")
                .append("assetname")
                .append(" TEXT,")
                .append("acl")
                .append(" TEXT,")
                .append("clearences")
                .append(" TEXT,")
                .append("contentpath")
                .append(" TEXT,")
                .append("custom1")
                .append(" TEXT,")
                .append("custom2")
                .append(" TEXT,")
                .append("custom3")
                .append(" TEXT,")
                .append("custom4")
                .append(" TEXT,")
                .append("custom5")
                .append(" TEXT,")
                .append("custom6")
                .append(" TEXT,")
                .append("custom7")
                .append(" TEXT,")
                .append("custom8")
                .append(" TEXT,")
                .append("custom9")
                .append(" TEXT,")
                .append("custom10")
                .append(" TEXT,")
                .append("custom11")
                .append(" TEXT,")
                .append("custom12")
                .append(" TEXT,")
                .append("custom13")
                .append(" TEXT,")
                .append("creationdate")
                .append(" NUMBER,")
                .append("updateat")
                .append(" NUMBER,")
                .append("category")
                .append(" TEXT,")
                .append("PRIMARY KEY(")
                .append("feedid")
                .append(",")
                .append("assetid")
                .append("));");
        db.execSQL(assetsTableSb.toString());

        // Simple key/value store; key is the primary key with no conflict clause, so a second
        // plain insert of the same key fails.
        final StringBuilder settingsTableSb = new StringBuilder()
                .append("CREATE TABLE IF NOT EXISTS ")
                .append("settings")           //table name
                .append(" (")
                .append("key")                   //table columns
                .append(" TEXT PRIMARY KEY,")
                .append("value")
                .append(" TEXT")
                .append(");");
        db.execSQL(settingsTableSb.toString());

        // The key (_id, catalogId) lets a product id repeat across catalogs. quantity here is
        // INTEGER, unlike the TEXT quantity of cart_items.
        final StringBuilder productsTableSb = new StringBuilder()
                .append("CREATE TABLE IF NOT EXISTS ")
                .append("products")           //table name
                .append(" (")
                .append("_id")
                .append(" TEXT,")
                .append("catalogId")
                .append(" TEXT,")
                .append("catalogPage")
                .append(" TEXT,")
                .append("description")
                .append(" TEXT,")
                .append("detailsTemplateSelector")
                .append(" TEXT,")
                .append("discriminator")
                .append(" TEXT,")
                .append("hotSpotPolygon")
                .append(" TEXT,")
                .append("inventoryLevel")
                .append(" INTEGER,")
                .append("inventoryUpdateAt")
                .append(" NUMBER,")
                .append("name")
                .append(" TEXT,")
                .append("productCategory")
                .append(" TEXT,")
                .append("sku")
                .append(" TEXT,")
                .append("quantity")
                .append(" INTEGER,")
                .append("updateAt")
                .append(" NUMBER,")
                .append("inventoryStatus")
                .append(" TEXT,")
                .append("custom1")
                .append(" TEXT,")
                .append("custom2")
                .append(" TEXT,")
                .append("custom3")
                .append(" TEXT,")
                .append("custom4")
                .append(" TEXT,")
                .append("custom5")
                .append(" TEXT,")
                .append("custom6")
                .append(" TEXT,")
                .append("custom7")
                .append(" TEXT,")
                .append("custom8")
                .append(" TEXT,")
                .append("custom9")
                .append(" TEXT,")
                .append("custom10")
                .append(" TEXT,")
                .append("custom11")
                .append(" TEXT,")
                .append("custom12")
                .append(" TEXT,")
                .append("custom13")
                .append(" TEXT,")
                .append("custom14")
                .append(" TEXT,")
                .append("custom15")
                .append(" TEXT,")
                .append("PRIMARY KEY(")
                .append("_id")
                .append(",")
                .append("catalogId")
                .append("));");
        db.execSQL(productsTableSb.toString());

        // The key (_id, catalogId, priceList) allows one price row per product, catalog and price
        // list; ammount is REAL.
        final StringBuilder pricesListTableSb = new StringBuilder()
                .append("CREATE TABLE IF NOT EXISTS ")
                .append("prices_lists")
                .append(" (")
                .append("_id")
                .append(" TEXT,")
                .append("catalogId")
                .append(" TEXT,")
                .append("ammount")
                .append(" REAL,")
                .append("uom")
                .append(" TEXT,")
                .append("updateAt")
                .append(" NUMBER,")
                .append("sku")
                .append(" TEXT,")
                .append("priceList")
                .append(" TEXT,")
                .append("PRIMARY KEY(")
                .append("_id")
                .append(",")
                .append("catalogId")
                .append(",")
                .append("priceList")
                .append("));");
        db.execSQL(pricesListTableSb.toString());

        // The unique cart_id with ON CONFLICT REPLACE turns an insert of an existing cart into
        // delete-then-insert: the row gets a new _id, and columns not given take their defaults or
        // NULL. sincronized holds the bit flags written by ContentUriCarts.setFlag, and total is
        // text that getTotal parses. LONG gives party_id NUMERIC affinity.
        final StringBuilder cartsTableSb = new StringBuilder()
                .append("CREATE TABLE IF NOT EXISTS ")
                .append("carts")
                .append(" (")
                .append("_id")
                .append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("cart_id")
                .append(" TEXT NOT NULL,")
                .append("party_id")
                .append(" LONG,")
                .append("is_host")
                .append(" INTEGER DEFAULT 0,")
                .append("cart_type")
                .append(" TEXT NOT NULL,")
                .append("buyer")
                .append(" TEXT NOT NULL,")
                .append("buyerType")
                .append(" TEXT NOT NULL,")
                .append("creation_date")
                .append(" TEXT NOT NULL,")
                .append("name")
                .append(" TEXT NOT NULL,")
                .append("extra_data")
                .append(" TEXT,")
                .append("total")
                .append(" TEXT NOT NULL,")
                .append("type_order")
                .append(" INTEGER,")
                .append("sincronized")
                .append(" INTEGER,")
                .append("credit")
                .append(" TEXT,")
                .append("cash")
                .append(" TEXT,")
                .append(" UNIQUE (")
                .append("cart_id")
                .append(") ON CONFLICT REPLACE")
                .append(");");
        db.execSQL(cartsTableSb.toString());

        // party_id is unique with ON CONFLICT REPLACE, so re-inserting a party replaces its row;
        // json_data holds the JSON that ContentUriCarts.getPartyById turns into a PartyPojo.
        final StringBuilder partiesTableSb = new StringBuilder()
                .append("CREATE TABLE IF NOT EXISTS ")
                .append("parties")
                .append(" (")
                .append("_id")
                .append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("party_id")
                .append(" LONG,")
                .append("subscriber_id")
                .append(" TEXT NOT NULL,")
                .append("state")
                .append(" INTEGER,")
                .append("name")
                .append(" TEXT NOT NULL,")
                .append("host_name")
                .append(" TEXT NOT NULL,")
                .append("json_data")
                .append(" TEXT,")
                .append("creation_date")
                .append(" DATE,")
                .append(" UNIQUE (")
                .append("party_id")
                .append(") ON CONFLICT REPLACE")
                .append(");");
        db.execSQL(partiesTableSb.toString());

        // Unique (cart_id, sku) with REPLACE keeps at most one row per product in a cart. An
        // insert for an existing pair replaces the whole row, so a caller adding one more of a sku
        // must write the full new quantity, such as the value getQuantityItems returns. Quantities
        // and prices are stored as text.
        final StringBuilder cartItemsTableSb = new StringBuilder()
                .append("CREATE TABLE IF NOT EXISTS ")
                .append("cart_items")
                .append(" (")
                .append("_id")
                .append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("cart_id")
                .append(" TEXT NOT NULL,")
                .append("product_name")
                .append(" TEXT NOT NULL,")
                .append("description")
                .append(" TEXT,")
                .append("quantity")
                .append(" TEXT NOT NULL,")
                .append("sku")
                .append(" TEXT NOT NULL,")
                .append("origin_price")
                .append(" TEXT NOT NULL,")
                .append("unit_price")
                .append(" TEXT NOT NULL,")
                .append("catalog_id")
                .append(" TEXT,")
                .append("catalog_page")
                .append(" TEXT,")
                .append("uom")
                .append(" TEXT,")
                .append("customs")
                .append(" TEXT,")
                .append("drawable_path")
                .append(" TEXT,")
                .append("buyerType")
                .append(" TEXT,")
                .append("backOrder")
                .append(" TEXT ,")
                .append(" UNIQUE (").append("cart_id").append(",").append("sku")
                .append(") ON CONFLICT REPLACE")
                .append(");");

        db.execSQL(cartItemsTableSb.toString());

        // Unique (cart_id, payment_id) with REPLACE. The same statement is repeated in onUpgrade,
        // and both copies must stay identical so fresh and upgraded databases get the same table.
        StringBuilder paymentsTableSb = new StringBuilder();
        paymentsTableSb.append("CREATE TABLE IF NOT EXISTS ").append("payments")
                .append(" (")
                .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("cart_id").append(" TEXT NOT NULL,")
                .append("payment_id").append(" TEXT NOT NULL,")
                .append("type").append(" TEXT NOT NULL,")
                .append("date").append(" TEXT NOT NULL,")
                .append("amount").append(" TEXT NOT NULL,")
                .append(" UNIQUE (").append("cart_id").append(",").append("payment_id")
                .append(") ON CONFLICT REPLACE").append(");");
        db.execSQL(paymentsTableSb.toString());

        // Keyed by a text _id with no conflict clause, so inserting an existing _id fails.
        final StringBuilder reportsTableSb = new StringBuilder()
                .append("CREATE TABLE IF NOT EXISTS ")
                .append("reports")         //table name
                .append(" (")
                .append("_id")                  //table columns
                .append(" TEXT PRIMARY KEY,")
                .append("reportJson")
                .append(" TEXT,")
                .append("reportType")
                .append(" TEXT,")
                .append("reportPeriod")
                .append(" TEXT,")
                .append("reportMemberId")
                .append(" TEXT,")
                .append("reportDate")
                .append(" INTEGER")
                .append(");");
        db.execSQL(reportsTableSb.toString());
    }

    /**
     * Only a target of 6 is handled; for any other newVersion this method does nothing. oldVersion
     * 4 gains origin_price, versions below 4 also get the asset rename, and oldVersion 5 goes
     * straight to the shared steps. SQLiteOpenHelper runs this inside a transaction, so a failing
     * statement, such as adding a column that already exists, rolls everything back, leaves the
     * stored version unchanged and throws out of the constructor.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
                          final int newVersion) {

        LOG.debug("onUpgrade: " + oldVersion + " " + newVersion);

        if (newVersion == 6) {
            if (oldVersion == 4) {
                db.execSQL("ALTER TABLE " + "cart_items"
                        + " ADD COLUMN " + "origin_price" +
                        " TEXT");
            } else if (oldVersion < 4) {
                // Appends 'lf' to the asset id, name and path of every row, e.g. "abc" becomes
                // "abclf"; getCatalogNameById looks up ids ending in ".ziplf". A NULL value stays
                // NULL, because || with NULL yields NULL.
                db.execSQL("UPDATE " + "assets" + " set assetid=assetid||'lf', assetname=assetname||'lf', contentpath=contentpath||'lf'");
                // Unlike onCreate, the column is added without NOT NULL, which SQLite refuses on
                // ADD COLUMN without a non-null default, so upgraded databases accept NULL here.
                db.execSQL("ALTER TABLE " + "cart_items"
                        + " ADD COLUMN " + "origin_price" +
                        " TEXT");
            }
            // These three columns are added for every old version, so each must be absent from the
            // old schema or ALTER TABLE fails.
            db.execSQL("ALTER TABLE " + "carts"
                    + " ADD COLUMN " + "credit" +
                    " TEXT");
            db.execSQL("ALTER TABLE " + "carts"
                    + " ADD COLUMN " + "cash" +
                    " TEXT");
            db.execSQL("ALTER TABLE " + "cart_items"
                    + " ADD COLUMN " + "backOrder" +
                    " TEXT");

            // Same definition as in onCreate; IF NOT EXISTS keeps it harmless if payments already
            // exists.
            final StringBuilder paymentsTableSb = new StringBuilder();
            paymentsTableSb.append("CREATE TABLE IF NOT EXISTS ").append("payments")
                    .append(" (")
                    .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                    .append("cart_id").append(" TEXT NOT NULL,")
                    .append("payment_id").append(" TEXT NOT NULL,")
                    .append("type").append(" TEXT NOT NULL,")
                    .append("date").append(" TEXT NOT NULL,")
                    .append("amount").append(" TEXT NOT NULL,")
                    .append(" UNIQUE (").append("cart_id").append(",").append("payment_id")
                    .append(") ON CONFLICT REPLACE").append(");");
            db.execSQL(paymentsTableSb.toString());
        }
    }

}
