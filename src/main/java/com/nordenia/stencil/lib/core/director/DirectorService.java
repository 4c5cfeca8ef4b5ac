/*
 * Contract of the coordinator that collects modules, starts and stops the underlying mobile
 * library with result callbacks, checks the app version, forwards logins to modules and returns
 * the last logged-in subscriber.
 */
package com.nordenia.stencil.lib.core.director;

import com.nordenia.leaplibrary.api.vo.SubscriberInfoVO;
import com.nordenia.stencil.lib.core.director.callback.CheckVersionCallback;
import com.nordenia.stencil.lib.core.director.callback.StartCallback;
import com.nordenia.stencil.lib.core.director.callback.StopCallback;

public interface DirectorService {

    public void addModule(Module module);

    public void start(StartCallback callback);

    public void stop(StopCallback callback);

    public void checkVersion(CheckVersionCallback checkVersionCallback);

    public void notifyLogin(String subscriberId);

    public SubscriberInfoVO getLastSubscriberLoggedIn();
}
