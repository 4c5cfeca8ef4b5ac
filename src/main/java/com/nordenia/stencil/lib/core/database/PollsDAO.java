/*
 * Storage contract for polls keyed by poll id and locale: inserts and updates carry the poll's
 * JSON and feed id, and findPolls looks up a poll by feed id and a clearance-level list.
 */
package com.nordenia.stencil.lib.core.database;

import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.stencil.lib.core.polls.entity.Poll;

import org.json.JSONObject;

public interface PollsDAO {

    public Poll findPolls(String feedId, ClearanceLevelVOList clearanceLevelVOList);
    public void insert(String pollId,JSONObject data, String locale, String feedId);
    public void delete(String pollId, String locale);
    public void update(String pollId,JSONObject jsonObj,String locale, String feedId);
}
