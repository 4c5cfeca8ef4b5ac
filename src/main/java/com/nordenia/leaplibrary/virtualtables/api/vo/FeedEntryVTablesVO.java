/*
 * Carries one virtual-table feed entry: its ids, post and expiry times, table content, sequence
 * number and owning feed. It can be filled through the five-argument constructor, through setters,
 * or by fromFeedEntryVO copying from a FeedEntryVO. Only setFeedVO sets feedVO, and the
 * constructor also leaves sequenceNumber null.
 */
package com.nordenia.leaplibrary.virtualtables.api.vo;

import com.nordenia.leaplibrary.feeding.api.vo.FeedEntryVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.api.vo.TableContentVO;

import java.util.Date;

public class FeedEntryVTablesVO {
	private String idFeedEntry;
    private String feedId;
    private Date postedAt;
    private Date expiresAt;
    private TableContentVO tableContent;
	private FeedVO feedVO;
    private String sequenceNumber;

	public FeedEntryVTablesVO(String idFeedEntry, String feedId,
                              Date postedAt, Date expiresAt, TableContentVO tableContent) {
		super();
		this.idFeedEntry = idFeedEntry;
		this.feedId = feedId;
		this.postedAt = postedAt;
		this.expiresAt = expiresAt;
		this.tableContent = tableContent;
	}
    
    /**
     * Leaves every field null so setters or fromFeedEntryVO can fill them.
     */
    public FeedEntryVTablesVO() {
    	
    }

	public String getIdFeedEntry() {
		return idFeedEntry;
	}

	public void setIdFeedEntry(String idFeedEntry) {
		this.idFeedEntry = idFeedEntry;
	}

	public String getFeedId() {
		return feedId;
	}

	public void setFeedId(String idArea) {
		this.feedId = idArea;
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

	public TableContentVO getTableContent() {
		return tableContent;
	}

	public void setTableContent(TableContentVO tableContent) {
		this.tableContent = tableContent;
	}

	public FeedVO getFeedVO() {
		return feedVO;
	}

	public void setFeedVO(FeedVO feedVO) {
		this.feedVO = feedVO;
	}

	public String getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(String sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
	
	/**
	 * Overwrites six fields from the source entry, including sequenceNumber, while feedVO keeps
	 * whatever it held before. A null source throws NullPointerException on the first getter call.
	 */
	public void fromFeedEntryVO(FeedEntryVO rawFeedEntryVO) {
		this.idFeedEntry = rawFeedEntryVO.getIdFeedEntry();
		this.feedId = rawFeedEntryVO.getFeedId();
		this.postedAt = rawFeedEntryVO.getPostedAt();
		this.expiresAt = rawFeedEntryVO.getExpiresAt();
		this.tableContent = rawFeedEntryVO.getTableContent();
		this.sequenceNumber = rawFeedEntryVO.getSequenceNumber();
	}
}
