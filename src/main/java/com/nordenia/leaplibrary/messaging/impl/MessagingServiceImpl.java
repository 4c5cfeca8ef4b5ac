package com.nordenia.leaplibrary.messaging.impl;

import com.nordenia.leaplibrary.api.AccountHandlingService;
import com.nordenia.leaplibrary.api.vo.SubscribedAccountVO;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.commons.utils.Validator;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.ServiceBase;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.log.Logger;
import com.nordenia.leaplibrary.messaging.api.MessagingService;
import com.nordenia.leaplibrary.messaging.api.delegates.MessagingServiceDelegate;
import com.nordenia.leaplibrary.messaging.api.vo.NonTakenMessagesRequestVO;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessageIdVOList;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessagePageVO;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessageRequestVO;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessageVO;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessageVOList;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;
import com.nordenia.leaplibrary.messaging.impl.comunications.CommunicationMessagingHubSync;
import com.nordenia.leaplibrary.messaging.impl.comunications.vo.LCStagedMessageIdVOList;
import com.nordenia.leaplibrary.messaging.impl.comunications.vo.LCStagedMessagePageVO;
import com.nordenia.leaplibrary.messaging.impl.comunications.vo.LCStagedMessageRequestVO;
import com.nordenia.leaplibrary.messaging.impl.comunications.vo.LCStagedMessageVO;
import com.nordenia.leaplibrary.messaging.impl.comunications.vo.LCStagedMessageVOList;
import com.nordenia.leaplibrary.messaging.impl.comunications.vo.LCSubscriberMessageVO;

/**
 * Each blocking method checks its preconditions in a fixed order and throws the first failing code
 * through processException. Any other exception is wrapped as code 0. Each two-argument overload
 * runs the blocking method on a new thread and reports the result to a delegate.
 */
public class MessagingServiceImpl extends ServiceBase implements MessagingService {

  /**
   * A new instance is built on every call. The class has no fields, so nothing is shared between
   * instances.
   */
  public static MessagingServiceImpl getInstance() {
    return new MessagingServiceImpl();
  }

  private MessagingServiceImpl() {
    // The localized string source is handed to ServiceBase once, at construction.
    super(LocalizedStringMessaging.getInstance());
  }

  //
  // Public Interface
  //

  public StagedMessageVO sendMessage(SubscriberMessageVO subscriberMessage)
    throws LeapException {
    // The argument is logged before the null check, so a null message is logged as the text null
    // and then rejected with 410.
    Logger.log(0, this, "sendMessage(subscriberMessage:\"" + subscriberMessage + "\")");
    // The order of checks decides which code a caller sees when several fail. A logged-out caller
    // with a null message gets 405, not 410. Network reachability is tested last, so input errors
    // are still reported while offline.
    try {
      // Init.
      ProfileServiceImpl profileService = new ProfileServiceImpl();
      // Pre-conditions.
      // 1. User must be logged in.
      if (! profileService.isLogged())
        throw processException(405);
      
      // 2. Message to Send object must not be null.
      if (subscriberMessage==null)
        throw processException(410);
      
      // 3. Message Type property of subscriberMessage must not be null/empty.
      String messageType = subscriberMessage.getMessageType();

      // Null and empty both give 404 here, so the alphanumeric check below only ever sees a
      // non-empty string.
      if (messageType==null||messageType.length()==0)
        throw processException(404);

      // 4. Message Type property of subscriberMessage must be an alphanumeric string.
      if (! (Validator.isValidAlphanumeric(messageType)))
        throw processException(401);

      // 5. An Account must be defined and available.
      AccountHandlingService accountService = MobileLibraryFactory.getInstance().getAccountHandlingService();
      // The account code comes from the account service supplied by the library factory, not from
      // the message.
      String accountCode = accountService.getCurrentAccount();
      if (accountCode==null||accountCode.length()==0)
        throw processException(408);
      
      // 6. Subscriber needs an active subscription to the current account.
      Profile profileVO = profileService.getCurrentProfile();
      // Search the profile's subscriptions for the current account. If the same code appears
      // twice, the first entry wins.
      SubscribedAccountVO subscribedAccountVO = null;
      for (int subscribedAccountIndex=0,
                 numberOfSubscribedAccounts=profileVO.subscribedAccounts.size();
           subscribedAccountIndex<numberOfSubscribedAccounts; subscribedAccountIndex++) {
        subscribedAccountVO = profileVO.subscribedAccounts.get(subscribedAccountIndex);
        if (subscribedAccountVO.getAccountCode().equals(accountCode)) {
          break;
        }
        // Reset after each non-matching entry, so a search that runs off the end leaves null. An
        // empty subscription list also leaves null.
        subscribedAccountVO = null;
      }
      // A missing subscription and an inactive one are not told apart; both give 420.
      if (subscribedAccountVO==null||!(subscribedAccountVO.isActive()))
        throw processException(420);
      
      // 7. Message id property of subscriberMessage must not be null/empty.
      String messageId = subscriberMessage.getId();
      // The id is supplied by the caller and is only checked here, never generated.
      if (messageId==null||messageId.length()==0)
        throw processException(407);
      
      // 8. Message id property of subscriberMessage must be a valid generated Guid.
      if (! (Validator.isValidGuid(messageId)))
        throw processException(406);

      // 9. Message content property must not be null/empty.
      String messageContent = subscriberMessage.getContent();
      if (messageContent==null||messageContent.length()==0)
        throw processException(411);
      
      // 10. Network services must be reachable.
      if (! (DeviceConnection.networkReachable()))
        throw processException(414);
      // All Pre-conditions are met.
      LCSubscriberMessageVO lcSubscriberMessageVO = subscriberMessage.toLCVO();
      // The account code is set after conversion, so the current account is what the gateway
      // receives.
      lcSubscriberMessageVO.setAccountCode(accountCode);
      // A failure in the gateway call or in the conversion below reaches the catch blocks. It
      // keeps its code if it is already a LeapException and becomes code 0 otherwise.
      LCStagedMessageVO lcStagedMessageVO = CommunicationMessagingHubSync.getInstance().getLCGatewayService().sendMessage(lcSubscriberMessageVO);
      //Return StagedMessageVO
      StagedMessageVO stagedMessageVO = new StagedMessageVO();
      stagedMessageVO.fromLCVO(lcStagedMessageVO);
      return stagedMessageVO;
    } catch (LeapException leapException) {
      // The precondition throws above are inside the try, so they are logged here as well before
      // being passed on through processException.
      Logger.log(1, this, leapException.toString());
      throw processException(leapException);
    }
    catch (Exception exception) {
      // Any other exception becomes code 0, with the original kept in the exception field. This
      // includes a NullPointerException from a null profile or from a subscription whose account
      // code is null.
      LeapException leapException = processException(0);
      leapException.exception = exception;
      Logger.log(1, this, leapException.toString());
      throw processException(leapException);
    }
  }

  /**
   * Same checks as sendMessage, except that no message id or content is involved and the request's
   * last-synched date is required (413).
   */
  public StagedMessageIdVOList retrieveMessageList(StagedMessageRequestVO messageRequest)
    throws LeapException {
    Logger.log(0, this, "retrieveMessage(messageRequest:\"" + messageRequest + "\")");
    try {
      // Init.
      ProfileServiceImpl profileService = new ProfileServiceImpl();
      // Pre-conditions.
      // 1. User must be logged in.
      if (! profileService.isLogged())
        throw processException(405);
      
      // 2. Staged Message request object must not be null.
      if (messageRequest==null)
        throw processException(412);
      
      // 3. An Account must be defined and available.
      AccountHandlingService accountService = MobileLibraryFactory.getInstance().getAccountHandlingService();
      String accountCode = accountService.getCurrentAccount();
      if (accountCode==null||accountCode.length()==0)
        throw processException(408);
      // 4. Subscriber needs an active subscription to the current account.
      Profile profileVO = profileService.getCurrentProfile();
      SubscribedAccountVO subscribedAccountVO = null;
      for (int subscribedAccountIndex=0,
                 numberOfSubscribedAccounts=profileVO.subscribedAccounts.size();
           subscribedAccountIndex<numberOfSubscribedAccounts; subscribedAccountIndex++) {
        subscribedAccountVO = profileVO.subscribedAccounts.get(subscribedAccountIndex);
        if (subscribedAccountVO.getAccountCode().equals(accountCode)) {
          break;
        }
        subscribedAccountVO = null;
      }
      if (subscribedAccountVO==null||!(subscribedAccountVO.isActive()))
        throw processException(420);
      
      // 5. Message type property must not be null/empty.
      String messageType = messageRequest.getMessageType();
      if (messageType==null||messageType.length()==0)
        throw processException(404);
      
      // 6. Message type property must be an alphanumeric string.
      if (! (Validator.isValidAlphanumeric(messageType)))
        throw processException(401);
      
      // 7. Last Synched property must not be null.
      if (messageRequest.getLastSynchedAt()==null)
        throw processException(413);
      
      // 8. Network services must be reachable.
      if (! (DeviceConnection.networkReachable()))
        throw processException(414);
      // All Pre-conditions are met.
      //Convert StagedMessageRequestVO To LCStagedMessageRequestVO
      LCStagedMessageRequestVO lcStagedMessageRequestVO = messageRequest.toLCVO();
      // As in sendMessage, the current account is set on the converted request.
      lcStagedMessageRequestVO.setAccountCode(accountCode);
      LCStagedMessageIdVOList lcStagedMessageIdVOList= CommunicationMessagingHubSync.getInstance().getLCGatewayService().getMessageList(lcStagedMessageRequestVO);
      //Convert LCStagedMessageIdVOList to StagedMessageIdVOList
      StagedMessageIdVOList stagedMessageIdVOList = new StagedMessageIdVOList();
      stagedMessageIdVOList.fromLCVO(lcStagedMessageIdVOList);
      return stagedMessageIdVOList;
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
  }

  /**
   * Same checks and order as retrieveMessageList. Only the gateway call differs: it returns full
   * messages instead of ids.
   */
  public StagedMessageVOList retrieveMessages(StagedMessageRequestVO messageRequest)
    throws LeapException {
    Logger.log(0, this, "retrieveMessages(messageRequest:\"" + messageRequest + "\")");
    try {
      // Init.
      ProfileServiceImpl profileService = new ProfileServiceImpl();
      // Pre-conditions.
      // 1. User must be logged in.
      if (! profileService.isLogged())
        throw processException(405);
      
      // 2. Staged Message request object must not be null.
      if (messageRequest==null)
        throw processException(412);

      // 3. An Account must be defined and available.
      AccountHandlingService accountService = MobileLibraryFactory.getInstance().getAccountHandlingService();
      String accountCode = accountService.getCurrentAccount();
      if (accountCode==null||accountCode.length()==0)
        throw processException(408);
      // 4. Subscriber needs an active subscription to the current account.
      Profile profileVO = profileService.getCurrentProfile();
      SubscribedAccountVO subscribedAccountVO = null;
      for (int subscribedAccountIndex=0,
                 numberOfSubscribedAccounts=profileVO.subscribedAccounts.size();
           subscribedAccountIndex<numberOfSubscribedAccounts; subscribedAccountIndex++) {
        subscribedAccountVO = profileVO.subscribedAccounts.get(subscribedAccountIndex);
        if (subscribedAccountVO.getAccountCode().equals(accountCode)) {
          break;
        }
        subscribedAccountVO = null;
      }
      if (subscribedAccountVO==null||!(subscribedAccountVO.isActive()))
        throw processException(420);
      
      // 5. Message type property must not be null/empty.
      String messageType = messageRequest.getMessageType();
      if (messageType==null||messageType.length()==0)
        throw processException(404);
      
      // 6. Message type property must be an alphanumeric string.
      if (! (Validator.isValidAlphanumeric(messageType)))
        throw processException(401);
      
      // 7. Last Synched property must not be null.
      if (messageRequest.getLastSynchedAt()==null)
        throw processException(413);
      
      // 8. Network services must be reachable.
      if (! (DeviceConnection.networkReachable()))
        throw processException(414);
      // All Pre-conditions are met.
      //Convert StagedMessageRequestVO To LCStagedMessageRequestVO
      LCStagedMessageRequestVO lcStagedMessageRequestVO = messageRequest.toLCVO();
      lcStagedMessageRequestVO.setAccountCode(accountCode);
      LCStagedMessageVOList lcStagedMessageVOList= CommunicationMessagingHubSync.getInstance().getLCGatewayService().getMessages(lcStagedMessageRequestVO);
      //Convert LCStagedMessageVOList To StagedMessageVOList
      StagedMessageVOList stagedMessageVOList = new StagedMessageVOList();
      stagedMessageVOList.fromLCVO(lcStagedMessageVOList);
      return stagedMessageVOList;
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
  }

  /**
   * Unlike the other blocking calls, no account or subscription check is made. Once the user is
   * logged in, the message is fetched by its id alone.
   */
  public StagedMessageVO retrieveMessage(String messageId)
    throws LeapException {
    Logger.log(0, this, "retrieveMessage(messageId:\"" + messageId + "\")");
    try {
      // Init.
      ProfileServiceImpl profileService = new ProfileServiceImpl();
      
      // Pre-conditions.
      // 1. User must be logged in.
      if (! profileService.isLogged())
        throw processException(405);
      
      // 2. Staged Message ID must not be null/empty.
      if (messageId==null||messageId.length()==0)
        throw processException(407);
      
      // 3. Staged Message ID must be a valid Guid.
      if (! (Validator.isValidGuid(messageId)))
        throw processException(406);
      
      // 4. Network services must be reachable.
      if (! (DeviceConnection.networkReachable()))
        throw processException(414);
      
      // All Pre-conditions are met.
      LCStagedMessageVO lcStagedMessageVO= CommunicationMessagingHubSync.getInstance().getLCGatewayService().getMessage(messageId);
      StagedMessageVO stagedMessageVO = new StagedMessageVO();
      stagedMessageVO.fromLCVO(lcStagedMessageVO);
      return stagedMessageVO;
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
  }

  /**
   * A null request gives 424 here, not the 412 used for staged-message requests.
   */
  public StagedMessagePageVO retrieveNonTakenMessages(NonTakenMessagesRequestVO request)
    throws LeapException {
    Logger.log(0, this, "retrieveNonTakenMessages(request:\"" + request + "\")");
    try {
      // Init.
      ProfileServiceImpl profileService = new ProfileServiceImpl();

      // Pre-conditions.
      // 1. User must be logged in.
      if (!profileService.isLogged())
        throw processException(405);

      // 2. Request must not be null.
      if (request == null)
        throw processException(424);

      // 3. An Account must be defined and available.
      AccountHandlingService accountService = MobileLibraryFactory.getInstance().getAccountHandlingService();
      String accountCode = accountService.getCurrentAccount();
      if (accountCode == null || accountCode.length() == 0)
        throw processException(408);

      // 4. Subscriber needs an active subscription to the current account.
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

      // 5. Message type property must not be null/empty.
      String messageType = request.getMessageType();
      if (messageType == null || messageType.length() == 0)
        throw processException(404);

      // 6. Message type property must be an alphanumeric string.
      if (! (Validator.isValidAlphanumeric(messageType)))
        throw processException(401);

      // 7. Take property must be a positive integer.
      int take = request.getTake();
      // Zero and negative values are rejected, so the smallest page asked of the hub has 1
      // message.
      if (take <= 0)
        throw processException(423);

      // 8. Network services must be reachable.
      if (! (DeviceConnection.networkReachable()))
        throw processException(414);

      // All Pre-conditions are met.
      LCStagedMessagePageVO lcStagedMessagePageVO =
        CommunicationMessagingHubSync.getInstance().getLCGatewayService()
                                      .getNonTakenMessages(accountCode, messageType, take);

      // Convert LC VO to library VO.
      StagedMessagePageVO stagedMessagePageVO = new StagedMessagePageVO();
      // The page was requested with only the account code, message type and take. No other field
      // of the request object reaches the gateway.
      stagedMessagePageVO.fromLCVO(lcStagedMessagePageVO);
      return stagedMessagePageVO;
    }
    catch (LeapException leapException) {
      Logger.log(1, this, leapException.toString());
      throw processException(leapException);
    }
    catch (Exception exception) {
      LeapException leapException = processException(0);
      leapException.exception = exception;
      Logger.log(1, this, leapException.toString());
      throw processException(leapException);
    }
  }

  /**
   * Send Message.
   * Asynchronous method.
   * 
   * @param subscriberMessage Object representing the Subscriber Message to be sent.
   *                          Must not be null.
   *                          Subscriber Message Object is submitted to preliminary validation
   * @param delegate Object implementing the Messaging Service Delegate protocol, or Delegate Object.
   *                 Must not be null.
   * @return String Guid Generated for the request sendMessage.
   * @see #sendMessage(SubscriberMessageVO)
   * @see MessagingServiceDelegate#sendMessageSuccessful(SubscriberMessageVO, String, StagedMessageVO)
   * @see MessagingServiceDelegate#sendMessageFailed(SubscriberMessageVO, String, LeapError)
   * All exceptions are intercepted and forwarded.
   * There are no Pre-conditions/validations for this method.
   */
  @Override
  public String sendMessage(final SubscriberMessageVO subscriberMessage, final MessagingServiceDelegate delegate) {
    //Init
    long ms = System.currentTimeMillis()%4294967296L; final String requestId = new GUID(ms).toString();
    // The requestId is seeded with the current time reduced modulo 4294967296 (2^32); for example,
    // 4294967301 ms gives 5. The id is returned without waiting for this thread.
    Thread sendMessageThread = new Thread() {
        // Inside this anonymous Thread, the this passed to Logger.log is the thread object, not
        // the service.
        @Override
        public void run() {
          // The blocking sendMessage turns every Exception into a LeapException, so any failure of
          // it reaches sendMessageFailed below.
          try {
            //If delegate's method is called below make it ok, pure MT; else go to catch down.
            StagedMessageVO stagedMessageVO = sendMessage(subscriberMessage);
            // The success callback has its own try. An exception thrown by the delegate is only
            // logged and never triggers sendMessageFailed.
            try {
              //If delegate's method is called below make it ok, pure MT; else go silently down.
              delegate.sendMessageSuccessful(subscriberMessage, requestId, stagedMessageVO);
            }
            catch (Exception exception) {
              //Exception while calling delegate method; log and go silently down ...
              Logger.log(1, this, exception.toString());
            }
          } catch (LeapException leapException) {
            //Severe enough to be forwarded as LeapError.
            LeapError leapError = new LeapError(leapException);
            // An exception from the failure callback is logged and dropped. A null delegate also
            // ends in one of these catches, so the caller is never told.
            try {
              //If delegate's method is called below make it ok, pure MT; else go silently down.
              delegate.sendMessageFailed(subscriberMessage, requestId, leapError);
            } catch (Exception exception) {
              //Exception while calling delegate method; log and go silently down ...
              Logger.log(1, this, exception.toString());
            }
          }
        }
      };
    //Launch ..
    sendMessageThread.start();
    //Return requestId.
    return requestId;
  }

  /**
   * Retrieve a List of Staged Message's IDs according to specified request object.
   * Asynchronous method.
   * 
   * @param messageRequest Object representing Message Request.
   *                       Must not be null.
   *                       Not validated.
   * @param delegate Object implementing Messaging Service Delegate protocol, or Delegate Object.
   *                 Must not be null.
   *                 Not validated.
   * @return String Guid Generated for the request retrieveMessageList.
   * @see #retrieveMessageList(StagedMessageRequestVO)
   * @see MessagingServiceDelegate#retrieveMessageListSuccessful(StagedMessageRequestVO, String, StagedMessageIdVOList)
   * @see MessagingServiceDelegate#retrieveMessageListFailed(StagedMessageRequestVO, String, LeapError)
   * All exceptions are intercepted and forwarded.
   * There are no Pre-conditions/validations for this method.
   */
  @Override
  public String retrieveMessageList(final StagedMessageRequestVO messageRequest, final MessagingServiceDelegate delegate) {
    //Init
    long ms = System.currentTimeMillis()%4294967296L; final String requestId = new GUID(ms).toString();
    // Each call starts a new, unpooled thread and returns the id at once. The delegate may
    // therefore run before or after the caller has stored the id.
    Thread retrieveMessageListThread = new Thread() {
        @Override
        public void run() {
          // Precondition codes from the blocking retrieveMessageList, such as 412 for a null
          // request, arrive here and go to retrieveMessageListFailed.
          try {
            //If delegate's method is called below make it ok, pure MT; else go to catch down.
            StagedMessageIdVOList stagedMessageIdVOList = retrieveMessageList(messageRequest);
            // A throwing retrieveMessageListSuccessful is only logged; it does not lead to
            // retrieveMessageListFailed.
            try {
              //If delegate's method is called below make it ok, pure MT; else go silently down.
              delegate.retrieveMessageListSuccessful(messageRequest, requestId, stagedMessageIdVOList);
            } catch (Exception exception) {
              //Exception while calling delegate method; log and go silently down ...
              Logger.log(1, this, exception.toString());
            }
          } catch (LeapException leapException) {
            //Severe enough to be forwarded as LeapError.
            LeapError leapError = new LeapError(leapException);
            // If retrieveMessageListFailed throws, the exception is logged and the thread ends
            // with no further report.
            try {
              //If delegate's method is called below make it ok, pure MT; else go silently down.
              delegate.retrieveMessageListFailed(messageRequest, requestId, leapError);
            } catch (Exception exception) {
              //Exception while calling delegate method; log and go silently down ...
              Logger.log(1, this, exception.toString());
            }
          }
        }
      };
    //Launch ..
    retrieveMessageListThread.start();
    //Return requestId.
    return requestId;
  }

  /**
   * Retrieve a List of Staged Messages according to specified request object.
   * Asynchronous method.
   * 
   * @param messageRequest Object representing Message Request.
   *                       Must not be null.
   *                       Not validated.
   * @param delegate Object implementing Messaging Service Delegate protocol, or Delegate Object.
   *                 Must not be null.
   *                 Not validated.
   * @return String requestId Generated for the request retrieveMessages.
   * @see #retrieveMessages(StagedMessageRequestVO)
   * @see MessagingServiceDelegate#retrieveMessagesSuccessful(StagedMessageRequestVO, String, StagedMessageVOList)
   * @see MessagingServiceDelegate#retrieveMessagesFailed(StagedMessageRequestVO, String, LeapError)
   * All exceptions are intercepted and forwarded.
   * There are no Pre-conditions/validations for this method.
   */
  @Override
  public String retrieveMessages(final StagedMessageRequestVO messageRequest, final MessagingServiceDelegate delegate) {
    //Init
    long ms = System.currentTimeMillis()%4294967296L; final String requestId = new GUID(ms).toString();
    // Same requestId scheme as the other overloads: the clock modulo 4294967296 seeds GUID, and
    // the thread starts before the id is returned.
    Thread retrieveMessagesThread = new Thread() {
        @Override
        public void run() {
          // Validation happens on this thread, so an invalid request comes back through
          // retrieveMessagesFailed, never as an exception to the caller.
          try {
            //If delegate's method is called below make it ok, pure MT; else go to catch down.
            StagedMessageVOList stagedMessageVOList = retrieveMessages(messageRequest);
            // A delegate exception here is logged and swallowed, so success and failure are each
            // reported at most once.
            try {
              //If delegate's method is called below make it ok, pure MT; else go silently down.
              delegate.retrieveMessagesSuccessful(messageRequest, requestId, stagedMessageVOList);
            } catch (Exception exception) {
              //Exception while calling delegate method; log and go silently down ...
              Logger.log(1, this, exception.toString());
            }
          } catch (LeapException leapException) {
            //Severe enough to be forwarded as LeapError.
            LeapError leapError = new LeapError(leapException);
            // An exception from retrieveMessagesFailed is logged and the thread ends.
            try {
              //If delegate's method is called below make it ok, pure MT; else go silently down.
              delegate.retrieveMessagesFailed(messageRequest, requestId, leapError);
            } catch (Exception exception) {
              //Exception while calling delegate method; log and go silently down ...
              Logger.log(1, this, exception.toString());
            }
          }
        }
      };
    //Launch ..
    retrieveMessagesThread.start();
    //Return requestId.
    return requestId;
  }

  /**
   * Retrieve the Staged Message according to Staged Message ID.
   * Asynchronous method.
   * 
   * @param messageId String Id of Message to retrieve.
   *                  Must not be null.
   *                  Not validated.
   * @param delegate Object implementing Messaging Service Delegate protocol, or Delegate Object.
   *                 Must not be null.
   *                 Not validated.
   * @return String requestId Generated for the request retrieveMessage.
   * @see #retrieveMessage(String)
   * @see MessagingServiceDelegate#retrieveMessageSuccessful(String, String, StagedMessageVO)
   * @see MessagingServiceDelegate#retrieveMessageFailed(String, String, LeapError)
   * All exceptions are intercepted and forwarded.
   * There are no Pre-conditions/validations for this method.
   */
  @Override
  public String retrieveMessage(final String messageId, final MessagingServiceDelegate delegate) {
    //Init
    long ms = System.currentTimeMillis()%4294967296L; final String requestId = new GUID(ms).toString();
    // The id is returned as soon as the thread starts, so the callback may arrive on this thread
    // at any later point, or before the caller sees the id.
    Thread retrieveMessageThread = new Thread() {
        @Override
        public void run() {
          // A null, empty or malformed messageId is reported through retrieveMessageFailed with
          // 407 or 406.
          try {
            //If delegate's method is called below make it ok, pure MT; else go to catch down.
            StagedMessageVO stagedMessageVO = retrieveMessage(messageId);
            // A throwing retrieveMessageSuccessful is logged; retrieveMessageFailed is not called
            // in its place.
            try {
              //If delegate's method is called below make it ok, pure MT; else go silently down.
              delegate.retrieveMessageSuccessful(messageId, requestId, stagedMessageVO);
            } catch (Exception exception) {
              //Exception while calling delegate method; log and go silently down ...
              Logger.log(1, this, exception.toString());
            }
          } catch (LeapException leapException) {
            //Severe enough to be forwarded as LeapError.
            LeapError leapError = new LeapError(leapException);
            // If retrieveMessageFailed throws, the exception is logged and nothing else is
            // reported.
            try {
              //If delegate's method is called below make it ok, pure MT; else go silently down.
              delegate.retrieveMessageFailed(messageId, requestId, leapError);
            } catch (Exception exception) {
              //Exception while calling delegate method; log and go silently down ...
              Logger.log(1, this, exception.toString());
            }
          }
        }
      };
    //Launch ..
    retrieveMessageThread.start();
    //Return requestId.
    return requestId;
  }

  /**
   * Retrieve a page (a contiguous sublist of a predetermined size) of Non Taken Messages
   * previously sent and still queued in the Messaging Hub by all other Subscribers.
   * Asynchronous method.
   *
   * @param request Object representing the request of Non Taken Messages.
   *                Must not be null.
   *                Not validated.
   * @param delegate Object implementing Messaging Service Delegate
   *                 protocol, or Delegate Object. Must not be null.
   *                 Not validated.
   * @return String requestId Generated for the request.
   * @see #retrieveNonTakenMessages(NonTakenMessagesRequestVO)
   * @see MessagingServiceDelegate#retrieveNonTakenMessagesSuccessful(NonTakenMessagesRequestVO, String, StagedMessagePageVO)
   * @see MessagingServiceDelegate#retrieveNonTakenMessagesFailed(NonTakenMessagesRequestVO, String, LeapError)
   * All exceptions are intercepted and forwarded.
   * There are no Pre-conditions/validations for this method.
   *
   */
  @Override
  public String retrieveNonTakenMessages(final NonTakenMessagesRequestVO request, final MessagingServiceDelegate delegate) {
    // Reduced modulo 4294967296 as in the other overloads; for example, a clock value of exactly
    // 4294967296 becomes 0.
    final long ms = System.currentTimeMillis()%4294967296L;
    final String requestId = new GUID(ms).toString();
    // The request is validated only on the new thread. A null request or a non-positive take comes
    // back through retrieveNonTakenMessagesFailed with 424 or 423, not as an exception here.
    Thread retrieveNonTakenMessagesThread = new Thread() {
      @Override
      public void run() {
        // Every failure of the blocking call arrives as a LeapException, so it always reaches the
        // failure callback below.
        try {
          //If delegate's method is called below make it ok, pure MT; else go to catch down.
          StagedMessagePageVO stagedMessagePageVO = retrieveNonTakenMessages(request);
          // An exception from retrieveNonTakenMessagesSuccessful is only logged and does not
          // trigger the failure callback.
          try {
            //If delegate's method is called below make it ok, pure MT; else go silently down.
            delegate.retrieveNonTakenMessagesSuccessful(request, requestId, stagedMessagePageVO);
          }
          catch (Exception exception) {
            //Exception while calling delegate method; log and go silently down ...
            Logger.log(1, this, exception.toString());
          }
        } catch (LeapException leapException) {
          //Severe enough to be forwarded as LeapError.
          LeapError leapError = new LeapError(leapException);
          // An exception from retrieveNonTakenMessagesFailed is logged and dropped.
          try {
            //If delegate's method is called below make it ok, pure MT; else go silently down.
            delegate.retrieveNonTakenMessagesFailed(request, requestId, leapError);
          } catch (Exception exception) {
            //Exception while calling delegate method; log and go silently down ...
            Logger.log(1, this, exception.toString());
          }
        }
      }
    };
    //Launch ..
    retrieveNonTakenMessagesThread.start();
    //Return requestId.
    return requestId;
  }
}
