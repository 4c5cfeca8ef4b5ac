package com.nordenia.stencil.lib.ui.dynamiccatalogs.entity;

import android.database.Cursor;

import com.nordenia.partyplanning.core.entity.PartyEntity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.PartyQuery;

/**
 * A party (a parties row) as the cart screens show it; the party "0" holds the single orders.
 */
public class PartyItem extends PartyEntity {

	/** The party at the cursor's row, the cursor holding {@link PartyQuery#PROJECTION}. */
	public static PartyItem initWithCursor(Cursor cursor) {
		PartyItem item = new PartyItem();
		item.rowId = cursor.getInt(PartyQuery.ROWID);
		item.partyId = cursor.getLong(PartyQuery.PARTYID);
		item.subscriberId = cursor.getString(PartyQuery.SUBSCRIBERID);
		item.state = cursor.getInt(PartyQuery.STATE);
		item.name = cursor.getString(PartyQuery.NAME);
		item.host = cursor.getString(PartyQuery.HOSTNAME);
		item.jsonData = cursor.getString(PartyQuery.JSONDATA);
		item.creationDate = cursor.getLong(PartyQuery.CREATIONDATE);
		return item;
	}

	public String getPartyId() {
		return String.valueOf(partyId);
	}

	public String getSubscriberId() {
		return subscriberId;
	}

	/** 0: unsynchronized, 1: synchronized, 2: ready to close, 3: closed. */
	public int getState() {
		return state;
	}

	public String getName() {
		return name;
	}

	public String getJsonData() {
		return jsonData;
	}
}
