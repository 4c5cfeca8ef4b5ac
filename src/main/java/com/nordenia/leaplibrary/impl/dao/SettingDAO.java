/*
 * Contract for a subscriber's settings: load, save and remove them by subscriberId, clear them
 * all, and create or drop the backing table.
 */
package com.nordenia.leaplibrary.impl.dao;

import com.nordenia.leaplibrary.impl.entities.Setting;

import java.util.List;

public interface SettingDAO {
    List<Setting> findBySubscriberId(String subscriberId) throws DataAccessException;
    void removeAll() throws DataAccessException;
    void removeBySubscriberId(String subscriberId) throws DataAccessException;
    void save(List<Setting> settings, String subscriberId) throws DataAccessException;
    void drop() throws DataAccessException;
    void create() throws DataAccessException;
}
