/*
 * Describes a feed's metadata as get/set pairs: id, type, sequence number held as a String,
 * description, name, update and last-sync dates, and flags for wifi-only, show, optimized,
 * on-demand and managed, plus a download flag that is only read.
 */
package com.nordenia.leaplibrary.feeding.api.vo;

import java.util.Date;

public interface FeedVO {
    
    /**
     * Named type strings for comparison against getType, so callers need not repeat the literals.
     */
    public static final String TYPE_ASSET = "Document";
    public static final String TYPE_TABLE = "Table";
    
    public String getIdFeed();
    public void setIdFeed( String idFeed );
    public String getType();
    public void setType( String type );
    public String getSequenceNumber();
    public void setSequenceNumber( String sequenceNumber );
    public String getDescription();
    public void setDescription( String description );
    public String getName();
    public void setName( String name );
    public Date getUpdateAt();
    public void setUpdateAt( Date updateAt );
    public boolean isOnlyWifi();
    public void setOnlyWifi( boolean isOnlyWifi );
    public boolean isShow();
    public void setShow( boolean isShowing );
    public boolean isDownload();
    public void setOptimized(boolean isOptimized);
    public boolean isOptimized();
    public boolean isOnDemand();
    public void setOnDemand(boolean isOnDemand);
    public void setManaged(boolean isManaged);
    public boolean isManaged();
    public Date getLastSynchedAt();
    public void setLastSynchedAt(Date lastSynchedAt);
    public String toString();

}
