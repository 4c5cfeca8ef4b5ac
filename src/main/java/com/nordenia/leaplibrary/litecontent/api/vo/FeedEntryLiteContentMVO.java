/*
 * Lite content view of a feed entry: a mutable bean holding the entry's id, feed id, dates,
 * sequence number, document content and owning feed. fromFeedEntryVO fills every field except
 * feedVO from a FeedEntryVO, so the feed has to be set separately with setFeedVO.
 */
package com.nordenia.leaplibrary.litecontent.api.vo;

import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedEntryVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;

import java.util.Date;

public class FeedEntryLiteContentMVO {
	private String idFeedEntry;
	private String feedId;
	private Date postedAt;
	private Date expiresAt;
	private AssetContentVO documentContent;
	/**
	 * fromFeedEntryVO does not fill this; it stays null until setFeedVO is called.
	 */
	private FeedVO feedVO;
	/**
	 * Kept as the text FeedEntryVO provides, not as a number.
	 */
	private String sequenceNumber;

	public FeedEntryLiteContentMVO() {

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

	public void setFeedId(String feedId) {
		this.feedId = feedId;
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

	public AssetContentVO getDocumentContent() {
		return documentContent;
	}

	public void setDocumentContent(AssetContentVO documentContent) {
		this.documentContent = documentContent;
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
	 * Copies references, so the Date objects and the content are shared with the source; a null
	 * argument throws NullPointerException, and feedVO keeps whatever value it had.
	 */
	public void fromFeedEntryVO(FeedEntryVO rawFeedEntryVO) {
		this.idFeedEntry = rawFeedEntryVO.getIdFeedEntry();
		this.feedId = rawFeedEntryVO.getFeedId();
		this.postedAt = rawFeedEntryVO.getPostedAt();
		this.expiresAt = rawFeedEntryVO.getExpiresAt();
		// The source's asset content becomes this object's document content.
		this.documentContent = rawFeedEntryVO.getAssetContent();
		this.sequenceNumber = rawFeedEntryVO.getSequenceNumber();
	}
}
