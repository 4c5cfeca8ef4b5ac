/*
 * Plain holder for one feed entry: its identifiers, feed type, posting and expiry dates, a
 * sequence number, and references to table content and asset content. Each field has a getter and
 * a setter that read and write it directly.
 */
package com.nordenia.leaplibrary.feeding.api.vo;

import java.util.Date;

/**
 * An entry of a feed: the change of a table feed (tableContent) or the
 * asset of a document feed (assetContent, also named documentContent).
 */
public class FeedEntryVO {

    private String idFeedEntry;
    private String feedId;
    private String feedType;
    /**
     * Dates are held by reference: the setters store the caller's Date and the getters return that
     * same object, so mutating it changes the entry.
     */
    private Date postedAt;
    private Date expiresAt;
    /**
     * Kept as a String, so any ordering of entries by this value is textual unless a caller parses
     * it.
     */
    private String sequenceNumber;
    private TableContentVO tableContent;
    /**
     * This single field backs both getAssetContent and getDocumentContent.
     */
    private AssetContentVO assetContent;

    public String getIdFeedEntry() {
        return idFeedEntry;
    }
    public void setIdFeedEntry(String idFeedEntry) {
        this.idFeedEntry = idFeedEntry;
    }
    public String getFeedId() {
        return feedId;
    }
    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }
    public String getFeedType() {
        return feedType;
    }
    public void setFeedType(String feedType) {
        this.feedType = feedType;
    }
    public Date getPostedAt() {
        return postedAt;
    }
    public void setPostedAt(Date postedAt) {
        this.postedAt = postedAt;
    }
    public Date getExpiresAt() {
        return expiresAt;
    }
    public void setExpiresAt(Date expiresAt) {
        this.expiresAt = expiresAt;
    }
    public String getSequenceNumber() {
        return sequenceNumber;
    }
    public void setSequenceNumber(String sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }
    public TableContentVO getTableContent() {
        return tableContent;
    }
    public void setTableContent(TableContentVO tableContent) {
        this.tableContent = tableContent;
    }
    public AssetContentVO getAssetContent() {
        return assetContent;
    }
    public void setAssetContent(AssetContentVO assetContent) {
        this.assetContent = assetContent;
    }
    /**
     * Returns the very same assetContent object as getAssetContent; there is no
     * setDocumentContent, so the value is set through setAssetContent.
     */
    public AssetContentVO getDocumentContent() {
        return assetContent;
    }
}
