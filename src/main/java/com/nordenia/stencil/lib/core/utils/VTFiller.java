package com.nordenia.stencil.lib.core.utils;

import android.content.ContentValues;

import com.nordenia.leaplibrary.feeding.api.vo.RowContentItemVO;
import com.nordenia.leaplibrary.feeding.api.vo.RowContentItemVOList;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Utility for mapping VT's row content to a ContentValues to be inserted in db
 */
public class VTFiller {
    /**
     * The accepted VT type names are: VTString "String", VTTimeEpoch and VTTimeISO "DateTime",
     * VTInteger "Int16" or "Int32", VTLong "Int64", VTFloat "Float", VTDouble "Double".
     */
    public enum Type {
        VTString,
        VTTimeEpoch,
        VTTimeISO,
        VTInteger,
        VTLong,
        VTFloat,
        VTDouble,
    }
    private static final String VT_TYPE_STRING = "String";
    private static final String VT_TYPE_TIME = "DateTime";
    private static final String VT_TYPE_INTEGER0 = "Int16";
    private static final String VT_TYPE_INTEGER1 = "Int32";
    private static final String VT_TYPE_LONG = "Int64";
    private static final String VT_TYPE_FLOAT = "Float";
    private static final String VT_TYPE_DOUBLE = "Double";

    private final String dbColumnForRowId;
    private final Map<String, Slot> mappedColumns;
    private final Set<String> ignoredColumns;

    private static class Slot {
        final String dbName;
        final Type type;

        /**
         * Rejecting nulls here makes a bad map call fail at configuration time instead of during
         * convert.
         */
        public Slot(String dbName, Type type) {
            if (dbName == null) {
                throw new NullPointerException("dbName can't be null");
            }
            if (type == null) {
                throw new NullPointerException("type can't be null");
            }

            this.dbName = dbName;
            this.type = type;
        }
    }

    public static class Builder {
        private String dbColumnForRowId;
        private Map<String, Slot> mappedColumns = new HashMap<>();
        private Set<String> ignoredColumns = new HashSet<>();

        /**
         * Constructor
         * @param dbColumnForRowId mandatory name for the column in DB table used to store RowId
         */
        public Builder(String dbColumnForRowId) {
            if (dbColumnForRowId == null) {
                throw new NullPointerException("dbColumnForRowId can't be null");
            }

            this.dbColumnForRowId = dbColumnForRowId;
        }

        /**
         * Map a VT column to a DB column, and also specify a type for this column
         * @param vtName mandatory name of the VT name (unique)
         * @param dbName mandatory name if the column name as in DB
         * @param type mandatory type, used to convert the value; if there is
         * a discrepancy between the type in the VT, and the column type, an exception
         * is thrown
         * @return builder instance, to chain calls
         */
        public Builder map(String vtName, String dbName, Type type) {
            validate(vtName);

            Slot slot = new Slot(dbName, type);
            mappedColumns.put(vtName, slot);

            return this;
        }

        /**
         * Tells to ignore a specific VT column (of course it can't be mapped also)
         * @param vtName name of the column to be ignored (mandatory and unique)
         * @return builder instance, to chain calls
         */
        public Builder ignore(String vtName) {
            validate(vtName);

            ignoredColumns.add(vtName);

            return this;
        }

        /**
         * A VT name may be registered only once, either mapped or ignored but never both; a second
         * registration throws IllegalArgumentException.
         */
        private void validate(String vtName) {
            if (vtName == null) {
                throw new NullPointerException("vtName can't be null");
            }

            if (mappedColumns.containsKey(vtName) ||
                ignoredColumns.contains(vtName)) {
                throw new IllegalArgumentException("Can't overwrite vtName " + vtName);
            }
        }

        /**
         * Creates the mapping configuration
         * @return VTFiller instance
         */
        public VTFiller create() {
            return new VTFiller(this);
        }
    }

    /**
     * The filler keeps the builder's own map and set, so map or ignore calls on the builder after
     * create also change fillers already created.
     */
    private VTFiller(Builder builder) {
        dbColumnForRowId = builder.dbColumnForRowId;
        mappedColumns = builder.mappedColumns;
        ignoredColumns = builder.ignoredColumns;
    }

    /**
     * Converts a row in the VT to the corresponding ContentValues instance
     * @param vtRowId mandatory row id
     * @param rowContentItemVOList list with columns (mappered or ignored) and their value
     */
    public ContentValues convert(String vtRowId, RowContentItemVOList rowContentItemVOList) {
        // work a copy of the column names (to track mapping)
        Set<String> vtColumnsRemaining = new HashSet<>();
        // Every mapped and ignored column must appear in the row; any name still left in this set
        // at the end makes the conversion fail.
        vtColumnsRemaining.addAll(ignoredColumns);
        vtColumnsRemaining.addAll(mappedColumns.keySet());

        ContentValues result = new ContentValues();

        // The row id is put first, so a mapped column whose dbName equals dbColumnForRowId
        // overwrites it.
        result.put(dbColumnForRowId, vtRowId);

        // A column repeated in the row is converted again, and its later value replaces the
        // earlier one.
        for (RowContentItemVO rowContentItemVO : rowContentItemVOList) {
            String columnName = rowContentItemVO.getColumnName();
            String vtType = rowContentItemVO.getType();

            if (mappedColumns.containsKey(columnName)) {
                Slot slot = mappedColumns.get(columnName);

                // The type is checked before reading, so each typed getter below only sees a value
                // of its matching VT type.
                validateType(slot.type, vtType);

                switch (slot.type) {
                    case VTDouble:
                        result.put(slot.dbName, rowContentItemVO.doubleValue());
                        break;
                    case VTFloat:
                        result.put(slot.dbName, rowContentItemVO.floatValue());
                        break;
                    case VTInteger:
                        result.put(slot.dbName, rowContentItemVO.intValue());
                        break;
                    case VTLong:
                        // Only "Int64" reaches here, and the value is cast directly to Long.
                        result.put(slot.dbName, (Long) rowContentItemVO.getValue());
                        break;
                    case VTString:
                        result.put(slot.dbName, rowContentItemVO.stringValue());
                        break;
                    // Both time types accept only "DateTime" and store epoch milliseconds.
                    case VTTimeEpoch:
                        result.put(slot.dbName, rowContentItemVO.dateValue().getTime());
                        break;
                    case VTTimeISO:
                        Date dateValue = rowContentItemVO.dateValue();

                        result.put(slot.dbName, dateValue.getTime());
                        break;
                    // This is unreachable for the current constants; it makes a new Type constant
                    // without a case fail instead of being skipped silently.
                    default:
                        throw new IllegalArgumentException("Unknown type " + slot.type);
                }
            } else if (!ignoredColumns.contains(columnName)) {
                throw new IllegalArgumentException("Invalid column name " + columnName);
            }

            // mark column as processed, it doesn't matter here whether
            // column is mapped or ignored
            vtColumnsRemaining.remove(columnName);
        }

        // With an empty row list this fails unless nothing was mapped or ignored, in which case
        // only the row id is returned.
        if (vtColumnsRemaining.size() > 0) {
            throw new IllegalArgumentException("Columns not mapped: " + vtColumnsRemaining);
        }

        return result;
    }

    private void validateType(Type mappedType, String vtType) {
        switch (mappedType) {
            case VTDouble:
                if (!VT_TYPE_DOUBLE.equals(vtType)) {
                    throw new IllegalArgumentException("Can't assign " + vtType + " to " + mappedType);
                }
                break;
            case VTFloat:
                if (!VT_TYPE_FLOAT.equals(vtType)) {
                    throw new IllegalArgumentException("Can't assign " + vtType + " to " + mappedType);
                }
                break;
            case VTInteger:
                if (!VT_TYPE_INTEGER0.equals(vtType) &&
                    !VT_TYPE_INTEGER1.equals(vtType)) {
                    throw new IllegalArgumentException("Can't assign " + vtType + " to " + mappedType);
                }
                break;
            case VTLong:
                if (!VT_TYPE_LONG.equals(vtType)) {
                    throw new IllegalArgumentException("Can't assign " + vtType + " to " + mappedType);
                }
                break;
            case VTString:
                if (!VT_TYPE_STRING.equals(vtType)) {
                    throw new IllegalArgumentException("Can't assign " + vtType + " to " + mappedType);
                }
                break;
            case VTTimeEpoch:
                if (!VT_TYPE_TIME.equals(vtType)) { // checks the VT column holds a DateTime
                    throw new IllegalArgumentException("Can't assign " + vtType + " to " + mappedType);
                }
                break;
            case VTTimeISO:
                if (!VT_TYPE_TIME.equals(vtType)) { // checks the VT column holds a DateTime
                    throw new IllegalArgumentException("Can't assign " + vtType + " to " + mappedType);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown type " + mappedType);
        }
    }
}
