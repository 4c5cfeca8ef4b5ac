package com.nordenia.stencil.lib.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nordenia.leaplibrary.api.vo.ClearanceLevelVO;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.stencil.lib.core.polls.entity.Poll;
import com.nordenia.stencil.lib.core.polls.entity.PollOption;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PollsDAOImp implements PollsDAO {

	private static final Logger LOG = LoggerFactory.getLogger(PollsDAOImp.class);
	private SQLiteDatabase db;

	public PollsDAOImp(SQLiteDatabase db) {
		this.db = db;
	}

	@Override
	public void insert(String assetId, JSONObject jsonPolls, String acl, String clearances) {
		LOG.trace("insert");

		ContentValues valuesPoll = new ContentValues();

		try {

			String pollsId = jsonPolls.getString("Id");

			valuesPoll.put("assetid", assetId);
			valuesPoll.put("id", pollsId);
			valuesPoll.put("body", jsonPolls.getString("Body"));
			valuesPoll.put("expiresat", getDateLong(jsonPolls.getString("ExpiresAt")));
			valuesPoll.put("multiplechoice", jsonPolls.getInt("MultipleChoice"));
			valuesPoll.put("publishedat", getDateLong(jsonPolls.getString("PublishedAt")));
			valuesPoll.put("startat", getDateLong(jsonPolls.getString("StartAt")));
			valuesPoll.put("subject", jsonPolls.getString("Subject"));
			if (jsonPolls.has("UpdatedAt"))
				valuesPoll.put("updatedat",  getDateLong(jsonPolls.getString("UpdatedAt")));
			else
				valuesPoll.put("updatedat", 0);
			valuesPoll.put("acl", acl);
			valuesPoll.put("clearences", clearances);


			db.insert(TableInfo.PollTableInfo.TABLENAME, null, valuesPoll);


			JSONArray jsonArrayOptions = jsonPolls.getJSONArray("Options");

			for(int i=0; i<jsonArrayOptions.length(); i++) {

				JSONObject jsonOption = jsonArrayOptions.getJSONObject(i);

				ContentValues valuesPollOption = new ContentValues();

				valuesPollOption.put("pollid", pollsId);
				valuesPollOption.put("id", jsonOption.getString("Id"));
				valuesPollOption.put("body", jsonOption.getString("Body"));
				valuesPollOption.put("assetid", assetId);
				valuesPollOption.put("sequence", jsonOption.getInt("Sequence"));

				if (jsonOption.getBoolean("ShowTextBox")) {
					valuesPollOption.put("showTextBox", 1);
				} else {
					valuesPollOption.put("showTextBox", 0);
				}

				db.insert(TableInfo.PollOptionTableInfo.TABLENAME, null, valuesPollOption);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void update(String assetId, JSONObject jsonPolls, String acl, String clearances) {
		LOG.trace("update");

		ContentValues valuesPoll = new ContentValues();

		try {

			String pollsId = jsonPolls.getString("Id");

			valuesPoll.put("assetid", assetId);
			valuesPoll.put("body", jsonPolls.getString("Body"));
			valuesPoll.put("expiresat", getDateLong(jsonPolls.getString("ExpiresAt")));
			valuesPoll.put("multiplechoice", jsonPolls.getInt("MultipleChoice"));
			valuesPoll.put("publishedat", getDateLong(jsonPolls.getString("PublishedAt")));
			valuesPoll.put("startat", getDateLong(jsonPolls.getString("StartAt")));
			valuesPoll.put("subject", jsonPolls.getString("Subject"));

			if (jsonPolls.has("UpdatedAt"))
				valuesPoll.put("updatedat", getDateLong(jsonPolls.getString("UpdatedAt")));
			else
				valuesPoll.put("updatedat", 0);

			valuesPoll.put("acl", acl);
			valuesPoll.put("clearences", clearances);

			db.update(TableInfo.PollTableInfo.TABLENAME, valuesPoll, "id=?", new String[]{pollsId});


			JSONArray jsonArrayOptions = jsonPolls.getJSONArray("Options");

			for(int i=0; i<jsonArrayOptions.length(); i++) {

				JSONObject jsonOption = jsonArrayOptions.getJSONObject(i);

				ContentValues valuesPollOption = new ContentValues();

				String id = jsonOption.getString("Id");
				valuesPollOption.put("pollid", pollsId);
				valuesPollOption.put("id", id);
				valuesPollOption.put("body", jsonOption.getString("Body"));
				valuesPollOption.put("assetid", assetId);
				valuesPollOption.put("sequence", jsonOption.getInt("Sequence"));

				if (jsonOption.getBoolean("ShowTextBox")) {
					valuesPollOption.put("showTextBox", 1);
				} else {
					valuesPollOption.put("showTextBox", 0);
				}

				db.update(TableInfo.PollOptionTableInfo.TABLENAME, valuesPollOption, "pollid=? AND id=?", new String[]{pollsId, id});

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void delete(String assetId, String subscriberId) {
		LOG.trace("delete");

		String WHERE_POLLSREADED = ReadedTableInfo.POLL.getEntityIdAttribute() + "=? AND " +
				ReadedTableInfo.POLL.getSubscriberIdAttribute() + "=?";

		db.delete(TableInfo.PollOptionTableInfo.TABLENAME, "assetid=?",new String[]{assetId});

		db.delete(TableInfo.PollTableInfo.TABLENAME, "assetid=?",new String[]{assetId});

		db.delete(ReadedTableInfo.POLL.getTableName(), WHERE_POLLSREADED, new String[]{assetId,subscriberId});
	}

	@Override
	public Poll findPolls(String subscriberId, ClearanceLevelVOList clearanceLevelVOList) {

		LOG.trace("findPolls");

		Cursor pollCursor = null;
		Cursor pollOptionCursor = null;

		Poll poll = null;

		String[] columnsPoll =
				new String[]{"id","body","assetid",
						"expiresat", "multiplechoice", "publishedat",
						"startat", "subject", "updatedat",
						"acl", "clearences"};
		String[] columnsPollOption =
				new String[]{"id","body","sequence", "showTextBox"};

		try {

			int i = 0;
			String sColumnPoll = columnsPoll[0];
			for (i=1; i < columnsPoll.length; i++) {
				sColumnPoll += "," + columnsPoll[i];
			}

			String stmtColumnsPoll = ("SELECT " + sColumnPoll);
			stmtColumnsPoll += " FROM " + TableInfo.PollTableInfo.TABLENAME;
			stmtColumnsPoll +=  " WHERE id" +
								" NOT IN (SELECT " + ReadedTableInfo.POLL.getEntityIdAttribute() +
								" FROM " + ReadedTableInfo.POLL.getTableName() +
								" WHERE " + ReadedTableInfo.POLL.getSubscriberIdAttribute() + "=?)";

			pollCursor = db.rawQuery(stmtColumnsPoll, new String[]{subscriberId});

			while (pollCursor.moveToNext()) {

				if (assetHasValidACLOrClearances(pollCursor.getString(9), pollCursor.getString(10), clearanceLevelVOList)) {

					String sColumnPollOption = columnsPollOption[0];
					for (i=1; i < columnsPollOption.length; i++) {
						sColumnPollOption += "," + columnsPollOption[i];
					}

					String stmtColumnsOption = ("SELECT " + sColumnPollOption);
					stmtColumnsOption += " FROM " + TableInfo.PollOptionTableInfo.TABLENAME;
					stmtColumnsOption += " WHERE pollid=?";

					pollOptionCursor = db.rawQuery(stmtColumnsOption, new String[]{pollCursor.getString(0)});

					List<PollOption> pollOptions = new ArrayList<PollOption>();

					while (pollOptionCursor.moveToNext()) {

						boolean shownTextBox = (pollOptionCursor.getInt(3) == 1);
						PollOption pollOption = PollOption.create(
								pollOptionCursor.getString(0), pollOptionCursor.getString(1),
								pollOptionCursor.getInt(2),	shownTextBox);

						pollOptions.add(pollOption);
					}

					poll = Poll.create(pollCursor.getString(0), pollCursor.getString(1), pollCursor.getString(2),
									   pollCursor.getLong(3), pollCursor.getInt(4), pollCursor.getLong(5), pollCursor.getLong(6),
									   pollCursor.getString(7), pollCursor.getLong(8),pollOptions);
					return poll;

				} else {

					ReadedDAO readedDAO = new ReadedDAOImpl(db);
					readedDAO.markAsReaded(ReadedTableInfo.POLL, pollCursor.getString(0), subscriberId);
				}
			}

			return poll;

		} finally {
			if (pollCursor != null) {
				pollCursor.close();
			}
			if (pollOptionCursor != null) {
				pollOptionCursor.close();
			}
		}

	}

	private long getDateLong(String date) {

		long dateLong = 0;

		if (!date.equals("null")) {

			int index = date.indexOf("-");
			if (index != -1){ //Ya llega con el offset
				long dateOffset = Long.valueOf(date.substring(date.indexOf("(")+1,index));
				date = date.substring(index + 1, index + 3);
				long offset = Long.valueOf(date);
				offset = offset * 1000 * 60 * 60;
				dateLong = dateOffset + offset;
			} else {
				int end = date.indexOf("+");
				if (end == -1) {
					end = date.length() - 2;
				}
				dateLong = Long.valueOf(date.substring(date.indexOf("(") + 1, end));
			}
		}

		return dateLong;
	}

	private boolean assetHasValidACLOrClearances(String assetAcl, String assetClearances,ClearanceLevelVOList clearanceLevelVOList) {

		boolean checkACL = true;
		boolean checkClearances = true;

		String accountCode = "";
		try {
			accountCode = MobileLibraryFactory.getInstance().getAccountHandlingService().getCurrentAccount();
		} catch (LeapException e) {
			LOG.error("feedEntryHasValidACLOrClearances() failed", e);
		}

		// acl
		if (assetAcl.length() > 0) {

			String[] acls = assetAcl.split(";");

			if (acls != null && acls.length != 0) {

				checkACL = false;

				Context context = MobileLibraryFactory.getInstance().getContext();

				SharedPreferences session = context.getSharedPreferences("Session", Context.MODE_PRIVATE);

				String subscriberId = session.getString("currentSubscriber", null);

				String subscriberAccount = GUID.string2GUID("SubscriberAccount:AccountCode" + accountCode + ":SubscriberId" + subscriberId);

				for(int i=0; i < acls.length; i++) {
					String acl_element = acls[i];
					if(acl_element.equals(subscriberAccount)) {
						checkACL = true;
					}
				}

			}
		}

		// clearances
		if (assetClearances.length() > 0) {

			String[] clearances = assetClearances.split(";");

			if (clearanceLevelVOList.size() != 0 || (clearances != null && clearances.length != 0) ) {

				checkClearances = false;

				for (int i=0; i < clearances.length; i++) {

					String clearance = clearances[i];
					int idx = clearance.indexOf("|");

					if (idx > -1) {

						String real = clearance.substring(0, idx);
						String ring = clearance.substring(idx + 1, clearance.length());

						for(int j=0; j < clearanceLevelVOList.size(); j++) {
							ClearanceLevelVO clearanceVO = clearanceLevelVOList.get(j);

							if (clearanceVO.realm.equalsIgnoreCase(real) &&
								(""+clearanceVO.ring).equalsIgnoreCase(ring)) {
								checkClearances = true;
							}
						}

					} else {
						checkClearances = false;
						break;
					}
				}
			} else {
				checkClearances = true;
			}
		}

		return checkACL && checkClearances;
	}
}
