/*
 * Contract for recording and querying which entities a subscriber has read, with each call naming
 * its read table through a ReadedTableInfo.
 */
package com.nordenia.stencil.lib.core.database;

public interface ReadedDAO {

	long markAsReaded(ReadedTableInfo table, String entityId, String subscriberId);
	boolean isReaded(ReadedTableInfo table, String entityId, String subscriberId);
	int countReadedEntities(ReadedTableInfo table, String subscriberId);
	void removeEntity(ReadedTableInfo table, String entityId);
	void deleteByPoissonPill(ReadedTableInfo table, String subscriberId);
	
}
