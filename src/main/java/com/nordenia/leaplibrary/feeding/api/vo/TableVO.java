/*
 * Wraps a cursor over a query result together with its ordered column names and a map from column
 * name to a declared type name, and turns each cell into a typed row item. Callers step rows with
 * next(), read cells by position, by name or as a whole row with rowContent(), and release the
 * cursor with close(). Any read failure is swallowed, so callers get a partly filled item or false
 * rather than an exception.
 */
package com.nordenia.leaplibrary.feeding.api.vo;

import android.database.Cursor;

import com.nordenia.leaplibrary.feeding.impl.dao.HashTableFeed;
import com.nordenia.leaplibrary.jsonrpc.api.IsoDate;

import java.util.Vector;

public class TableVO {
	public static final String TYPE_STRING = "String"; // NOI18N
	public static final String TYPE_INT16 = "Int16"; // NOI18N
	public static final String TYPE_INT32 = "Int32"; // NOI18N
	public static final String TYPE_INT64 = "Int64"; // NOI18N
	public static final String TYPE_DATETIME = "DateTime"; // NOI18N
	public static final String TYPE_FLOAT = "Float"; // NOI18N
	public static final String TYPE_DOUBLE = "Double"; // NOI18N
	
	/**
	 * Positions in this list are passed straight to the cursor as column indexes, so its order
	 * must match the cursor's column order.
	 */
	private Vector<String> columnNames;
	private Cursor cursor;
	/**
	 * Maps a column name to one of the TYPE_ strings above; the value is cast to String when read.
	 */
	private HashTableFeed colsInfo;
	
	public TableVO(Vector<String> columnNames, Cursor cursor, HashTableFeed colsInfo){
		this.columnNames = columnNames;
		this.cursor = cursor;
		this.colsInfo = colsInfo;
	}
	
	public Vector<String> getColumnNames() {
		return columnNames;
	}
	
	public String columnName(int column){
		return columnNames.elementAt(column);
	}
	
	/**
	 * Returns false both at the end of the rows and when the cursor throws, for example when it is
	 * null.
	 */
	public boolean next(){
		try {
			return cursor.moveToNext();
		} catch (Exception e) {
		} 
		return false;
	}
	
	/**
	 * If the column has no entry in colsInfo, a non-null cell throws on equalsIgnoreCase and the
	 * exception is swallowed, so the item keeps its name and a null type but no value. A type
	 * matching none of the constants also leaves the value unset.
	 */
	public RowContentItemVO getValue(int column){
		RowContentItemVO rv = new RowContentItemVO();
		try {
			String columnName = columnName( column ); 
			rv.setColumnName( columnName );
			String type = (String) colsInfo.get(columnName); 
			rv.setType(type);
			// Nulls are checked before the type is looked at, so a SQL null never reaches a
			// conversion.
			if (cursor.isNull(column)){
				rv.setValue(null);
			}else{
				if(type.equalsIgnoreCase( TYPE_STRING )){
					rv.setValue( cursor.getString(column) );
				}else if(type.equalsIgnoreCase( TYPE_INT16 )){
					// Int16 and Int32 are both read with getInt.
					rv.setValue(cursor.getInt( column ));
				}else if(type.equalsIgnoreCase( TYPE_INT32 )){
					rv.setValue(cursor.getInt( column ));
				}else if(type.equalsIgnoreCase( TYPE_INT64)){
					rv.setValue(cursor.getLong( column ));
				}else if(type.equalsIgnoreCase( TYPE_DATETIME)){
					// parse the stored date string into a Date
					rv.setValue(IsoDate.stringToDate(cursor.getString(column), 3));
				}else if(type.equalsIgnoreCase( TYPE_FLOAT)){
					rv.setValue(cursor.getFloat( column ));
				}else if(type.equalsIgnoreCase( TYPE_DOUBLE)){
					rv.setValue(cursor.getDouble( column ));
				}
			}		
		} catch (Exception e) {
		} 
		return rv;
	}
	
	public RowContentItemVO getValue(String columnName){
		RowContentItemVO rv = new RowContentItemVO();
		try {
			rv.setColumnName( columnName );
			String type = (String) colsInfo.get(columnName); 
			rv.setType(type);
			// An unknown name gives index -1, the following cursor call throws, and only the name
			// and type end up set.
			int column = cursor.getColumnIndex(columnName);
			if (cursor.isNull(column)){
				rv.setValue(null);
			}else{
				if(type.equalsIgnoreCase( TYPE_STRING )){
					rv.setValue( cursor.getString(column) );
				}else if(type.equalsIgnoreCase( TYPE_INT16 )){
					rv.setValue(cursor.getInt( column ));
				}else if(type.equalsIgnoreCase( TYPE_INT32 )){
					rv.setValue(cursor.getInt( column ));
				}else if(type.equalsIgnoreCase( TYPE_INT64)){
					rv.setValue(cursor.getLong( column ));
				}else if(type.equalsIgnoreCase( TYPE_DATETIME)){
					rv.setValue(IsoDate.stringToDate(cursor.getString(column), 3));
				}else if(type.equalsIgnoreCase( TYPE_FLOAT)){
					rv.setValue(cursor.getFloat( column ));
				}else if(type.equalsIgnoreCase( TYPE_DOUBLE)){
					rv.setValue(cursor.getDouble( column ));
				}
			}		
		} catch (Exception e) {
		} 
		return rv;
	}
	
	public RowContentItemVOList rowContent(){
		RowContentItemVOList rowList = new RowContentItemVOList();
		// Reads the cursor's current row, so call it only after next() has returned true.
		for(int i = 0; i < columnNames.size(); i++){
			rowList.add(getValue(i));
		}
		return rowList;
	}
	
	public void close(){
		try {
			cursor.close();
		} catch (Exception e) {
		} 
	}
	
	public String getColumnType(String columnName){
		String type = (String) colsInfo.get(columnName);
		return type;
	}
	
	public int getCount() {
		// A missing cursor counts as zero rows.
		if (cursor == null){
			return 0;
		}
		return cursor.getCount();
	}

}
