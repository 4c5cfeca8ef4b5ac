/*
 * Describes an asset's metadata as get/set pairs: id, content path, name, source, category, tags,
 * Autor, version, size and extension as strings, update and creation dates, and flags for otd,
 * confidential, download and on-demand. toString is redeclared so that it is part of the contract
 * each implementation states.
 */
package com.nordenia.leaplibrary.feeding.api.vo;

import java.util.Date;

public interface AssetInfoVO {

    public String getAssetId();
    public void setAssetId( String assetId );
    public String getContentPath();
    public void setContentPath(String contentPath);
    public Date getUpdateAt();
    public void setUpdateAt(Date updateAt);
    public String getName();
    public void setName( String name );
    public String getSource();
    public void setSource(String source);
    public String getCategory();
    public void setCategory(String category);
    public String getTags();
    public void setTags(String tags);
    public String getAutor();
    public void setAutor(String autor);
    public String getVersion();
    public void setVersion(String version);    
    public Date getCreationDate();
    public void setCreationDate(Date creationDate);
    public boolean isOtd();
    public void setOtd(boolean isOtd);
    public boolean isConfidential();
    public void setConfidential(boolean isConfidential);
    public boolean isDownload();
    public void setDownload( boolean isDownload );
    public boolean isOnDemand();
    public void setOnDemand(boolean isOnDemand);
    /**
     * Size is typed as a String, not a number, and this interface fixes no unit or format for it.
     */
    public String getSize();
    public void setSize(String size);
    public String toString();
    public String getExtension();
    public void setExtension( String extension );
}
