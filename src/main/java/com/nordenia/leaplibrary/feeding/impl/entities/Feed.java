/*
 * Represents a subscribed feed with its display and sync state. Feed definitions from LeapCentral
 * arrive as JSON: fromJson parses them into an LCFeedVO, and fromLCVO copies the parsed fields
 * onto this object. The other fields (show, download, sequence number, dates, subscriber and
 * account) are set only through setters, and a parse leaves them untouched. toVO exposes the
 * object itself as a FeedVO.
 */
package com.nordenia.leaplibrary.feeding.impl.entities;

import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.communication.vo.LCFeedVO;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A feed as subscribed by a subscriber (SubscribedFeeds) with its status (Feeds).
 */
public class Feed implements FeedVO {

	/**
	 * Public like the other id and flag fields, so callers may bypass the setters; the fields from
	 * description on are private and are reached only through accessors.
	 */
	public String idFeed;
	public String name;
	public String type;
	public boolean optimized;
	public boolean download;
	public boolean onlyWifi;
	public boolean onDemand;
	public boolean isManaged;
	private String description;
	private String sequenceNumber;
	private Date updateAt;
	private Date lastSynchedAt;
	private boolean show;
	private String subscriberId;
	private String accountCode;

	public Feed() {
	}

	public String getIdFeed() {
		return idFeed;
	}

	public void setIdFeed(String idFeed) {
		this.idFeed = idFeed;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(String sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getUpdateAt() {
		return updateAt;
	}

	public void setUpdateAt(Date updateAt) {
		this.updateAt = updateAt;
	}

	public boolean isOnlyWifi() {
		return onlyWifi;
	}

	public void setOnlyWifi(boolean isOnlyWifi) {
		this.onlyWifi = isOnlyWifi;
	}

	public boolean isShow() {
		return show;
	}

	public void setShow(boolean isShowing) {
		this.show = isShowing;
	}

	public boolean isDownload() {
		return download;
	}

	public void setDownload(boolean isDownload) {
		this.download = isDownload;
	}

	public void setOptimized(boolean isOptimized) {
		this.optimized = isOptimized;
	}

	public boolean isOptimized() {
		return optimized;
	}

	public boolean isOnDemand() {
		return onDemand;
	}

	public void setOnDemand(boolean isOnDemand) {
		this.onDemand = isOnDemand;
	}

	public void setManaged(boolean isManaged) {
		this.isManaged = isManaged;
	}

	public boolean isManaged() {
		return isManaged;
	}

	public Date getLastSynchedAt() {
		return lastSynchedAt;
	}

	public void setLastSynchedAt(Date lastSynchedAt) {
		this.lastSynchedAt = lastSynchedAt;
	}

	public String getSubscriberId() {
		return subscriberId;
	}

	public void setSubscriberId(String subscriberId) {
		this.subscriberId = subscriberId;
	}

	public String getAccountCode() {
		return accountCode;
	}

	public void setAccountCode(String accountCode) {
		this.accountCode = accountCode;
	}

	/**
	 * Copies only eight fields; download, show, sequenceNumber, updateAt, lastSynchedAt,
	 * subscriberId and accountCode keep whatever they held, so re-reading a feed does not reset
	 * its local state.
	 */
	public void fromLCVO(LCFeedVO lcFeed) {
		this.idFeed = lcFeed.id;
		this.name = lcFeed.name;
		this.description = lcFeed.description;
		this.type = lcFeed.feedType;
		this.isManaged = lcFeed.isManaged;
		// The server's downloadOnlyOnDemmand flag becomes onDemand here.
		this.onDemand = lcFeed.downloadOnlyOnDemmand;
		this.onlyWifi = lcFeed.downloadOnlyOnWiFi;
		this.optimized = lcFeed.optimized;
	}

	/**
	 * A JSONException thrown while parsing propagates before fromLCVO runs, so a malformed object
	 * leaves this feed unchanged.
	 */
	public void fromJson(JSONObject json) throws JSONException {
		LCFeedVO lcFeed = new LCFeedVO();
		lcFeed.fromJSON(json);
		fromLCVO(lcFeed);
	}

	/**
	 * Returns this instance, not a copy, so later setter calls show through the FeedVO.
	 */
	public FeedVO toVO() {
		return this;
	}

	@Override
	public String toString() {
		return name;
	}
}
