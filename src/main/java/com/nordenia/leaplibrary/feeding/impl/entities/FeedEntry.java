/*
 * Holds one feed entry and fills it from one of four sources: a websocket response, a
 * communication-layer VO, a table snapshot or a JSON object. Each loader sets the header fields
 * and then parses the embedded content string. It builds a TableContent when the feed type is
 * "Table" and an AssetContent otherwise. Content parse errors are logged and swallowed, which
 * leaves that content unset. toVO copies the result into the API type, and readObject and
 * writeObject store it in a binary form whose field order must match in both methods.
 */
package com.nordenia.leaplibrary.feeding.impl.entities;

import com.nordenia.leaplibrary.commons.utils.Serializable;
import com.nordenia.leaplibrary.feeding.api.vo.FeedEntryVO;
import com.nordenia.leaplibrary.feeding.api.vo.SnapshotVTVO;
import com.nordenia.leaplibrary.feeding.communication.vo.LCFeedEntryVO;
import com.nordenia.leaplibrary.jsonrpc.api.IsoDate;
import com.nordenia.leaplibrary.log.Logger;
import com.nordenia.leaplibrary.websocket.lfprotocol.LFFResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedEntry implements Serializable {

	private String idFeedEntry;
	private String feedId;
	private String feedType;
	private Date postedAt;
	private Date expiresAt;
	private String sequenceNumber;
	/**
	 * The loaders set only one of tableContent and assetContent, and they never clear the other
	 * one.
	 */
	private TableContent tableContent;
	private AssetContent assetContent;
	private String acl;
	private String clearances;

	public FeedEntry() {
	}

	public String getAcl() {
		return acl;
	}

	public void setAcl(String acl) {
		this.acl = acl;
	}

	public String getClearances() {
		return clearances;
	}

	public void setClearances(String clearances) {
		this.clearances = clearances;
	}

	public String getIdFeedEntry() {
		return idFeedEntry;
	}

	public void setIdFeedEntry(String idFeedEntry) {
		this.idFeedEntry = idFeedEntry;
	}

	public String getFeedId() {
		return this.feedId;
	}

	public void setFeedId(String feedId) {
		this.feedId = feedId;
	}

	public String getFeedType() {
		return this.feedType;
	}

	public void setFeedType(String feedType) {
		this.feedType = feedType;
	}

	public Date getPostedAt() {
		return this.postedAt;
	}

	public void setPostedAt(Date postedAt) {
		this.postedAt = postedAt;
	}

	public Date getExpiresAt() {
		return this.expiresAt;
	}

	public void setExpiresAt(Date expiresAt) {
		this.expiresAt = expiresAt;
	}

	public String getSequenceNumber() {
		return this.sequenceNumber;
	}

	public void setSequenceNumber(String sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public TableContent getTableContent() {
		return this.tableContent;
	}

	public void setTableContent(TableContent tableContent) {
		this.tableContent = tableContent;
	}

	public AssetContent getAssetContent() {
		return this.assetContent;
	}

	public void setAssetContent(AssetContent documentContent) {
		this.assetContent = documentContent;
	}

	/**
	 * Reads the type and a JSON content string from the response. The response carries no dates,
	 * so both dates are set to the epoch.
	 */
	public void fromLFFResponse(LFFResponse lFFResponse) {
		feedType = lFFResponse.getContentType();
		postedAt = new Date(0);
		expiresAt = new Date(0);
		String content = lFFResponse.getContent();
		// feedType must be non-null here. For tables the sequence number "SqN" also serves as the
		// entry id, while other types read "FEntryId" for the id.
		if (feedType.equals("Table")) {
			try {
				JSONObject json = new JSONObject(content);
				feedId = json.getString("FId");
				idFeedEntry = json.getString("SqN");
				sequenceNumber = json.getString("SqN");
				tableContent = new TableContent();
				tableContent.fromJSON(json);
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		} else {
			try {
				JSONObject json = new JSONObject(content);
				feedId = json.getString("FId");
				idFeedEntry = json.getString("FEntryId");
				sequenceNumber = json.getString("SqN");
				assetContent = new AssetContent();
				assetContent.fromJSON(json);
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		}
	}

	/**
	 * Copies the header fields straight from the VO, then parses its content string the same way
	 * fromJson does.
	 */
	public void fromLCVO(LCFeedEntryVO lcFeedEntry) {
		idFeedEntry = lcFeedEntry.id;
		feedId = lcFeedEntry.feedId;
		feedType = lcFeedEntry.feedType;
		postedAt = lcFeedEntry.postedAt;
		expiresAt = lcFeedEntry.expiresAt;
		sequenceNumber = lcFeedEntry.sequenceNumber;
		String content = lcFeedEntry.content;
		if (feedType.equals("Table")) {
			try {
				JSONObject json = new JSONObject(content);
				tableContent = new TableContent();
				tableContent.fromJSON(json);
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		} else {
			try {
				JSONObject json = new JSONObject(content);
				assetContent = new AssetContent();
				assetContent.fromJSON(json);
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		}
	}

	/**
	 * Snapshot entries are always tables. The feed id is the part of the snapshot id after the
	 * first underscore, so "s_42" gives "42". An id with no underscore is used whole, because
	 * indexOf returns -1 and the substring starts at 0. postedAt and expiresAt are left unchanged.
	 */
	public void fromLCVO(SnapshotVTVO snapshotVT) {
		idFeedEntry = snapshotVT.getId();
		feedId = snapshotVT.getId().substring(snapshotVT.getId().indexOf("_")+1);
		feedType = "Table";
		// The numeric snapshot sequence is stored as its decimal string.
		sequenceNumber = ""+snapshotVT.getSnapSeq();
		String content = snapshotVT.getContent();
		if (feedType.equals("Table")) {
			try {
				JSONObject json = new JSONObject(content);
				tableContent = new TableContent();
				tableContent.fromJSON(json);
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		}
	}

	/**
	 * The header keys are required: a missing or wrongly typed one throws JSONException to the
	 * caller. An unparsable Content string, by contrast, is only logged.
	 */
	public void fromJson(JSONObject feJsonObject) throws JSONException {
		idFeedEntry = feJsonObject.getString("Id");
		feedId = feJsonObject.getString("FeedId");
		feedType = feJsonObject.getString("FeedType");
		postedAt = IsoDate.stringToDate(feJsonObject.getString("PostedAt"), 3);
		expiresAt = IsoDate.stringToDate(feJsonObject.getString("ExpiresAt"), 3);
		sequenceNumber = feJsonObject.getString("Sequence");
		String content = feJsonObject.getString("Content");
		if (feedType.equals("Table")) {
			try {
				JSONObject json = new JSONObject(content);
				tableContent = new TableContent();
				tableContent.fromJSON(json);
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		} else {
			try {
				JSONObject json = new JSONObject(content);
				assetContent = new AssetContent();
				assetContent.fromJSON(json);
			} catch (Exception e) {
				Logger.log(1, this, e.toString());
			}
		}
	}

	/**
	 * Either content may be null, and each is converted with its own toVO only when it is present.
	 */
	public FeedEntryVO toVO() {
		FeedEntryVO feedEntryVO = new FeedEntryVO();
		feedEntryVO.setIdFeedEntry(idFeedEntry);
		feedEntryVO.setFeedId(feedId);
		feedEntryVO.setFeedType(feedType);
		feedEntryVO.setPostedAt(postedAt);
		feedEntryVO.setExpiresAt(expiresAt);
		feedEntryVO.setSequenceNumber(sequenceNumber);
		if (this.tableContent == null) {
			feedEntryVO.setTableContent(null);
		} else {
			feedEntryVO.setTableContent(this.tableContent.toVO());
		}

		if (this.assetContent == null) {
			feedEntryVO.setAssetContent(null);
		} else {
			feedEntryVO.setAssetContent(this.assetContent.toVO());
		}

		return feedEntryVO;
	}

	@Override
	public void readObject(DataInputStream stream) throws IOException {
		idFeedEntry = stream.readUTF();
		feedId = stream.readUTF();
		feedType = stream.readUTF();
		long time = stream.readLong();
		postedAt = new Date(time);
		time = stream.readLong();
		expiresAt = new Date(time);
		sequenceNumber = stream.readUTF();
		acl = stream.readUTF();
		clearances = stream.readUTF();
		tableContent = null;
		assetContent = new AssetContent();
		assetContent.readObject(stream);
	}

	@Override
	public void writeObject(DataOutputStream stream) throws IOException {
		// writeUTF throws on null, so a missing acl or clearances is stored as an empty string.
		// This also changes the fields on this object, and readObject returns them as "" rather
		// than null.
		if (acl == null) {
			acl = "";
		}
		if (clearances == null) {
			clearances = "";
		}
		// The other strings and both dates must be non-null, or the write stops partway through
		// the stream.
		stream.writeUTF(idFeedEntry);
		stream.writeUTF(feedId);
		stream.writeUTF(feedType);
		stream.writeLong(postedAt.getTime());
		stream.writeLong(expiresAt.getTime());
		stream.writeUTF(sequenceNumber);
		stream.writeUTF(acl);
		stream.writeUTF(clearances);
		// assetContent is written even for table entries, and it must be non-null at this point.
		assetContent.writeObject(stream);
	}

}
