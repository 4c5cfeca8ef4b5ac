/*
 * Keeps a local store of polls in step with a subscribed document feed and posts the user's
 * answers back as messages. prepare registers a listener and works out the polls feed id, so it
 * must run before any feed id can match; notifyLogin then records the subscriber and queues a
 * subscription to that feed if it is missing. Feed changes reach receiveChange, which reads each
 * poll's JSON file and inserts, updates or deletes poll and option rows through the content
 * resolver, keeping read-marks per subscriber. findPolls, answerPoll and markPollAsReaded read and
 * write those rows for the subscriber id that notifyLogin or findPolls stored.
 */
package com.nordenia.stencil.lib.core.polls;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.feeding.api.FeedingModuleManager;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;
import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;
import com.nordenia.leaplibrary.litecontent.api.LiteContentMModuleManager;
import com.nordenia.leaplibrary.litecontent.api.vo.FeedEntryLiteContentMVO;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;
import com.nordenia.leaplibrary.messaging.impl.MessagingServiceImpl;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.database.PollsDAO;
import com.nordenia.stencil.lib.core.database.PollsDAOImp;
import com.nordenia.stencil.lib.core.database.ReadedDAO;
import com.nordenia.stencil.lib.core.database.ReadedDAOImpl;
import com.nordenia.stencil.lib.core.database.ReadedTableInfo;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.executor.Executor;
import com.nordenia.stencil.lib.core.executor.SubscribeToFeedCommand;
import com.nordenia.stencil.lib.core.polls.entity.Poll;
import com.nordenia.stencil.lib.core.polls.entity.PollOptionAnswer;
import com.nordenia.stencil.lib.core.provider.DatabaseOpenHelper;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.utils.FeedUtil;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base implementation for the PollsService interface.
 */
class PollsServiceImpl
		extends com.nordenia.stencil.lib.core.director.Module
		implements PollsService {

	private static final Logger LOG = LoggerFactory.getLogger(PollsServiceImpl.class);
	public static final String POST_POLL_ANSWER = "PostPollAnswer";
	private static final String SUFFIX_POLLS = "_Polls";
	private static final int PRIORITY = 1;
	public static final String DOMAIN = "StencilPolls";
	
	/**
	 * Set only in prepare; until then it is null and isPollsFeed matches no feed id.
	 */
	private String pollsFeedId;

	@Inject
	private Context context;
	
	@Inject
	private LiteContentMModuleManager liteContentMModuleManager;

	@Inject
	private MobileLibraryManager mobileLibraryManager;

	@Inject
	private Executor executor;

	@Inject
	private FeedingModuleManager feedingModuleManager;

	@Inject
	private AuthenticatorService authenticatorModule;

	@Inject
	private DatabaseOpenHelper dataBaseOpenHelper;

	@Inject
	private MessagingModuleManager messagingModuleManager;
	
	private final String configAccountCode;
	private final String configFeedPrefix;

	/**
	 * Shared by delete, lookup, answer and read-mark paths; set by notifyLogin, or filled lazily
	 * by findPolls when still null.
	 */
	private String subscriberId;
	
	/**
	 * Boolean.valueOf yields true only for the text "true" in any letter case, so any other
	 * resource value leaves on-demand downloads off.
	 */
	private boolean autoAcceptOnDemand;

	@Inject
	public PollsServiceImpl(DirectorService director, Application application) {
		super(PRIORITY);
		director.addModule(this);
		this.configAccountCode = application.getString(R.string.ACCOUNT_CODE);
		this.configFeedPrefix = application.getString(R.string.FEED_PREFIX);
		this.autoAcceptOnDemand = Boolean.valueOf(application.getString(R.bool.AUTOACCEPT_ONDEMAND));
	}

	/**
	 * Computes pollsFeedId from the configured prefix plus "_Polls", so a prefix of "Acme" gives
	 * the id that FeedUtil.name2Id derives from "Acme_Polls".
	 */
	@Override
	public void prepare() {

		// add module to underlying infrastructure
		this.mobileLibraryManager.registerModule
				(this.liteContentMModuleManager);

		// Register module as a listener
		PollsListener puollsSource = new PollsListener(this);
		this.liteContentMModuleManager.getLiteContentMService().
				registerLiteContentMListener(puollsSource);

		String feedName = this.configFeedPrefix + SUFFIX_POLLS;
		this.pollsFeedId = FeedUtil.name2Id(feedName);
	}

	@Override
	public void executePoissonPill(String subscriberId) {
	}

	/**
	 * Stores the subscriber first, so later deletes and read-marks use this login's id.
	 */
	@Override
	public void notifyLogin(String subscriberId) {

		this.subscriberId = subscriberId;

		FeedVOList subscribedAssetFeedList;

		try {
			subscribedAssetFeedList = liteContentMModuleManager.getLiteContentMService().retrieveSubscribedAssetsFeeds();
		} catch (LeapException e) {
			// A failed lookup counts as having no subscriptions, so the subscription below is
			// queued anyway rather than skipped.
			subscribedAssetFeedList = new FeedVOList();
		}

		if (!FeedUtil.isFeedIdSubscribed(pollsFeedId, subscribedAssetFeedList)) {

			this.subscribeToFeed(pollsFeedId, "Document");
		}

	}

	/**
	 * Queues the subscription on the executor instead of running it here, so login does not wait
	 * on the feed service.
	 */
	private void subscribeToFeed(String feedId, String feedType) {

		FeedServiceSync feedServiceSync = feedingModuleManager.getFeedService();
		SubscribeToFeedCommand subscribeCmd;
		subscribeCmd = new SubscribeToFeedCommand(feedServiceSync, feedId, feedType);

		this.executor.add(subscribeCmd);

	}

	/**
	 * Downloads on-demand content only for the polls feed and only when the configured auto-accept
	 * flag is on; other feeds are ignored and failures are only logged.
	 */
	public void receiveOnDemandContent(FeedVO feedVO) {

		String feedId = feedVO.getIdFeed();

		if (this.isPollsFeed(feedId) && autoAcceptOnDemand) {

			FeedServiceSync feedSync = this.feedingModuleManager.getFeedService();
			try {
				LOG.debug("Activation to feed '{}' successful", feedId);
				feedSync.downloadOnDemandFeed(feedId, true, feedVO.getType());
			} catch (LeapException e) {
				LOG.error("Activation to feed '" + feedId + "' failed", e);
			}

		}
	}

	/**
	 * Handles one changed entry of the polls feed; entries from any other feed are ignored.
	 */
	void receiveChange(FeedEntryLiteContentMVO feedEntry) {
		
		if (this.isPollsFeed(feedEntry.getFeedId())) {
			AssetContentVO contentVO = feedEntry.getDocumentContent();
			String assetId = contentVO.getAssetId();
			String filePath = contentVO.getContentPath();
			
			String[] acl =  contentVO.getAcl();
			String acls = "";
			
			String[] clearances = contentVO.getClearances();
			String clearancesCad = "";
			
			// Joins each array with a trailing ";" after every item, e.g. acl {"a","b"} becomes
			// "a;b;", and an empty array gives "".
			int i = 0;
			
			for(i = 0; i < acl.length; i++){
				acls += acl[i] + ";";
			}
			
			for(i = 0; i < clearances.length; i++){
				clearancesCad += clearances[i] + ";";
			}
			
			JSONObject jsonPolls;
			
			switch (contentVO.getAction()) {
			
				case AssetContentVO.ACTION_ADD:
	
	                jsonPolls = readDocument(filePath);
	                
	                loadInsertPoll(assetId, jsonPolls, acls, clearancesCad);
					
					break;
	
				case AssetContentVO.ACTION_UPDATE:
	
	                jsonPolls = readDocument(filePath);
					
					loadUpdatePoll(assetId, jsonPolls, acls, clearancesCad);
					
					break;
	
				// Delete needs no file contents and uses the subscriber id stored at login to drop
				// that user's read-mark too.
				case AssetContentVO.ACTION_DELETE:
	
					deletePoll(assetId, subscriberId);
					
					break;
			}
		}	
	}

	/**
	 * The poll row is inserted before its options, so a JSON error part way through leaves the
	 * poll row and the options already inserted in place; the exception is only printed.
	 */
	private void loadInsertPoll(String assetId, JSONObject jsonPolls, String acl, String clearances){
		
		ContentValues contactValuesPoll = new ContentValues();
		StencilContentUri scp = new StencilContentUri(context);
		
		try {				
			String pollsId = jsonPolls.getString("Id");		
			contactValuesPoll.put("assetid", assetId);
			contactValuesPoll.put("id", pollsId);
			contactValuesPoll.put("body", jsonPolls.getString("Body"));
			contactValuesPoll.put("expiresat", getDateLong(jsonPolls.getString("ExpiresAt")));
			contactValuesPoll.put("multiplechoice", jsonPolls.getInt("MultipleChoice"));
			contactValuesPoll.put("publishedat", getDateLong(jsonPolls.getString("PublishedAt")));
			contactValuesPoll.put("startat", getDateLong(jsonPolls.getString("StartAt")));
			contactValuesPoll.put("subject", jsonPolls.getString("Subject"));
			// A missing UpdatedAt is stored as 0, the same value getDateLong gives for the text
			// "null".
			if (jsonPolls.has("UpdatedAt"))
				contactValuesPoll.put("updatedat", getDateLong(jsonPolls.getString("UpdatedAt")));
			else
				contactValuesPoll.put("updatedat", 0);
			contactValuesPoll.put("acl", acl);
			contactValuesPoll.put("clearences", clearances);
			context.getContentResolver().insert(scp.getPollsUri(), contactValuesPoll);
			
			JSONArray jsonArrayOptions = jsonPolls.getJSONArray("Options");
			
			for (int i = 0; i < jsonArrayOptions.length(); i++) {
				
				JSONObject jsonOption = jsonArrayOptions.getJSONObject(i);
				ContentValues contactValuesPollOption = new ContentValues();	
				contactValuesPollOption.put("pollid", pollsId);
				contactValuesPollOption.put("id", jsonOption.getString("Id"));
				contactValuesPollOption.put("body", jsonOption.getString("Body"));
				contactValuesPollOption.put("assetid", assetId);
				contactValuesPollOption.put("sequence", jsonOption.getInt("Sequence"));
				// Stores the JSON boolean as 1 or 0, since the column holds an integer.
				if(jsonOption.getBoolean("ShowTextBox")){
					contactValuesPollOption.put("showTextBox", 1);
				}
				else
					contactValuesPollOption.put("showTextBox", 0);		
				context.getContentResolver().insert(scp.getPollsOptionUri(), contactValuesPollOption);
			
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}			
	}
	
	/**
	 * Updates rows that already exist: the poll matched by id, each option matched by poll id and
	 * option id, so an option absent from the table is not added and an option dropped from the
	 * JSON is left in place.
	 */
	private void loadUpdatePoll(String assetId, JSONObject jsonPolls, String acl, String clearances) {
				
		ContentValues contactValuesPoll = new ContentValues();
		String clause;
		String[] args;
		StencilContentUri scp = new StencilContentUri(context);
		
		try {
			
			String pollsId = jsonPolls.getString("Id");		
			contactValuesPoll.put("assetid", assetId);
			contactValuesPoll.put("body", jsonPolls.getString("Body"));
			contactValuesPoll.put("expiresat", getDateLong(jsonPolls.getString("ExpiresAt")));
			contactValuesPoll.put("multiplechoice", jsonPolls.getInt("MultipleChoice"));
			contactValuesPoll.put("publishedat", getDateLong(jsonPolls.getString("PublishedAt")));
			contactValuesPoll.put("startat", getDateLong(jsonPolls.getString("StartAt")));
			contactValuesPoll.put("subject", jsonPolls.getString("Subject"));
			if (jsonPolls.has("UpdatedAt"))
				contactValuesPoll.put("updatedat", getDateLong(jsonPolls.getString("UpdatedAt")));
			else
				contactValuesPoll.put("updatedat", 0);
			contactValuesPoll.put("acl", acl);
			contactValuesPoll.put("clearences", clearances);
			clause = "id=?";
			args = new String[]{pollsId};
			context.getContentResolver().update(scp.getPollsUri(), contactValuesPoll, clause, args);
			
			JSONArray jsonArrayOptions = jsonPolls.getJSONArray("Options");
						
			for (int i = 0; i < jsonArrayOptions.length(); i++) {
				
				JSONObject jsonOption = jsonArrayOptions.getJSONObject(i);
				ContentValues contactValuesPollOption = new ContentValues();
				String optionId = jsonOption.getString("Id");
				contactValuesPollOption.put("pollid", pollsId);
				contactValuesPollOption.put("id", optionId);
				contactValuesPollOption.put("body", jsonOption.getString("Body"));
				contactValuesPollOption.put("assetid", assetId);
				contactValuesPollOption.put("sequence", jsonOption.getInt("Sequence"));
				if(jsonOption.getBoolean("ShowTextBox")){
					contactValuesPollOption.put("showTextBox", 1);
				}
				else
					contactValuesPollOption.put("showTextBox", 0);
				
				clause = "pollid=? AND id=?";
				args = new String[]{pollsId, optionId};
				context.getContentResolver().update(scp.getPollsOptionUri(), contactValuesPollOption, clause, args);
			
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		
	}
	
	/**
	 * Removes poll and option rows by asset id through the content resolver, then deletes the
	 * read-mark straight from SQLite where the entity column equals the asset id for this
	 * subscriber.
	 */
	private void deletePoll(String assetId, String subscriberId) {
		
		String WHERE_POLLSREADED = ReadedTableInfo.POLL.getEntityIdAttribute() + "=? AND "
				+ ReadedTableInfo.POLL.getSubscriberIdAttribute() + "=?";
		StencilContentUri scp = new StencilContentUri(this.context);		
		this.context.getContentResolver().delete(scp.getPollsUri(), "assetid=?", new String[]{assetId});
		this.context.getContentResolver().delete(scp.getPollsOptionUri(), "assetid=?", new String[]{assetId});
		
		SQLiteDatabase mDb = dataBaseOpenHelper.getWritableDatabase();
		mDb.delete(ReadedTableInfo.POLL.getTableName(), WHERE_POLLSREADED, new String[]{assetId, subscriberId});
		
	}
	
	/**
	 * Parses date text such as "/Date(1000-0300)/": with a "-", the millis come from between "("
	 * and "-" and the two hour digits after it are added, giving 1000 + 3 × 3600000 = 10801000.
	 */
	private long getDateLong(String dataCad){
		
		long data = 0;
		
		// The literal text "null" gives 0.
		if(!dataCad.equals("null")){
			int pos = dataCad.indexOf("-");
			if(pos != -1)
			{
				data = Long.valueOf(dataCad.substring(dataCad.indexOf("(") + 1, pos));
				// Agregamos el offset de horas
				data += (Long.valueOf(dataCad.substring(pos + 1, pos + 3)) * 1000 * 60 * 60);
			}
			else
			{
				// With a "+", as in "/Date(1000+0100)/", only 1000 is kept and the offset is
				// dropped; with neither sign, the end is length minus 2, so "/Date(1000)/" gives
				// "1000" by cutting off ")/".
				int end = dataCad.indexOf("+");
				if (end == -1) {
					end = dataCad.length() - 2;
				}
				data = Long.valueOf(dataCad.substring(dataCad.indexOf("(") + 1, end));			
			}
		}
		
		return data;
	}
	
	/**
	 * Builds the answer as JSON, sends it through the messaging service, then marks the poll read;
	 * returns true only when both steps finish, and false after a JSON or messaging error, which
	 * is logged.
	 */
	@Override
	public boolean answerPoll(Poll poll, List<String> optionIds, List<PollOptionAnswer> optionsAnswer) {
		
		// The clock is reduced modulo 2^32 before seeding the GUID, so the value always lies
		// between 0 and 4294967295.
		long uuid = System.currentTimeMillis() % 4294967296L;
		String id = (new GUID(uuid)).toString();
		JSONArray jsonOptionIdsArray = new JSONArray();				
		
		for(String optionsId: optionIds){
			jsonOptionIdsArray.put(optionsId);
		}
		
		JSONArray jsonOptionAnswerArray = new JSONArray();	
		
		for(PollOptionAnswer optionAnswer: optionsAnswer){
					
			JSONObject jsonOptionsAnswer = new JSONObject();
			
			// On a JSON error the option object is still added, holding whatever fields were put
			// before the failure.
			try {
				
				jsonOptionsAnswer.put("OptionId", optionAnswer.id);
				jsonOptionsAnswer.put("Body", optionAnswer.body);
				
			} catch (JSONException jsone) {

				LOG.error("answerPoll: exception parsing json: {}",
						jsone.getMessage());				

			}
			
			jsonOptionAnswerArray.put(jsonOptionsAnswer);
			
		}		
		
		JSONObject jsonObject = new JSONObject();
		
		try {
			
			jsonObject.put("PollId", poll.id);
			// PostedAt uses the same "/Date(millis±zone)/" text that getDateLong reads.
			jsonObject.put("PostedAt", createPostedAt());
			jsonObject.put("CorporateId", Utils.getCurrentMemberId(context, mobileLibraryManager));
			jsonObject.put("OptionIds", jsonOptionIdsArray);
			jsonObject.put("PollOptionAnswers", jsonOptionAnswerArray);
			
			SubscriberMessageVO subscriberMessageVO = new SubscriberMessageVO();
			subscriberMessageVO.setId(id);
			subscriberMessageVO.setMessageType(this.configAccountCode + POST_POLL_ANSWER);
			subscriberMessageVO.setTtl(0);
			subscriberMessageVO.setMessageEncoding("json");
			// org.json writes "/" as "\/", so every backslash is removed to keep the "/Date(...)/"
			// text readable; backslashes in answer bodies are removed as well.
			subscriberMessageVO.setContent(jsonObject.toString().replace("\\", ""));
			subscriberMessageVO.setPostedAt(new Date());
			
			// The cast assumes the messaging service is a MessagingServiceImpl; any other type
			// throws ClassCastException here.
			MessagingServiceImpl service = (MessagingServiceImpl) messagingModuleManager.getMessagingService();
			service.sendMessage(subscriberMessageVO);
			
			// The read-mark is written only after sendMessage returns without throwing, so a
			// failed send leaves the poll unread.
			SQLiteDatabase mDb = dataBaseOpenHelper.getWritableDatabase();
			ReadedDAO pollsReadedDAO = new ReadedDAOImpl(mDb);
			pollsReadedDAO.markAsReaded(ReadedTableInfo.POLL, poll.id, subscriberId);
			return true;
			
		} catch (JSONException jsone) {

			LOG.error("answerPoll: exception parsing json: {}",
					jsone.getMessage());

		} catch (LeapException le) {

			LOG.error("sendMessageFailed: {}", le.description);

		}
		
		return false;
		

	}
	
	/**
	 * Returns null when the file does not exist or cannot be read or parsed; errors are printed,
	 * not thrown.
	 */
	private JSONObject readDocument(String filePath){
			
		JSONObject jsonObject = null;
		
		
			try {
				File file = new File(filePath);
				if(file.exists()){
					FileInputStream fis = new FileInputStream(file);
					InputStreamReader isr = new InputStreamReader(fis);
					BufferedReader bufferReader = new BufferedReader(isr);
					StringBuilder sb = new StringBuilder();
			        String linea;

			        // Lines are joined with no separator, which does not change the JSON so long
			        // as no string value spans a line break.
			        while ((linea = bufferReader.readLine()) != null) {
			            sb.append(linea);
			        }

			        String contenido = sb.toString();
			        bufferReader.close();
			        jsonObject = new JSONObject(contenido);
				}
			} catch (FileNotFoundException fne) {
				fne.printStackTrace();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} catch (JSONException jsone) {
				jsone.printStackTrace();
			}
        
		return jsonObject;
	}



	private boolean isPollsFeed(String feedId) {

		// pollsFeedId is the argument to equals, so a null before prepare just returns false.
		return feedId.equals(this.pollsFeedId);
	}

	@Override
	public Poll findPolls() {
		SQLiteDatabase mDb = dataBaseOpenHelper.getWritableDatabase();
		
		PollsDAO pollsDao = new PollsDAOImp(mDb);
		
		ClearanceLevelVOList clearanceLevelVOList = new ClearanceLevelVOList();
		
		// If the profile or clearance lookup throws, the query still runs with an empty clearance
		// list and whatever subscriber id is known, which may be null.
		try {
			if (subscriberId == null){
				subscriberId = this.mobileLibraryManager.getProfileService().getCurrentProfile().subscriberId;
			}
			clearanceLevelVOList = this.authenticatorModule.getClearances();
		} catch (LeapException e) {
			e.printStackTrace();
		}
		
		return pollsDao.findPolls(subscriberId, clearanceLevelVOList);
	}
	
	/**
	 * Records the read-mark under the subscriber id stored at login, keyed by the poll id.
	 */
	public void markPollAsReaded(String pollId, String assetId) {
		
		SQLiteDatabase mDb = dataBaseOpenHelper.getWritableDatabase();
		ReadedDAO pollsReadedDAO = new ReadedDAOImpl(mDb);
		pollsReadedDAO.markAsReaded(ReadedTableInfo.POLL, pollId, this.subscriberId);
	}

	/**
	 * The "Z" pattern gives the zone offset as "+hhmm", so millis 1000 at +01:00 gives
	 * "/Date(1000+0100)/".
	 */
	private String createPostedAt(){
		
		Date currentPostedAt = new Date();
		String cad = new SimpleDateFormat("Z").format(currentPostedAt);
	    long time = currentPostedAt.getTime();
		String postedAt = "/Date(" + Long.toString(time) + cad + ")/";
		
		return postedAt;
	}

}
