package com.nordenia.leaplibrary.feeding.impl.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nordenia.leaplibrary.commons.utils.StringUtil;
import com.nordenia.leaplibrary.feeding.api.vo.TableVO;
import com.nordenia.leaplibrary.feeding.impl.entities.Feed;
import com.nordenia.leaplibrary.feeding.impl.entities.FeedEntry;
import com.nordenia.leaplibrary.feeding.impl.entities.Header;
import com.nordenia.leaplibrary.feeding.impl.entities.HeaderList;
import com.nordenia.leaplibrary.feeding.impl.entities.RowChanges;
import com.nordenia.leaplibrary.feeding.impl.entities.RowChangesList;
import com.nordenia.leaplibrary.feeding.impl.entities.RowContentItem;
import com.nordenia.leaplibrary.feeding.impl.entities.RowContentItemList;
import com.nordenia.leaplibrary.impl.sql.DataBaseHelper;
import com.nordenia.leaplibrary.jsonrpc.api.IsoDate;
import com.nordenia.leaplibrary.log.Logger;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * DAO for tables.
 */
public class TableDAOImpl implements TableDAO {

	private static String PREFIX_TABLE = "FeedTable_";
	private static String SUFIX_INFO = "_info";
	private static String SUFIX_UNOBSERVED = "_unobserved";
	private final String rowIdLiteral = "rowId";
	private final String subscriberIdLiteral = "subscriberId";
	private final String readLiteral = "read";
	private final String readTempLiteral = "readTemp";
	private DataBaseHelper databaseHelper;
	private boolean cleaned = false;

	public TableDAOImpl() {
		databaseHelper = DataBaseHelper.getInstance();
		setCleaned(false);
	}

	// Toma el nombre que se le quiere dar a las tablas basandose en el feedId
	private String getTableName(String feedId) {
		return PREFIX_TABLE + feedId.replace('-', '_');
	}

	// Permite saber si una tabla ya fue limpiada durante el mismo refresco
	@Override
	public boolean isCleaned() {
		return cleaned;
	}

	//Permite marcar la bandera cleaned de acuerdo al estado actual, para saber
	//Cuando realizar los cambios en la tabla
	@Override
	public void setCleaned(boolean cleaned) {
		this.cleaned = cleaned;
	}

	@Override
	public void process(FeedEntry feedEntry) throws DataAccessException {
		processHeaders(feedEntry);
		if (feedEntry.getTableContent() != null) {
			processRowChanges(feedEntry);
		}
	}

	//Si el feed no existe, se crean las tablas para ese feed
	//con sus respectivos headers
	public void processHeaders(FeedEntry feedEntry) throws DataAccessException {

		Cursor cursor = null;
		Cursor cursors = null;

		try {
			String tableName = getTableName(feedEntry.getFeedId());
			String tableNameInfo = tableName + SUFIX_INFO;
			String tableNameUnobserved = tableName + SUFIX_UNOBSERVED;

			cursor = databaseHelper
					.getDataBase()
					.rawQuery(
							"SELECT name FROM sqlite_master WHERE type='table' and name=?",
							new String[] { tableName });

			boolean tableExist = true;
			if (!cursor.moveToFirst()) {
				tableExist = false;
			}

			if (!tableExist) {
				/*
				 * If the table doesn't exist, create it
				 */
				String queryCreateTable = "CREATE TABLE IF NOT EXISTS "
						+ tableName + " (" + rowIdLiteral + " TEXT PRIMARY KEY)";
				databaseHelper.getDataBase().execSQL(queryCreateTable);

				String query = "CREATE TABLE IF NOT EXISTS " + tableNameInfo
						+ " (id INTEGER PRIMARY KEY, name TEXT, type TEXT)";
				databaseHelper.getDataBase().execSQL(query);

				String innerQuery = "INSERT INTO " + tableNameInfo
						+ " (id, name, type) VALUES (0,'" + rowIdLiteral
						+ "','String')";
				databaseHelper.getDataBase().execSQL(innerQuery);

				String queryCreateTableUnobserved = "CREATE TABLE IF NOT EXISTS "
						+ tableNameUnobserved
						+ " ("
						+ rowIdLiteral
						+ " TEXT, "
						+ subscriberIdLiteral
						+ " TEXT, "
						+ readLiteral
						+ " INTEGER , "
						+ readTempLiteral
						+ " INTEGER, PRIMARY KEY("
						+ rowIdLiteral
						+ ", "
						+ subscriberIdLiteral + "))";
				databaseHelper.getDataBase().execSQL(
						queryCreateTableUnobserved);
			}
			cursor.close();

			cursors = databaseHelper.getDataBase().rawQuery(
					"SELECT name, type FROM " + tableNameInfo, null);

			Hashtable<String, String> headers = new Hashtable<String, String>();
			while (cursors.moveToNext()) {
				headers.put(cursors.getString(0), cursors.getString(1));
			}

			if (feedEntry.getTableContent() != null) {
				HeaderList headerList = feedEntry.getTableContent()
						.getHeaders();
				int size = headerList.size();
				String[] queryInfoUpdate = new String[size];

				for (int i = 0; i < size; i++) {
					Header header = headerList.get(i);
					if (headers.get(header.getName()) == null) {
						// updating headersInfo without repeating elements
						String type = header.getType();

						if (type.equalsIgnoreCase("String")) {
							type = "TEXT";
						} else if (type.equalsIgnoreCase("Int16")) {
							type = "INTEGER";
						} else if (type.equalsIgnoreCase("Int32")) {
							type = "INTEGER";
						} else if (type.equalsIgnoreCase("Int64")) {
							type = "INTEGER";
						} else if (type.equalsIgnoreCase("DateTime")) {
							type = "DATETIME";
						} else if (type.equalsIgnoreCase("Float")) {
							type = "FLOAT";
						} else if (type.equalsIgnoreCase("Double")) {
							type = "DOUBLE";
						} else {
							type = "TEXT";
						}
						try {
							queryInfoUpdate[i] = "INSERT INTO " + tableNameInfo
									+ " VALUES ('" + (i + 1) + "','"
									+ header.getName() + "','"
									+ header.getType() + "')";
							databaseHelper
									.getDataBase()
									.execSQL(
											"ALTER TABLE "
													+ tableName
													+ " ADD '"
													+ header.getName()
													+ "' "
													+ type);

						} catch (Exception e) {
							// A failed ALTER TABLE is only reported; the
							// remaining headers are still processed
							e.printStackTrace();
						}
					}
				}
				for (int i = 0; i < size; i++) {
					if (queryInfoUpdate[i] != null) {
						databaseHelper.getDataBase().execSQL(queryInfoUpdate[i]);
					}
				}
			}
		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (cursors != null) {
				cursors.close();
			}
		}

	}

	/**
	 * Recoge todas las operaciones realizadas sobre una tabla (inserts,
	 * updates, delete, etc) y las procesa de acuerdo al tipo
	 */
	public void processRowChanges(FeedEntry feedEntry)
			throws DataAccessException {
		RowChangesList rowChanges = feedEntry.getTableContent()
				.getRowChanges();

		int size = rowChanges.size();

		for (int i = 0; i < size; i++) {
			RowChanges rChange = rowChanges.get(i);

			try {
				switch (rChange.getAction()) {
				case 0:
					this.insert(feedEntry.getFeedId(), rChange.getRowId(),
							rChange.getContent());
					break;

				case 1:
					this.update(feedEntry.getFeedId(), rChange.getRowId(),
							rChange.getContent());
					break;

				case 2:
					this.delete(feedEntry.getFeedId(), rChange.getRowId());
					break;

				case 4:
					this.clean(feedEntry.getFeedId());
					setCleaned(true);
					break;
				}

			} catch ( Exception e) {
						Logger.log(1, this, e.toString());
				}
		}
	}

	// Toma el feedId, el rowId y el contenido de esa fila para agregar los
	// registros en la tabla
	public void insert(String feedId, String rowId,
			RowContentItemList rowContentItemList) throws Exception {

		String table = this.getTableName(feedId);
		String tableUnobserved = table + SUFIX_UNOBSERVED;

		StringBuffer cols = new StringBuffer();
		cols.append(this.rowIdLiteral);

		StringBuffer values = new StringBuffer();

		values.append("'" + rowId + "'");

		int size = rowContentItemList.size();
		for (int i = 0; i < size; i++) {
			RowContentItem rowContentItem = rowContentItemList.get(i);

			String column = rowContentItem.getColumnName();
			String type = rowContentItem.getType();
			Object value = rowContentItem.getValue();

			cols.append(",\"" + column + "\"");

			if (value == null) {
				values.append(",null");
			} else if (type.equalsIgnoreCase("String")) {
				String strValue = value.toString().trim();
				strValue = strValue.replaceAll("'", "''");

				strValue = URLEncoder.encode(strValue, "UTF-8");

				values.append(",'" + strValue + "'");
			} else if (type.equalsIgnoreCase("Int16")) {
				values.append("," + value);
			} else if (type.equalsIgnoreCase("Int32")) {
				values.append("," + value);
			} else if (type.equalsIgnoreCase("Int64")) {
				values.append("," + value);
			} else if (type.equalsIgnoreCase("Float")) {
				values.append("," + value);
			} else if (type.equalsIgnoreCase("Double")) {
				values.append("," + value);
			} else if (type.equalsIgnoreCase("DateTime")) {
				value = (Date) value;
				values.append(",'"
						+ IsoDate.dateToString((Date) value, 3)
						+ "'");
			}
		}

		SubscribedFeedDAOImpl subscribedDAOFeed = new SubscribedFeedDAOImpl();
		ArrayList<Feed> subscribedFeed = subscribedDAOFeed.find(feedId);

		ContentValues cv = new ContentValues();
		for (int i = 0; i < subscribedFeed.size(); i++) {

			Feed rowFeed = subscribedFeed.get(i);
			cv.put(rowIdLiteral, rowId);
			cv.put(subscriberIdLiteral, rowFeed.getSubscriberId());
			cv.put(readLiteral, 0);
			cv.put(readTempLiteral, 0);

			databaseHelper.getDataBase().insertWithOnConflict(tableUnobserved,
					null, cv, SQLiteDatabase.CONFLICT_NONE);
		}

		String strSql = "INSERT INTO " + table + "(" + cols + ") VALUES ("
				+ values + ")";

		databaseHelper.getDataBase().execSQL(strSql);
	}

	// Toma el feedId, el rowId y el contenido de esa fila para actualizar los
	// registros en la tabla
	public void update(String feedId, String rowId,
			RowContentItemList rowContentItemList) throws Exception {

		String table = this.getTableName(feedId);
		String tableUnobserved = table + SUFIX_UNOBSERVED;

		StringBuffer values = new StringBuffer();

		int size = rowContentItemList.size();
		for (int i = 0; i < size; i++) {
			RowContentItem rowContentItem = rowContentItemList.get(i);

			String type = rowContentItem.getType();
			Object value = rowContentItem.getValue();
			String column = ",\"" + rowContentItem.getColumnName() + "\"";

			if (value == null) {
				values.append(column + "=null");
			} else if (type.equalsIgnoreCase("String")) {
				String strValue = value.toString().trim();
				strValue = strValue.replaceAll("'", "''");
				strValue = URLEncoder.encode(strValue, "UTF-8");
				values.append(column + "='" + strValue + "'");
			} else if (type.equalsIgnoreCase("Int16")) {
				values.append(column + "=" + value);
			} else if (type.equalsIgnoreCase("Int32")) {
				values.append(column + "=" + value);
			} else if (type.equalsIgnoreCase("Int64")) {
				values.append(column + "=" + value);
			} else if (type.equalsIgnoreCase("Float")) {
				values.append(column + "=" + value);
			} else if (type.equalsIgnoreCase("Double")) {
				values.append(column + "=" + value);
			} else if (type.equalsIgnoreCase("DateTime")) {
				values.append(column
						+ "='"
						+ IsoDate.dateToString((Date) value, 3) + "'");
			}
		}

		String strSql = "UPDATE " + table + " SET "
				+ values.toString().substring(1) + " WHERE rowId=?";

		databaseHelper.getDataBase().execSQL(strSql,
				new Object[] { String.valueOf(rowId) });

		ContentValues cvUnobserved = new ContentValues();
		cvUnobserved.put(rowIdLiteral, rowId);
		cvUnobserved.put(readLiteral, 0);
		cvUnobserved.put(readTempLiteral, 0);

		databaseHelper.getDataBase().update(tableUnobserved, cvUnobserved,
				"rowId=?", new String[] { rowId });

	}

	// Toma el feedId y el rowId de esa fila para eliminar los registros en la
	// tabla
	public void delete(String feedId, String rowId) throws Exception {

		String table = this.getTableName(feedId);
		String tableUnobserved = table + SUFIX_UNOBSERVED;

		databaseHelper.getDataBase().delete(table, "rowId=?",
				new String[] { rowId });

		databaseHelper.getDataBase().delete(tableUnobserved, "rowId=?",
				new String[] { rowId });

	}

	// Limpia todas la entradas en la tabla a partir del feedId
	@Override
	public void clean(String feedId) throws Exception {
		String table = this.getTableName(feedId);
		String tableUnobserved = table + SUFIX_UNOBSERVED;

		databaseHelper.getDataBase().delete(table, null, null);
		databaseHelper.getDataBase().delete(tableUnobserved, null, null);
	}

	// Cargar los headers de una tabla definida por su feedId
	@Override
	public HeaderList getColumns(String feedId) throws DataAccessException {

		Cursor cursor = null;
		HeaderList headersList = new HeaderList();
		try {
			String tableName = getTableName(feedId);
			cursor = databaseHelper.getDataBase().rawQuery(
					"SELECT name, type FROM " + tableName + SUFIX_INFO, null);

			if (cursor.moveToFirst()) {
				do {
					Header headers = new Header();
					headers.setName(cursor.getString(0));
					headers.setType(cursor.getString(1));
					headersList.add(headers);
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return headersList;
	}

	/*
	 * Carga informacion de la tabla y guarda el tipo de cada uno de los
	 * headers pedidos
	 */
	@Override
	public HashTableFeed getColumnsInfo(String feedId,
			Vector<String> ColumnsName) throws DataAccessException {

		HashTableFeed headersInfo = new HashTableFeed();
		String tableName = getTableName(feedId);

		Cursor cursor = databaseHelper.getDataBase().rawQuery(
				"SELECT name, type FROM " + tableName + SUFIX_INFO, null);
		try {

			if (cursor.moveToFirst()) {
				do {
					String headName = cursor.getString(0);
					if (ColumnsName.contains(headName)
							|| ColumnsName.contains("'" + headName + "'")
							|| ColumnsName.contains("") 
							|| ColumnsName.contains("*") 
							|| ColumnsName.contains("\"" + headName + "\"")) {
						headersInfo.put(headName, cursor.getString(1));
					}
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return headersInfo;
	}

	// Permite realizar una consulta sobre una tabla a traves de los siguientes
	// parametros
	// Retorna todos los registros de la tabla
	@Override
	public TableVO query(String subscriberId, String select, String feedId,
			String where, String orderBy) throws DataAccessException {

		TableVO result = null;

		StringBuffer strSQLQuery = new StringBuffer();

		Vector<String> columnsSelect = StringUtil.splitToVector(select, ',');

		HashTableFeed headersInfo = getColumnsInfo(feedId, columnsSelect);

		if (select == null || select.length() == 0) {

			for (int i = 0; i < headersInfo.getKeys().size(); i++) {
				if (headersInfo.getKeys().get(i) != null) {
					select = select + "," + headersInfo.getKeys().get(i);
				}
			}

			strSQLQuery.append("SELECT " + select.substring(1));

		} else {
			strSQLQuery.append("SELECT " + select + " ");
		}

		String tableName = getTableName(feedId);

		strSQLQuery.append(" FROM " + tableName + " ");

		if (where != null && where.length() > 0) {
			strSQLQuery.append("WHERE " + where + " ");
		}

		if (orderBy != null && orderBy.length() > 0) {
			strSQLQuery.append("ORDER BY " + orderBy);
		}
		Cursor cursor = null;
		try {

			StringBuffer stringUpdateSQL = new StringBuffer("UPDATE "
					+ tableName + SUFIX_UNOBSERVED + " SET \"" + readLiteral
					+ "\" = 1 ");
			stringUpdateSQL.append(" WHERE " + subscriberIdLiteral + " = ?");

			if (where != null && where.length() > 0){
				String subQuery = " SELECT " + rowIdLiteral + " from ( SELECT *  FROM " + tableName + " WHERE "
						+ where + " ) ";	
				stringUpdateSQL.append(" AND " + rowIdLiteral + " in ("
						+ subQuery + " )");
			}
			databaseHelper.getDataBase().execSQL(stringUpdateSQL.toString(),
					new Object[] { String.valueOf(subscriberId) });

			if (headersInfo != null) {
				cursor = databaseHelper.getDataBase().rawQuery(
						strSQLQuery.toString(), null);
				if (cursor.isBeforeFirst()) {
					Vector<String> headersName = new Vector<String>();
					Enumeration<String> keys = headersInfo.keys();

					while (keys.hasMoreElements()) {
						String head = keys.nextElement();
						headersName.add(head);
					}

					result = new TableVO(headersName, cursor, headersInfo);
				}
			}

		} catch (Exception e) {
			throw new DataAccessException(e);
		}
		return result;
	}

	@Override
	public TableVO getUnobservedTableRecords(String feedId, String subscriberId)
			throws DataAccessException {
		// Retorna todos los registros no observados de una tabla FeedId/
		// subscriberId
		TableVO result = null;
		try {

			String select = "";
			Vector<String> columnsSelect = StringUtil.splitToVector(select, ',');

			HashTableFeed headersInfo = getColumnsInfo(feedId, columnsSelect);

			for (int i = 0; i < headersInfo.getKeys().size(); i++) {
				if (headersInfo.getKeys().get(i) != null) {
					select = select + "," + headersInfo.getKeys().get(i);
				}
			}

			String tableName = getTableName(feedId);
			StringBuffer strSQLQuery = new StringBuffer();
			strSQLQuery.append("SELECT " + select.substring(1) + " FROM "
					+ tableName + " where " + rowIdLiteral + " in ( ");
			strSQLQuery.append(" SELECT " + rowIdLiteral + " ");
			strSQLQuery.append("FROM " + tableName + SUFIX_UNOBSERVED
					+ " WHERE " + readTempLiteral + " = 1 AND "
					+ subscriberIdLiteral + " = ?"
					+ " )");

			if (headersInfo != null) {

				StringBuffer stringUpdateSQL = new StringBuffer("UPDATE "
						+ tableName + SUFIX_UNOBSERVED + " SET \""
						+ readLiteral + "\" = 1 , " + readTempLiteral
						+ " =0 ");
				stringUpdateSQL.append(" WHERE " + subscriberIdLiteral
						+ " = ? AND " + readTempLiteral
						+ " = 1 ");
				databaseHelper.getDataBase().execSQL(stringUpdateSQL.toString(),
						new Object[] { String.valueOf(subscriberId) });

				StringBuffer stringUpdateSQLOrigin = new StringBuffer(
						"UPDATE " + tableName + SUFIX_UNOBSERVED + " SET \""
								+ readTempLiteral + "\" = 1 ");
				stringUpdateSQLOrigin.append(" WHERE " + subscriberIdLiteral
						+ " = ? AND " + readLiteral
						+ "=0");
				databaseHelper.getDataBase().execSQL(
						stringUpdateSQLOrigin.toString(),
						new Object[] { String.valueOf(subscriberId) });

				Cursor cursor = databaseHelper.getDataBase().rawQuery(
						strSQLQuery.toString(),
						new String[] { String.valueOf(subscriberId) });
				if (cursor.isBeforeFirst()) {
					Vector<String> headersName = new Vector<String>();
					Enumeration<String> keys = headersInfo.keys();

					while (keys.hasMoreElements()) {
						String head = keys.nextElement();
						headersName.addElement(head);
					}

					result = new TableVO(headersName, cursor, headersInfo);
				}

			}

		} catch (Exception e) {
			throw new DataAccessException(e);
		}
		return result;
	}

	// Elimina la tabla de acuerdo a su feedId
	@Override
	public void dropTable(String feedId) throws DataAccessException {
		try {
			String tableName = getTableName(feedId);
			databaseHelper.getDataBase().execSQL("DROP TABLE " + tableName);
			databaseHelper.getDataBase().execSQL(
					"DROP TABLE " + tableName + SUFIX_INFO);
			databaseHelper.getDataBase().execSQL(
					"DROP TABLE " + tableName + SUFIX_UNOBSERVED);
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
	}

	// inserta todos los registros a la tabla de unobserved
	// para ese subscriber, lo cual significará que todos los registos de esa
	// tabla aun no han sido leidos por el subscriber
	@Override
	public void processUnobserved(String feedId, String subscriberId)
			throws DataAccessException {
		Cursor cursor = null;
		try {
			String tableName = getTableName(feedId);

			cursor = databaseHelper.getDataBase().rawQuery(
					"SELECT " + rowIdLiteral + " FROM " + tableName, null);

			if (cursor.moveToFirst()) {
				do {
					String rowId = cursor.getString(0);
					ContentValues valuesFeed = new ContentValues();
					valuesFeed.put(rowIdLiteral, rowId);
					valuesFeed.put(subscriberIdLiteral, subscriberId);
					valuesFeed.put(readLiteral, String.valueOf(0));
					valuesFeed.put(readTempLiteral, String.valueOf(0));
					databaseHelper.getDataBase().insert(
							tableName + SUFIX_UNOBSERVED, null, valuesFeed);

				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	// Borra TODOS los registros de la tabla unobserved para ese subscriber
	// TODO: Se puede optimizar este query y solo borrar los registros "readtemp"
	@Override
	public void processCancelUnobserved(String feedId, String subscriberId)
			throws DataAccessException {

		try {
			String tableName = getTableName(feedId);
			databaseHelper.getDataBase().execSQL(
					"DELETE FROM " + tableName + SUFIX_UNOBSERVED + " WHERE "
							+ subscriberIdLiteral + " = ?",
					new Object[] { String.valueOf(subscriberId) });

		} catch (Exception e) {
			throw new DataAccessException(e);
		}

	}

	/**
	 * Verifica si una tabla existe, buscando por su feedId
	 */
	@Override
	public boolean existFeed(String feedId) throws DataAccessException {

		Cursor cursor = null;
		boolean result;

		try {
			String tableName = getTableName(feedId);

			cursor = databaseHelper
					.getDataBase()
					.rawQuery(
							"SELECT name FROM sqlite_master WHERE type='table' and name=?",
							new String[] { tableName });

			result = cursor.moveToFirst();

			if (!result) {
				result = false;
			} else
				result = true;

		} catch (Exception e) {
			throw new DataAccessException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	@Override
	public Cursor queryCursor(String subscriberId, String select, String feedId,
			String where, String orderBy) throws DataAccessException {

		Cursor cursor = null;

		StringBuffer strSQLQuery = new StringBuffer();

		Vector<String> columnsSelect = StringUtil.splitToVector(select, ',');

		HashTableFeed headersInfo = getColumnsInfo(feedId, columnsSelect);

		if (select == null || select.length() == 0) {

			for (int i = 0; i < headersInfo.getKeys().size(); i++) {
				if (headersInfo.getKeys().get(i) != null) {
					select = select + "," + headersInfo.getKeys().get(i);
				}
			}

			strSQLQuery.append("SELECT " + select.substring(1));

		} else {
			strSQLQuery.append("SELECT " + select + " ");
		}

		String tableName = getTableName(feedId);

		strSQLQuery.append(" FROM " + tableName + " ");

		if (where != null && where.length() > 0) {
			strSQLQuery.append("WHERE " + where + " ");
		}

		if (orderBy != null && orderBy.length() > 0) {
			strSQLQuery.append("ORDER BY " + orderBy);
		}

		try {

			StringBuffer stringUpdateSQL = new StringBuffer("UPDATE "
					+ tableName + SUFIX_UNOBSERVED + " SET \"" + readLiteral
					+ "\" = 1 ");
			stringUpdateSQL.append(" WHERE " + subscriberIdLiteral + " = ?");

			if (where != null && where.length() > 0){
				String subQuery = " SELECT " + rowIdLiteral + " from ( SELECT *  FROM " + tableName + " WHERE "
						+ where + " ) ";	
				stringUpdateSQL.append(" AND " + rowIdLiteral + " in ("
						+ subQuery + " )");
			}
				

			databaseHelper.getDataBase().execSQL(stringUpdateSQL.toString(),
					new Object[] { String.valueOf(subscriberId) });

			if (headersInfo != null) {
				cursor = databaseHelper.getDataBase().rawQuery(
						strSQLQuery.toString(), null);
			}

		} catch (Exception e) {
			throw new DataAccessException(e);
		}

		return cursor;
	}

	@Override
	public void beginTransaction() {
		databaseHelper.getDataBase().beginTransaction();
	}

	@Override
	public void endTransaction() {
		databaseHelper.getDataBase().endTransaction();
	}
}
