/*
 * Declares the storage operations for Feed entities, addressed by a subscriber id, a feed name, or
 * both. It covers lookups, saving single feeds or a FeedList, deleting, and managing the table.
 * Checked failures are declared as DataAccessException, except one save overload.
 */
package com.nordenia.leaplibrary.feeding.impl.dao;

import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;
import com.nordenia.leaplibrary.feeding.impl.entities.Feed;
import com.nordenia.leaplibrary.feeding.impl.entities.FeedList;

import java.util.ArrayList;

public interface SubscribedFeedDAO {

    /**
     * The two find overloads differ by argument count: one takes a feed name and subscriber, and
     * the other takes only the subscriber and returns a list.
     */
    public Feed find(String aFeedName, String aSubscriberId) throws DataAccessException;    
    public ArrayList<Feed> find(String anSubscriberId) throws DataAccessException;    

    public void save(Feed aFeed) throws DataAccessException;    
    public void save(Feed aFeed, String aSubscriberId, String aFeedName) throws DataAccessException;
    /**
     * Declares plain Exception rather than DataAccessException, so callers must catch the broader
     * type.
     */
    public void save(Feed aFeed, boolean aForcedUpdated) throws Exception;    
    public void save(FeedList aFeedList, String anSubscriberId, String aFeedName)                   throws DataAccessException;
    public void setDownloable(String aSubscriberId, String anFeedName, boolean anAction)            throws DataAccessException;

    public void remove(String aSubscriberId, String aFeedName)                                      throws DataAccessException;
    public void remove(Feed aFeed)                                                                  throws DataAccessException;
    public void removeAll(String anSubscriberId)                                                    throws DataAccessException;
    /**
     * The no-argument form, unlike removeAll(String), is not limited to one subscriber id.
     */
    public void removeAll()                                                         				throws DataAccessException;
    public void removeCanceled(FeedList aFeedList, String aSubscriberId, String aFeedName) throws DataAccessException;

    public FeedVOList findListFeed(String aSubscriberId, String aFeedName, String aContent)         throws DataAccessException;    
    public ArrayList<Feed> findFeeds(String aSubscriberId, String aFeedName)                        throws DataAccessException;
    
    /**
     * Table setup; createTable must run before the other operations can use the table.
     */
    public void createTable()    throws DataAccessException;
    public void dropTable()        throws DataAccessException;
    
}
