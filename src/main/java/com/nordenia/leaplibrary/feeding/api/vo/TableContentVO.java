/*
 * Plain holder pairing a table's row changes with its header list; both start null and change only
 * through the setters.
 */
package com.nordenia.leaplibrary.feeding.api.vo;

public class TableContentVO {

    private RowChangesVOList rowChanges;
    private HeaderVOList headers;
    
    public RowChangesVOList getRowChanges() {
        return rowChanges;
    }
    public void setRowChanges(RowChangesVOList rowChanges) {
        this.rowChanges = rowChanges;
    }
    public HeaderVOList getHeaders() {
        return headers;
    }
    public void setHeaders(HeaderVOList headers) {
        this.headers = headers;
    }
}
