/*
 * Contract for reading the received messages, checking for unread ones, marking one as read by id,
 * counting them and sending a suggestion. It has separate register and unregister pairs for feed
 * observers and general observers. The nested Notification exposes the unread flag, count and
 * download progress.
 */
package com.nordenia.stencil.lib.core.messages;

import com.nordenia.stencil.lib.core.messages.entity.Messages;

import java.util.List;
import java.util.Observer;

/**
 * Access to the received messages and their observers.
 * 
 */
public interface MessagesService {

   void registerFeedsObserver(Observer observer);

   void unregisterFeedsObserver(Observer observer);

   void registerObserver(Observer observer);

   void unregisterObserver(Observer observer);

   boolean hasUnreadedMessages();

   List<Messages> getMessages();

   void setAsReaded(String messageId);

   int countMessages();

   public boolean sendSugesstions(String suggesstion);

   public interface Notification{

      boolean hasUnread();

      boolean isDownloading();

      float getDownloadingPercentage();

      String getDownloadingName();

      int getCount();

   }
}
