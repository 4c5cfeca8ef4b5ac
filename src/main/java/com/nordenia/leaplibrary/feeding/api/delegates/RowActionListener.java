/*
 * Callback that receives a whole batch of row actions at once.
 */
package com.nordenia.leaplibrary.feeding.api.delegates;

import com.nordenia.leaplibrary.feeding.api.vo.RowActionVOList;

public interface RowActionListener {
    
    public void virtualTablesDidReceiveRowActionChange( RowActionVOList rowActions);

}
