/*
 * Contract of the commons module. It returns rewards, either all of them or for one feed, plus
 * settings and the per-feed login and enrollment strings. It also registers java.util.Observer
 * instances for feed changes and runs a reconcile that may fail with LeapException.
 */
package com.nordenia.stencil.lib.core.commons;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.core.commons.entity.Reward;
import com.nordenia.stencil.lib.core.commons.entity.Setting;

import java.util.List;
import java.util.Observer;

public interface CommonsService {

    List<Reward> getRewards();

    List<Reward> getRewards(String feedId);

    boolean hasRewards();

    List<Setting> getSettings();

    String getLoginBackground(final String feedId);

    String getLoginIcon(final String feedId);

    String getEnrollTermsConditions(final String feedId);

    void unregisterFeedsObserver(Observer aObserver);

    void registerFeedsObserver(Observer aObserver);

    void reconciliate() throws LeapException;

}
