/*
 * Declares the feeding module's contract on top of Module: boolean switches, string-valued batch
 * and sleep settings, an initialization check, access to the FeedServiceSync and Android Context,
 * and registration through an int flag.
 */
package com.nordenia.leaplibrary.feeding.api;

import android.content.Context;

import com.nordenia.leaplibrary.api.Module;
import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;

public interface FeedingModuleManager extends Module{
	
	public boolean persistVt();
	public boolean isRealTimeFeeds();
	public boolean ignoreNochecksumDowns();
    public boolean isLiteContetManagement();
    public boolean isVirtualTables();    
    public boolean isInitialized();
    public String getFeedsBatchSize();
    public String getFeedsDefaultBatchSize();
    public String getSleepTimeForSizeNotifications();
    public FeedServiceSync getFeedService();
    
    public void registerModule( int flag );
   
    public Context getContext();

}
