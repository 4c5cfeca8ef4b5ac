package com.nordenia.leaplibrary.messaging.impl;

import com.nordenia.leaplibrary.api.vo.SubscribedAccountVO;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.AccountHandlingServiceImpl;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.ServiceBase;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.log.Logger;
import com.nordenia.leaplibrary.messaging.api.UserMessageService;
import com.nordenia.leaplibrary.messaging.api.delegates.UserMessageServiceDelegate;
import com.nordenia.leaplibrary.messaging.api.vo.MessageForUserVO;
import com.nordenia.leaplibrary.messaging.api.vo.MessageForUserVOList;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessageVO;
import com.nordenia.leaplibrary.messaging.impl.comunications.CommunicationMessagingHubSync;
import com.nordenia.leaplibrary.messaging.impl.comunications.vo.LCStagedMessageRequestVO;
import com.nordenia.leaplibrary.messaging.impl.comunications.vo.LCStagedMessageVO;
import com.nordenia.leaplibrary.messaging.impl.comunications.vo.LCStagedMessageVOList;
import com.nordenia.leaplibrary.messaging.impl.dao.M4ULastSyncDAO;
import com.nordenia.leaplibrary.messaging.impl.dao.M4ULastSyncDAOImp;
import com.nordenia.leaplibrary.messaging.impl.entities.M4ULastSync;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Gets the messages to the user for the current profile and the active account.
 * The messages of type "MessageForUser" are requested from the messaging hub
 * with the last synced at property set to the last sync date of the
 * corresponding <code>M4ULastSync</code> object (the one with the same
 * subscriber id as the current profile and with same account code as the
 * current active account). Each message is deserialized to a
 * <code>MessageForUserVO</code> object; afterwards the last sync date of the
 * <code>M4ULastSync</code> object is updated and saved.
 */
class UserMessageServiceImpl extends ServiceBase implements UserMessageService {

  /**
   * A new instance is made per call, but the call flag is static. The guard against overlapping
   * calls therefore covers every instance.
   */
  public static UserMessageServiceImpl getInstance() {
    return new UserMessageServiceImpl();
  }

  private UserMessageServiceImpl() {
    super(LocalizedStringMessaging.getInstance());
  }

  //
  // Public Interface
  //

  public MessageForUserVOList getMessagesToUser() throws LeapException {
    Logger.log(0, this, "getMessagesToUser()");

    // Records whether this call owns the static flag. Only the owner clears it in finally.
    boolean callFlagSet = false;
    try {
      // This test comes before every other check, so an overlapping call gets 418 whatever the
      // login or network state.
      if (getMessagesToUserCallFlag)
        throw processException(418);

      // Set the flag to inhibit multiple calls from the client.
      getMessagesToUserCallFlag = true;
      callFlagSet = true;

      // Init.
      ProfileServiceImpl profileService = new ProfileServiceImpl();

      // Pre-conditions.
      // 1. User must be logged in.
      if (! profileService.isLogged())
        throw processException(405);

      // 2. An Account must be defined and available.
      AccountHandlingServiceImpl accountService = new AccountHandlingServiceImpl();
      String accountCode = accountService.getCurrentAccount();
      if (accountCode == null || accountCode.length() == 0)
        throw processException(408);

      // 3. Subscriber needs an active subscription to the current account.
      Profile profileVO = profileService.getCurrentProfile();
      SubscribedAccountVO subscribedAccountVO = null;
      for (int subscribedAccountIndex=0,
               numberOfSubscribedAccounts=profileVO.subscribedAccounts.size();
           subscribedAccountIndex < numberOfSubscribedAccounts; subscribedAccountIndex++) {
        subscribedAccountVO = profileVO.subscribedAccounts.get(subscribedAccountIndex);
        if (subscribedAccountVO.getAccountCode().equals(accountCode)) {
          break;
        }
        subscribedAccountVO = null;
      }
      if (subscribedAccountVO == null||!(subscribedAccountVO.isActive()))
        throw processException(420);

      // 4. Network services must be reachable.
      if (! (DeviceConnection.networkReachable()))
        throw processException(414);

      // Retrieve from the local db the M4U last sync object having
      // the subscriber id corresponding to the current profile and
      // the account code corresponding to the current account.
      M4ULastSyncDAO m4uLastSyncDAO = new M4ULastSyncDAOImp();
      // Null when no record exists yet for this subscriber and account pair.
      M4ULastSync m4uLastSync = m4uLastSyncDAO.find(profileVO.subscriberId, accountCode);

      // If it is null then initialize it.
      if (m4uLastSync == null) {
        m4uLastSync = new M4ULastSync();
        m4uLastSync.subscriberId = profileVO.subscriberId;
        m4uLastSync.accountCode = accountCode;
        // Starting from the epoch makes the first sync ask for every message of this type staged
        // since then.
        m4uLastSync.lastSync = new Date(0L);
      }

      // Save it for later use.
      M4ULastSync lastSync = m4uLastSync;

      // All Pre-conditions are met.
      // Retrieve messages.

      LCStagedMessageRequestVO stagedMessageRequest = new LCStagedMessageRequestVO();
      stagedMessageRequest.setAccountCode(accountCode);
      stagedMessageRequest.setMessageType("MessageForUser");
      stagedMessageRequest.setLastSynchedAt(lastSync.lastSync);

      // Date taken before the request is sent, used as the next sync date.
      Date requestSentAt = new Date();

      // requestSentAt is taken before this call, so a message staged while the call is in flight
      // may be returned again next time, but is not skipped.
      LCStagedMessageVOList lcsStagedMessageVOList =
        CommunicationMessagingHubSync.getInstance().getLCGatewayService()
                                      .getMessages(stagedMessageRequest);

      // For each message, deserialize xml message to MessageForUserVO object.
      XStream xstream = new XStream();
      // Deny every type first. Then allow only null, primitives, arrays, String, Date, any
      // Collection or Map, and the classes in MessageForUserVO's package. XML that names any other
      // type makes fromXML throw.
      xstream.addPermission(NoTypePermission.NONE);
      xstream.addPermission(NullPermission.NULL);
      xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
      xstream.addPermission(ArrayTypePermission.ARRAYS);
      xstream.allowTypes(new Class[] { String.class, Date.class });
      xstream.allowTypeHierarchy(Collection.class);
      xstream.allowTypeHierarchy(Map.class);
      xstream.allowTypesByWildcard(new String[] { MessageForUserVO.class.getPackage().getName() + ".*" });
      xstream.processAnnotations(MessageForUserVO.class);

      // One StagedMessageVO is refilled by fromLCVO for each message. Only its message text is
      // read before the next refill.
      StagedMessageVO stagedMessageVO = new StagedMessageVO();
      MessageForUserVOList messageForUserVOList = new MessageForUserVOList();

      for (int messageIndex = 0, messageCount = lcsStagedMessageVOList.size();
        messageIndex < messageCount; messageIndex++) {

        // A message that fails to deserialize, or is not a MessageForUserVO, aborts the whole call
        // with code 0 and leaves the stored sync date unchanged.
        LCStagedMessageVO lcStagedMessageVO = lcsStagedMessageVOList.get(messageIndex);

        // Convert LCStagedMessageVO to LeapVO.
        stagedMessageVO.fromLCVO(lcStagedMessageVO);

        // Convert message to MessageForUserVO.
        MessageForUserVO messageForUserVO = (MessageForUserVO)xstream.fromXML(stagedMessageVO.getMessage());

        // Add it to messageForUserVOList.
        messageForUserVOList.add(messageForUserVO);
      }

      // After retrieving all messages from enterprise update the M4U last
      // sync date property with the date the request was sent.

      lastSync.lastSync = requestSentAt;
      // Saved only after every message has been converted. A failure anywhere above makes the next
      // call request the same period again.
      m4uLastSyncDAO.save(lastSync);

      // Return messageForUserVOList.
      return messageForUserVOList;

    } catch (LeapException leapException) {
      Logger.log(1, this, leapException.toString());
      throw processException(leapException);
    }
    catch (Exception exception) {
      LeapException leapException = processException(0);
      leapException.exception = exception;
      Logger.log(1, this, leapException.toString());
      throw processException(leapException);
    }
    finally {
      // Reset the flag only if this call set it, so a rejected call
      // does not release the one still running.
      if (callFlagSet)
        getMessagesToUserCallFlag = false;
    }
  }

  @Override
  public void getMessagesToUser(final UserMessageServiceDelegate delegate) {
    // delegate.toString() runs on the caller's thread before the worker starts, so a null delegate
    // throws here instead of being reported.
    Logger.log(0, this, "getMessagesToUser(delegate:\"" + delegate.toString() + "\")");
    Thread getMessagesToUserThread = new Thread() {
      @Override
      public void run() {
        try {
          //If delegate's method is called below make it ok, pure MT; else go to catch down.
          MessageForUserVOList messageForUserVoList = UserMessageServiceImpl.getInstance().getMessagesToUser();
          try {
            //If delegate's method is called below make it ok, pure MT; else go silently down.
            delegate.getMessagesToUserSuccessful(messageForUserVoList);
          } catch (Exception exception) {
            //Exception while calling delegate method; log and go silently down ...
            Logger.log(1, this, exception.toString());
          }
        } catch (LeapException leapException) {
          //Severe enough to be forwarded as LeapError.
          LeapError leapError = new LeapError(leapException);
          try {
            //If delegate's method is called below make it ok, pure MT; else go silently down.
            delegate.getMessagesToUserFailed(leapError);
          } catch (Exception exception) {
            //Exception while calling delegate method; log and go silently down ...
            Logger.log(1, this, exception.toString());
          }
        }
      }
    };
    //Launch ..
    getMessagesToUserThread.start();
  }

  //
  // Private Implementation
  //

  private static boolean getMessagesToUserCallFlag = false;
}
