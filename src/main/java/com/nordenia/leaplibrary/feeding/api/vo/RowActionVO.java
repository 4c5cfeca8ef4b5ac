/*
 * Pairs a row id with an int action code from the constants below; the codes skip 3, so CLEAN is
 * 4, and setAction stores any int unchecked.
 */
package com.nordenia.leaplibrary.feeding.api.vo;

public class RowActionVO {

    private String rowId;
    private int action;

    public static final int ACTION_ADD = 0;
    public static final int ACTION_UPDATE = 1;
    public static final int ACTION_DELETE = 2;
    public static final int ACTION_CLEAN = 4;
    
    public String getRowId() {
        return rowId;
    }
    public void setRowId(String rowId) {
        this.rowId = rowId;
    }
    public int getAction() {
        return action;
    }
    public void setAction(int action) {
        this.action = action;
    }
    
}
