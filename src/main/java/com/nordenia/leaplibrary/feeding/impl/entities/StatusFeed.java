/*
 * Public-field record of a feed's sync status.
 */
package com.nordenia.leaplibrary.feeding.impl.entities;

import java.util.Date;

public class StatusFeed {
	public String idFeed;
	public Date lastSynchedAt;
	public String description;
	public String name;
	public String type;
	public String sequenceNumber;
	public boolean optimized;
	public boolean conciliate;

	public StatusFeed() {

	}

	/**
	 * Sets only the id and sequence number. optimized is false, and the other fields stay null or
	 * false.
	 */
	public StatusFeed(String idFeed, String sequenceNumber) {
		this.idFeed = idFeed;
		this.sequenceNumber = sequenceNumber;
		optimized = false;
	}
}
