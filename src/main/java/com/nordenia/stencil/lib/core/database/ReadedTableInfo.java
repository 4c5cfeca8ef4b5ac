/*
 * Maps each kind of readable entity to the table holding its read marks and to the column naming
 * the entity; every table shares the subscriberid column. The DAOs build their SQL from these
 * getters, so renaming a value here changes those queries.
 */
package com.nordenia.stencil.lib.core.database;

public enum ReadedTableInfo {

	CATALOG("catalogs_readed", "catalogid"),
	MESSAGE("messages_readed", "messageid"),
	POLL("polls_readed", "pollid"),
	DOCUMENT("documents_readed", "documentid"),
	VIDEO("videos_readed", "videoid"),
	DOCUMENT_AND_VIDEO("documents_videos_readed", "documents_videoid");

	private String tableName;
	private String entityId;
	private String subscriberId;

	private static final String CATALOG_TABLENAME = "catalogs_readed";
	private static final String CATALOG_ENTITYID = "catalogid";
	
	private static final String MESSAGE_TABLENAME = "messages_readed";
	private static final String MESSAGE_ENTITYID = "messageid";
	
	private static final String POLL_TABLENAME = "polls_readed";
	private static final String POLL_ENTITYID = "pollid";

	private static final String DOCUMENT_TABLENAME = "documents_readed";
	private static final String DOCUMENT_ENTITYID = "documentid";

	private static final String VIDEO_TABLENAME = "videos_readed";
	private static final String VIDEO_ENTITYID = "videoid";

	private static final String DOCUMENT_AND_VIDEO_TABLENAME = "documents_videos_readed";
	private static final String DOCUMENT_AND_VIDEO_ENTITYID = "documents_videoid";

	/**
	 * Assigned to every constant by the constructor, so changing it renames the subscriber column
	 * for all read tables.
	 */
	private static final String SUBSCRIBERID = "subscriberid";


	ReadedTableInfo(String tableName, String entityId) {
		this.tableName = tableName;
		this.entityId = entityId;
		this.subscriberId = SUBSCRIBERID;
	}

	public String getTableName() {
		return tableName;
	}

	public String getEntityIdAttribute() {
		return entityId;
	}

	public String getSubscriberIdAttribute() {
		return subscriberId;
	}

}
