/*
 * Contract for the accounts a subscriber is subscribed to: look them up, save or remove them by
 * subscriberId, clear them all, and create or drop their storage.
 */
package com.nordenia.leaplibrary.impl.dao;

import com.nordenia.leaplibrary.impl.entities.SubscribedAccount;

import java.util.List;

public interface SubscribedAccountsDAO {
    public List<SubscribedAccount> findBySubscriberId(String subscriberId) throws DataAccessException;
    public void removeAll() throws DataAccessException;
    public void removeBySubscriberId(String subscriberId) throws DataAccessException;
    public void save(List<SubscribedAccount> subscribedAccounts, String subscriberId) throws DataAccessException;
    public void create() throws DataAccessException;
    public void drop() throws DataAccessException;
}
