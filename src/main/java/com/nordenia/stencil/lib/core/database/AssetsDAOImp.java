/*
 * Persists asset data from feed entries into the SQLite table "assets" and reads it back, filtered
 * by access rules. Insert and update flatten an entry's ACL and clearance arrays into
 * ';'-terminated strings and store both dates as epoch milliseconds; update and delete match rows
 * on the feedid and assetid pair. getAssetsList reads one feed, or every feed when feedId is null,
 * and keeps a row only when assetHasValidACLOrClearances accepts it. That check compares the
 * stored ACL with a GUID built from the current account and the subscriber id in the "Session"
 * preferences, and compares stored realm|ring clearances with the caller's list.
 */
package com.nordenia.stencil.lib.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.feeding.api.vo.FeedEntryVO;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.stencil.lib.core.assets.entity.Asset;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetsDAOImp implements AssetsDAO {

    private static final Logger LOG = LoggerFactory.getLogger(AssetsDAOImp.class);

    /**
     * This is the caller's already-open database; no method here opens or closes it.
     */
    private SQLiteDatabase db;

    public AssetsDAOImp(SQLiteDatabase db) {
        this.db = db;
    }


    @Override
    public void insert(FeedEntryVO feedEntryVO){
        LOG.trace("insert");

        // Each array element gets a trailing ';', so {"a","b"} is stored as "a;b;". On read,
        // split(";") drops the final empty piece, and an empty array stores "", which the filter
        // treats as unrestricted. getAcl and getClearances must return non-null arrays.
        String acl = "";
        String clearance = "";
        String foo[] = feedEntryVO.getAssetContent().getAcl();
        for(int i=0;i<foo.length;i++){

            acl += foo[i]+";";
        }
        foo = feedEntryVO.getAssetContent().getClearances();
        for(int i=0;i<foo.length;i++){

            clearance += foo[i]+";";
        }
        ContentValues values = new ContentValues();
        values.put("feedid", feedEntryVO.getFeedId());
        values.put("assetid", feedEntryVO.getAssetContent().getAssetId());
        values.put("assetname", feedEntryVO.getAssetContent().getName());
        values.put("acl", acl);
        values.put("clearences", clearance);
        values.put("contentpath", feedEntryVO.getAssetContent().getContentPath());
        values.put("custom1", feedEntryVO.getAssetContent().getCustom1());
        values.put("custom2", feedEntryVO.getAssetContent().getCustom2());
        values.put("custom3", feedEntryVO.getAssetContent().getCustom3());
        values.put("custom4", feedEntryVO.getAssetContent().getCustom4());
        values.put("custom5", feedEntryVO.getAssetContent().getCustom5());
        values.put("custom6", feedEntryVO.getAssetContent().getCustom6());
        values.put("custom7", feedEntryVO.getAssetContent().getCustom7());
        values.put("custom8", feedEntryVO.getAssetContent().getCustom8());
        values.put("custom9", feedEntryVO.getAssetContent().getCustom9());
        values.put("custom10", feedEntryVO.getAssetContent().getCustom10());
        values.put("custom11", feedEntryVO.getAssetContent().getCustom11());
        values.put("custom12", feedEntryVO.getAssetContent().getCustom12());
        values.put("custom13", feedEntryVO.getAssetContent().getCustom13());
        // Both dates must be non-null. They are stored as epoch milliseconds, and getAssetsList
        // rebuilds them with new Date(long).
        values.put("creationdate", feedEntryVO.getAssetContent().getCreationDate().getTime());
        values.put("updateat", feedEntryVO.getAssetContent().getUpdateAt().getTime());
        values.put("category", feedEntryVO.getAssetContent().getCategory());



        db.insert("assets", null, values);

    }

    @Override
    public void update(FeedEntryVO feedEntryVO){
        LOG.trace("update");

        String acl = "";
        String clearance = "";
        // The same column set as insert is built here, including feedid and assetid, so the
        // matched row is rewritten with those key values unchanged.
        String foo[] = feedEntryVO.getAssetContent().getAcl();
        for(int i=0;i<foo.length;i++){

            acl += foo[i]+";";
        }
        foo = feedEntryVO.getAssetContent().getClearances();
        for(int i=0;i<foo.length;i++){

            clearance += foo[i]+";";
        }
        ContentValues values = new ContentValues();
        values.put("feedid", feedEntryVO.getFeedId());
        values.put("assetid", feedEntryVO.getAssetContent().getAssetId());
        values.put("assetname", feedEntryVO.getAssetContent().getName());
        values.put("acl", acl);
        values.put("clearences", clearance);
        values.put("contentpath", feedEntryVO.getAssetContent().getContentPath());
        values.put("custom1", feedEntryVO.getAssetContent().getCustom1());
        values.put("custom2", feedEntryVO.getAssetContent().getCustom2());
        values.put("custom3", feedEntryVO.getAssetContent().getCustom3());
        values.put("custom4", feedEntryVO.getAssetContent().getCustom4());
        values.put("custom5", feedEntryVO.getAssetContent().getCustom5());
        values.put("custom6", feedEntryVO.getAssetContent().getCustom6());
        values.put("custom7", feedEntryVO.getAssetContent().getCustom7());
        values.put("custom8", feedEntryVO.getAssetContent().getCustom8());
        values.put("custom9", feedEntryVO.getAssetContent().getCustom9());
        values.put("custom10", feedEntryVO.getAssetContent().getCustom10());
        values.put("custom11", feedEntryVO.getAssetContent().getCustom11());
        values.put("custom12", feedEntryVO.getAssetContent().getCustom12());
        values.put("custom13", feedEntryVO.getAssetContent().getCustom13());
        values.put("creationdate", feedEntryVO.getAssetContent().getCreationDate().getTime());
        values.put("updateat", feedEntryVO.getAssetContent().getUpdateAt().getTime());
        values.put("category", feedEntryVO.getAssetContent().getCategory());

        // Only rows whose feedid and assetid both match are changed. When none match nothing is
        // written, because update does not fall back to an insert.
        db.update("assets", values, "feedid=? AND assetid=?",
                new String[] { feedEntryVO.getFeedId() ,feedEntryVO.getAssetContent().getAssetId() });



    }

    @Override
    public void delete(FeedEntryVO feedEntryVO){
        LOG.trace("delete");
        // Every row with this feedid and assetid pair is removed; other assets of the same feed
        // stay.
        db.delete("assets", "feedid=? AND assetid=?",
                new String[]{feedEntryVO.getFeedId(),feedEntryVO.getAssetContent().getAssetId()});

    }

    @Override
    public List<Asset> getAssetsList(String feedId, String clearences) {
        LOG.trace("getAssetsList");
        Cursor cursor = null;
        List<Asset> assetList = new ArrayList<Asset>();
        Asset asset;
        // The order of this array fixes the cursor indexes used below, from 0 for feedid to 21 for
        // category. Inserting a column in the middle shifts every later getString or getLong
        // index.
        String[] columnsAssets = new String[]{
                "feedid",
                "assetid",
                "assetname",
                "acl",
                "clearences",
                "contentpath",
                "custom1",
                "custom2",
                "custom3",
                "custom4",
                "custom5",
                "custom6",
                "custom7",
                "custom8",
                "custom9",
                "custom10",
                "custom11",
                "custom12",
                "custom13",
                "creationdate",
                "updateat",
                "category"
        };
        try {
            // Joins the column names with commas, giving "feedid,assetid,...,category" for the
            // SELECT list.
            String sColumnAsset = columnsAssets[0];
            for(int i=1;i<columnsAssets.length;i++){
                sColumnAsset += ","+columnsAssets[i];
            }

            String stmtColumnsPoll = "SELECT "+sColumnAsset;
            stmtColumnsPoll += " FROM assets";
            // A null feedId reads every feed. Otherwise the id is bound as a parameter rather than
            // pasted into the SQL text.
            if(feedId==null){
                cursor = db.rawQuery(stmtColumnsPoll, null);
            }else{
                stmtColumnsPoll +=" WHERE feedid = ?";
                cursor = db.rawQuery(stmtColumnsPoll, new String[] { feedId });
            }
            while (cursor.moveToNext()) {
                // Columns 3 and 4 hold the stored acl and clearences strings; rows that fail the
                // check are skipped, not returned with reduced data.
                if (assetHasValidACLOrClearances(cursor.getString(3), cursor.getString(4), clearences)) {
                    // Arguments follow the column order. Indexes 19 and 20 are read as longs
                    // because the dates were stored as milliseconds.
                    asset =
                            Asset.create(cursor.getString(0),cursor.getString(1),cursor.getString(2),cursor.getString(3),
                                    cursor.getString(4),cursor.getString(5),cursor.getString(6),cursor.getString(7),
                                    cursor.getString(8),cursor.getString(9),cursor.getString(10),cursor.getString(11),
                                    cursor.getString(12),cursor.getString(13),cursor.getString(14),cursor.getString(15),
                                    cursor.getString(16),cursor.getString(17),cursor.getString(18),new Date(cursor.getLong(19)),
                                    new Date(cursor.getLong(20)), cursor.getString(21));
                    assetList.add(asset);
                }
            }



        }finally{
            // The finally block closes the cursor even when rawQuery, a read or Asset.create
            // throws; the cursor is null only if rawQuery itself failed.
            if(cursor!=null){
                cursor.close();
            }
        }

        return assetList;
    }

    /**
     * Returns true only when both the ACL check and the clearance check pass. Each check starts
     * true and is switched off only when the asset stores a non-empty value for it, so an asset
     * with "" in both columns is always visible. accountClearances must be non-null whenever the
     * asset has clearances.
     */
    private boolean assetHasValidACLOrClearances(String assetAcl, String assetClearances, String accountClearances) {
        String assetClearancesList[],accountClearancesList[],assetClearance,accountClearance;
        String assetClearanceRealm,assetClearanceRing;
        String accountClearanceRealm,accountClearanceRingm;
        int assetClearanceidx, accountClearanceidx;
        Context context;
        String[] acls;
        boolean checkACL = true;
        boolean checkClearances = true;
        String subscriberId = null;
        String accountCode = "";
        SharedPreferences session;
        String subscriberAccount;

        try {
            // If the account lookup throws, accountCode stays "" and the ACL GUID below is built
            // with an empty account code.
            accountCode = MobileLibraryFactory.getInstance().getAccountHandlingService().getCurrentAccount();
        } catch (LeapException e) {
            LOG.error("feedEntryHasValidACLOrClearances() failed", e);
        }
        // A non-empty ACL restricts the asset: one entry must equal the GUID of
        // "SubscriberAccount:AccountCode" + account + ":SubscriberId" + subscriber. A missing
        // subscriber puts the text "null" into that string.
        if(assetAcl!=null && assetAcl.length()>0){
            acls = assetAcl.split(";");
            // split never returns null, but a value made only of separators, such as ";", splits
            // to zero entries, so the ACL check stays true.
            if(acls!=null && acls.length!=0){
                checkACL = false;
                context = MobileLibraryFactory.getInstance().getContext();
                session = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
                subscriberId = session.getString("currentSubscriber", null);

                subscriberAccount = GUID.string2GUID("SubscriberAccount:AccountCode" + accountCode + ":SubscriberId" + subscriberId);
                String acl_element;
                // The loop does not stop at a match; any equal entry sets the flag, and later
                // entries cannot clear it.
                for (int i = 0; i < acls.length; i++) {
                    acl_element = acls[i];
                    if (acl_element.equals(subscriberAccount)) {
                        checkACL = true;
                    }
                }
            }
        }

        if(assetClearances!=null && assetClearances.length()>0){
            assetClearancesList = assetClearances.split(";");
            // Entering this branch needs either a non-empty account list or at least one asset
            // entry. For example, asset ";" with account "" skips it and leaves the check true.
            if(accountClearances.length() !=0 || assetClearancesList!=null && assetClearancesList.length!=0){
                accountClearancesList = accountClearances.split(";");
                checkClearances = false;
                // Each asset entry is split at its first '|' into realm and ring, so "A|B|C" has
                // ring "B|C". The entry passes if any account entry has the same realm and ring
                // ignoring case. For example, asset "HR|2;IT|1;" with account "it|1" passes on the
                // second entry.
                for(int i=0;i<assetClearancesList.length;i++){
                    assetClearance = assetClearancesList[i];
                    assetClearanceidx = assetClearance.indexOf("|");
                    if(assetClearanceidx>-1) {
                        assetClearanceRealm = assetClearance.substring(0, assetClearanceidx);
                        assetClearanceRing = assetClearance.substring(assetClearanceidx + 1, assetClearance.length());
                        for (int k = 0; k < accountClearancesList.length; k++) {
                            accountClearance = accountClearancesList[k];
                            accountClearanceidx = accountClearance.indexOf("|");
                            // Account entries without '|' can never match and are skipped.
                            if(accountClearanceidx>-1) {
                                accountClearanceRealm = accountClearance.substring(0, accountClearanceidx);
                                accountClearanceRingm = accountClearance.substring(accountClearanceidx + 1, accountClearance.length());
                                if (accountClearanceRealm.equalsIgnoreCase(assetClearanceRealm) &&
                                        accountClearanceRingm.equalsIgnoreCase(assetClearanceRing)) {

                                    // The break leaves only the inner loop, so later asset entries
                                    // are still examined. A match is never undone except by an
                                    // entry lacking '|'.
                                    checkClearances = true;
                                    break;
                                }
                            }

                        }
                    }else {
                        // An asset entry without '|' rejects the asset at once, even when an
                        // earlier entry matched; "HR|2;public" with account "HR|2" fails.
                        checkClearances =false;
                        break;
                    }
                }
            }
        }


        return (checkACL && checkClearances);
    }

}
