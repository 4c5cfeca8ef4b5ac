/*
 * Lazily created singleton SQLiteOpenHelper for the library's database file. getInstance builds it
 * from the context held by MobileLibraryFactory and returns null until that context exists, so
 * callers have to check for null. On the first open Android calls onCreate, which runs each CREATE
 * TABLE IF NOT EXISTS statement; a version bump reruns the same statements, adding missing tables
 * but leaving existing ones as they are. close releases the database and clears the singleton, so
 * the next getInstance builds a fresh helper.
 */
package com.nordenia.leaplibrary.impl.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.nordenia.leaplibrary.impl.MobileLibraryFactory;

/**
 * The library's SQLite database, opened on the library's context.
 * The tables of fixed name are created with the database; the DAOs
 * create (if missing) and drop their own tables too.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "leaplibrary.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on the next open; because onUpgrade only
	 * reruns the creates, columns added to an existing table's statement are not applied by it.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Run in array order; IF NOT EXISTS lets them run again on a database that already has some
	 * tables without touching those tables. The foreign keys to Profiles(subscriberId) are
	 * enforced by SQLite only when foreign keys are switched on for the connection.
	 */
	private static final String[] CREATE_TABLES = {
		"CREATE TABLE IF NOT EXISTS Profiles (subscriberId TEXT, updateAt TEXT , firstName TEXT, lastName TEXT, "
				+ "mobilePhone TEXT, homePhone TEXT, email TEXT, dateOfBirth TEXT, emergencyContactName TEXT, "
				+ "emergencyContactEmail TEXT, emergencyContactPhone TEXT,gender TEXT, language TEXT, primaryZip TEXT, "
				+ "requiresOTP TEXT, requiresPwdChange INTEGER, rememberPin TEXT, anonymousId TEXT , accountCode TEXT , "
				+ "applicationCode TEXT)",
		"CREATE TABLE IF NOT EXISTS Settings (application TEXT , key TEXT, value TEXT , type TEXT , subscriberId TEXT, "
				+ "PRIMARY KEY (application , key , subscriberId) , FOREIGN KEY(subscriberId) REFERENCES Profiles(subscriberId)) ",
		"CREATE TABLE IF NOT EXISTS Extensions (application TEXT , key TEXT, value TEXT , type TEXT , accountCode TEXT , "
				+ "subscriberId TEXT, PRIMARY KEY (application , key , accountCode, subscriberId) , "
				+ "FOREIGN KEY(subscriberId) REFERENCES Profiles(subscriberId)) ",
		"CREATE TABLE IF NOT EXISTS SubscribedAccounts ( accountCode TEXT, corporatedId TEXT , active TEXT , subscriberId TEXT, "
				+ "PRIMARY KEY (accountCode, subscriberId) , FOREIGN KEY(subscriberId) REFERENCES Profiles(subscriberId))",
		"CREATE TABLE IF NOT EXISTS HashedPasswords (sequence INTEGER, mask TEXT , hash TEXT ,subscriberId TEXT,"
				+ "PRIMARY KEY (sequence, subscriberId) , FOREIGN KEY(subscriberId) REFERENCES Profiles(subscriberId)) ",
		"CREATE TABLE IF NOT EXISTS Logs (Id INTEGER PRIMARY KEY AUTOINCREMENT, Detail TEXT)",
		"CREATE TABLE IF NOT EXISTS Feeds (idFeed TEXT PRIMARY KEY, sequenceNumber TEXT, name TEXT, description TEXT, "
				+ "type TEXT, lastSynchedAt TEXT, optimized INTEGER, conciliate INTEGER)",
		"CREATE TABLE IF NOT EXISTS SubscribedFeeds (idFeed TEXT, accountCode TEXT, subscriberId TEXT, isManaged INTEGER, "
				+ "onDemand INTEGER, download INTEGER, onlyWifi INTEGER,  PRIMARY KEY (idFeed, subscriberId))",
		"CREATE TABLE IF NOT EXISTS AssetsDownload (feedId TEXT,assetId TEXT,checkIn NUMERIC ,failedCount INTEGER, url TEXT,"
				+ "feedEntry TEXT, onDemand INTEGER, subscriberId TEXT, downloable INTEGER, onlyWifi INTEGER, optimized INTEGER, "
				+ "size NUMERIC, checksum TEXT, downloadManagerId INTEGER, clearances TEXT, "
				+ " PRIMARY KEY (feedId, assetId, subscriberId))",
		"CREATE TABLE IF NOT EXISTS AssetsVisibility (feedId TEXT, assetId TEXT, subscriberId TEXT, visibility INTEGER, "
				+ "PRIMARY KEY(feedId, assetId, subscriberId))",
		"CREATE TABLE IF NOT EXISTS M4ULastSyncs (subscriberId TEXT , accountCode TEXT ,lastSync TEXT , "
				+ "PRIMARY KEY (subscriberId , accountCode))",
		"CREATE TABLE IF NOT EXISTS RepoActions (subscriberId TEXT, application TEXT, applicationVersion TEXT, "
				+ "itemId INTEGER, actionId INTEGER, itemCreation INTEGER, actionMoment TEXT, messageId TEXT, "
				+ "accountCode TEXT, PRIMARY KEY (subscriberId, accountCode, itemId, actionId, actionMoment))",
		"CREATE TABLE IF NOT EXISTS UseReports (id INTEGER, postedAt TEXT, view TEXT, action TEXT, actionParameters TEXT, "
				+ "elementName TEXT, navigateTo TEXT, navigateFrom TEXT, location TEXT, accountCode TEXT, subscriberId TEXT, "
				+ "PRIMARY KEY (id))"
	};

	/**
	 * Guarded by the class lock, which getInstance (static synchronized) and close both take.
	 */
	private static DataBaseHelper instance;

	/**
	 * @return the helper, or null while the library has no context yet
	 */
	public static synchronized DataBaseHelper getInstance() {
		if (instance == null) {
			// The context is null before the library starts; then nothing is cached and the next
			// call tries again.
			Context context = MobileLibraryFactory.getInstance().getContext();
			if (context != null) {
				// The application context lives as long as the process, so the cached helper does
				// not keep a shorter-lived component reachable.
				instance = new DataBaseHelper(context.getApplicationContext() != null
						? context.getApplicationContext() : context);
			}
		}
		return instance;
	}

	private DataBaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * SQLiteOpenHelper calls this only when the database file is first created.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String create : CREATE_TABLES) {
			db.execSQL(create);
		}
	}

	/**
	 * Reruns the creates so tables added to CREATE_TABLES appear in upgraded databases; tables
	 * that already exist keep their old columns.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}

	/**
	 * Opens the database, creating or upgrading it when needed; SQLiteOpenHelper caches the
	 * connection, so repeated calls return the same one until close.
	 */
	public SQLiteDatabase getDataBase() {
		return getWritableDatabase();
	}

	/**
	 * Takes the instance lock and then the class lock; getInstance takes only the class lock, so
	 * the two never wait on each other in opposite order.
	 */
	@Override
	public synchronized void close() {
		super.close();
		synchronized (DataBaseHelper.class) {
			// Clears the singleton only when this helper is the cached one, so closing an older
			// helper does not drop a newer instance.
			if (instance == this) {
				instance = null;
			}
		}
	}
}
