/*
 * Extends the asset metadata with a content file string, readable and writable.
 */
package com.nordenia.leaplibrary.feeding.api.vo;

public interface AssetVO extends AssetInfoVO{
    
    public String getContentFile();
    public void setContentFile(String content);
    
}
