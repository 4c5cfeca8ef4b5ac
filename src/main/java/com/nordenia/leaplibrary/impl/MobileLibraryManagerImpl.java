/*
 * Coordinates startup, shutdown and session tracking for a list of registered modules that
 * includes this manager itself. startup reads a parameter table, persists part of it in the
 * "Session" preferences and resets local tables when the stored version marker is older. It then
 * starts each module on a background thread and reports one outcome to the caller's delegate once
 * all modules have answered. Service getters work only after that success sets startupFlag.
 * Activity start and stop calls count visible activities; at zero an alarm is armed whose
 * broadcast, if the app is still in background, locks the app and expires the session.
 */
package com.nordenia.leaplibrary.impl;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.PowerManager;
import android.util.Log;

import com.nordenia.leaplibrary.api.AccountAnonymousService;
import com.nordenia.leaplibrary.api.AccountHandlingService;
import com.nordenia.leaplibrary.api.AccountNamedService;
import com.nordenia.leaplibrary.api.AppSpecificAnonymousService;
import com.nordenia.leaplibrary.api.AppSpecificNamedService;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.Module;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.api.SystemWideAnonymousService;
import com.nordenia.leaplibrary.api.SystemWideNamedService;
import com.nordenia.leaplibrary.api.UtilityService;
import com.nordenia.leaplibrary.api.delegates.MobileLibraryManagerDelegate;
import com.nordenia.leaplibrary.api.delegates.ModuleManagerDelegate;
import com.nordenia.leaplibrary.api.delegates.PoisonPillDelegate;
import com.nordenia.leaplibrary.api.vo.SubscriberInfoVO;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.communications.CommunicationHubSync;
import com.nordenia.leaplibrary.impl.communications.Proxy;
import com.nordenia.leaplibrary.impl.dao.LogDAO;
import com.nordenia.leaplibrary.impl.dao.LogDAOImp;
import com.nordenia.leaplibrary.impl.dao.ProfileDAO;
import com.nordenia.leaplibrary.impl.dao.ProfileDAOImp;
import com.nordenia.leaplibrary.impl.entities.Extension;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.impl.entities.SubscribedAccount;
import com.nordenia.leaplibrary.impl.sql.DataBaseHelper;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;
import com.nordenia.leaplibrary.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

public class MobileLibraryManagerImpl implements MobileLibraryManager, Module {

  private static String TAG = "@@@"+MobileLibraryManagerImpl.class.getSimpleName();
  /**
   * Timeout as a decimal string of seconds, static so every instance shares it; startup defaults
   * it to "300" and trackActivityStop multiplies it by 1000 when arming the alarm.
   */
  private static String timeoutInSeconds;
  private static String urlLeapCentral;
  private PoisonPillDelegate poisonPillDelegate;
  /**
   * Callback run by the alarm receiver when the background timeout fires; set through
   * setTimeoutListener and skipped while null.
   */
  public interface TimeOutListener { void lockApp();}
  /**
   * Start time in milliseconds of the latest startup, used only to print how long startup took
   * after the delegate has been told of success.
   */
  long ini;
  private ProfileService profileService;
  /**
   * True only between a fully successful startup (all modules answered, none failed critically,
   * profile loaded) and shutdown; every service getter throws while it is false.
   */
  private boolean startupFlag;
  private UtilityService utilityService;
  private Context context;
  private LoginServiceImpl loginServiceImpl;
  private SignupServiceImpl signupServiceImpl;
  private AccountHandlingService accountHandlingService;
  private AppSpecificAnonymousService appSpecificAnonymousService;
  private AppSpecificNamedService appSpecificNamedService;
  private AccountAnonymousService accountAnonymousService;
  private AccountNamedService accountNamedService;
  private SystemWideAnonymousService systemWideAnonymousService;
  private SystemWideNamedService systemWideNamedService;
  private TimeOutListener timeoutListener;
  private boolean inConciliationMode = false;
  /**
   * Screen state seen at the last activity start or stop; it starts true so the very first start
   * can open a session.
   */
  boolean isScreenOn = true;

  private static String applicationCode;

  private static String applicationVersion;
  private static String language;
  /**
   * Holds the session start timestamp while a session runs, and the elapsed length once the expiry
   * thread rewrites it; Login events and a new SessionStart reset it to the current time.
   */
  private static long sessionTime = 0;
  /**
   * Count of activities between start and stop; trackActivityStart increments it,
   * trackActivityStop decrements it, and zero means the app is in background.
   */
  private static int activitiesActives = 0;
  /**
   * Starts true so the first tracked activity start is treated as a return from background.
   */
  private static boolean inBackground = true;
  private static boolean inSession = false;
  /**
   * Registered modules in registration order; startup, shutdown and broadcastEvent walk it by
   * index, and registerModule and startup skip entries already present.
   */
  private List<Module> modules;
  private QueryManager queryManager;
  private EventManager eventManager;
  /**
   * Action shared by the receiver filter registered in startup and by the alarm intents set and
   * cancelled in the activity tracking methods, so all of them must use the same value.
   */
  private static String SOME_ACTION = "LockApp";
  /**Alarm que verifica cuanto tiempo permanecio la app inactiva*/
  private AlarmManagerBroadcastReceiver mAlarmManager = new AlarmManagerBroadcastReceiver();

  /**Iniciamos la implementacion del modulo principal*/
  public MobileLibraryManagerImpl(){
    modules = new ArrayList<Module>();
    // Both managers are built over this module list, which is why it is created first.
    queryManager = new QueryManager(modules);
    eventManager = new EventManager(modules);
  }
  /**
   * Receives the timeout alarm broadcast and acts only while inBackground is true, which also
   * drops a delivery that arrives after an activity has started again.
   */
  public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      if(inBackground)
      {
        // A partial wake lock keeps the CPU running while the lock callback runs and the expiry
        // thread is started, since the alarm is a wakeup alarm.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"AlarmManagerBroadcastReceiver");
        wl.acquire();
        if(timeoutListener!=null)
        {
          timeoutListener.lockApp();
        }
        // Session expiry runs on the shared event thread rather than inside this callback.
        new Thread(event).start();
        wl.release();
      }
    }
  }

  @Override
  public void registerModule(Module module)
  {
    // Deduplicates by the module's getModule() result, so registering the same module twice adds
    // it once.
    if(!modules.contains(module.getModule()))
    {
      modules.add(module.getModule());
    }
  }
  /**
   * Returns at once; all work runs on a new thread, and the outcome reaches the delegate later
   * through startupSuccessful or startupFailed. jsonRPCMock goes both to the communication hub and
   * to every module's startup.
   */
  public void startup(final Context ctx,final Hashtable<String, String> params, final JSONRPCClient jsonRPCMock,
                      final MobileLibraryManagerDelegate delegate) {
    Logger.log(0,this, "startup()");
    Module module = this;
    // This manager is itself a module and is added so it is injected, started and sent broadcast
    // events like the others.
    if(!modules.contains(module))
      modules.add(module);
    new Thread("startup") {
      public void run() {
        Log.d(TAG, "Starting up...");
        ini = System.currentTimeMillis();
        ServiceBase serviceBase = new ServiceBase(LocalizedStringBase.getInstance());
        try {
          context = ctx;
          IntentFilter intentFilter = new IntentFilter(SOME_ACTION);
          // From API level 33 a runtime-registered receiver must declare whether it is exported;
          // this one is registered as not exported.
          if(android.os.Build.VERSION.SDK_INT >= 33)
            context.registerReceiver(mAlarmManager, intentFilter, Context.RECEIVER_NOT_EXPORTED);
          else
            context.registerReceiver(mAlarmManager, intentFilter);
          // Parameters are read by lowercase keys; a missing timeout becomes "300", i.e. 300
          // seconds, which trackActivityStop turns into 300000 ms.
          timeoutInSeconds  = params.get("timeoutinseconds");
          if(timeoutInSeconds==null)
            timeoutInSeconds = "300";
          applicationCode   = params.get("applicationcode");
          urlLeapCentral   = params.get("urlleapcentral");
          applicationVersion = params.get("applicationversion");
          language= params.get("language");
          if(language==null)
            language="";
          // A missing log limit maps to the sentinel -1 and then to a default: no maxlogqueuesize
          // gives a queue of 20, no maxlogbatchsize a batch of 50, and an explicit "-1" does the
          // same. A non-integer makes parseInt throw, which the outer catch reports as startup
          // failure 360.
          String maxLogQueueSizeStr  = params.get("maxlogqueuesize");
          if(maxLogQueueSizeStr==null)
            maxLogQueueSizeStr ="-1";
          int maxLogQueueSize = Integer.parseInt(maxLogQueueSizeStr);
          if(maxLogQueueSize!=-1)
            Logger.setMaxLogQueveSize(maxLogQueueSize);
          else
            Logger.setMaxLogQueveSize(20);
          String maxLogBatchSizeStr  = params.get("maxlogbatchsize");
          if(maxLogBatchSizeStr==null)
            maxLogBatchSizeStr ="-1";
          int maxLogBatchSize = Integer.parseInt(maxLogBatchSizeStr);
          if(maxLogBatchSize!=-1)
            Logger.setMaxLogBatchSize(maxLogBatchSize);
          else
            Logger.setMaxLogBatchSize(50);
          // Boolean.parseBoolean accepts "true" in any letter case and treats every other value as
          // false.
          String communicationsDebugStr = params.get("debug");
          boolean communicationsDebug;
          if(communicationsDebugStr==null)
            communicationsDebug = false;
          else
            communicationsDebug = Boolean.parseBoolean(params.get("debug"));
          // These values are persisted so the getters below can read them back when the static
          // fields are null; putString with a null value removes the key instead of storing it.
          SharedPreferences prefs = context.getSharedPreferences(
                  "Session", Context.MODE_PRIVATE);
          SharedPreferences.Editor editor = prefs.edit();
            editor.putString("applicationCode",applicationCode);
          editor.putString("applicationVersion", applicationVersion);
            editor.putString("urlLeapCentral",urlLeapCentral);
          editor.putString("language",language);
          editor.commit();
          DeviceConnection.setContext(context);
          LogDAO logDAO = new LogDAOImp();
          ProfileDAO profileDAO = new ProfileDAOImp();
          // The stored marker defaults to -1 when absent, and any stored value below 3600 triggers
          // the reset. Example: a first install reads -1, so conciliation mode is set false; a
          // stored "3500" sets it true because an earlier version had already run.
          int currentVersion = Integer.parseInt(prefs.getString("currentVersion","-1"));
          int latestVersion = 3600;
          if(latestVersion>currentVersion){
            setInConciliationMode(currentVersion>-1);
            // The new marker is written along with cleared subscriber, account and device password
            // entries, and the log and profile tables are dropped and recreated, so later startups
            // skip this block.
            editor = prefs.edit();
            editor.putString("currentVersion", "3600");
            editor.putString("currentSubscriber", "");
            editor.putString("currentAccount", "");
            editor.putString("devicePassword", "");
            editor.commit();
            logDAO.drop();
            logDAO.create();
            profileDAO.drop();
            profileDAO.create();
          }
          Log.d(TAG,"Version checked...");
          // The hub is created before any module starts; this class's own module startup fetches
          // it again through CommunicationHubSync.getInstance().
          CommunicationHubSync communicationHub = CommunicationHubSync.create(communicationsDebug,applicationCode,urlLeapCentral,jsonRPCMock);
          Proxy proxy = communicationHub.getProxy();
          // Snapshot of the modules still awaited; each callback removes its module, and the
          // outcome is decided when the snapshot becomes empty, independent of later changes to
          // modules.
          final List<Module> modulesOnStartup = new ArrayList<Module>();
          int size = modules.size();
          for(int i = 0;i<size;i++)
          {
              modulesOnStartup.add(modules.get(i));
          }
          // Modules that reported a failure other than code 318; any entry turns the final outcome
          // into startupFailed with code 360.
          final List<Module> modulesFailed = new ArrayList<Module>();
          ModuleManagerDelegate delegateApp = new ModuleManagerDelegate() {
            @Override
            public void startupSuccessful(Module module) {
              Log.d(TAG,"startupSuccessful...");
              Logger.log(0,this, "startupSuccessful(module:\""+module+"\")");
    modulesOnStartup.remove(module);
              // Together with the check in startupFailed, this gives the delegate one final
              // outcome whichever module answers last: a last success after earlier failures
              // reports startupFailed here, and a last critical failure reports it in
              // startupFailed.
              if(modulesOnStartup.isEmpty()) {
                if(modulesFailed.isEmpty()) {
                  try {
                    // The flag is set before getProfileService because that getter throws while it
                    // is false; it is reset below if loading the profile fails.
                    startupFlag = true;
                    ((ProfileServiceImpl)getProfileService()).loadProfile();
                  }catch(LeapException e) {
                      Log.e(TAG,"loadProfile fail "+e.exception);
                      Logger.log(1,this, e.description);
                      startupFlag = false;
                    // Code 367 from loadProfile is passed on to the delegate with the same code;
                    // any other LeapException, and any other exception caught below, is reported
                    // as 360.
                    if(e.code== 367)
                    {
                      LeapError error = new LeapError(367, "LeapMobileLibrary", e);
                      try {
                        delegate.startupFailed(serviceBase.processError(error));
                      } catch (Exception e1) {
                        Logger.log(1,this, e1.toString());
                      }
                    }else {
                      LeapError error = new LeapError(360, "LeapMobileLibrary", e);
                      try {
                        delegate.startupFailed(serviceBase.processError(error));
                      } catch (Exception e1) {
                        Logger.log(1,this, e1.toString());
                      }
                    }
                    return;
                  }catch(Exception e){
                      Log.e(TAG,"loadProfile fail "+e.getMessage());
                      Logger.log(1,this, e.toString());
                      startupFlag = false;
                    LeapError error = new LeapError(360, "LeapMobileLibrary", e);
                    try {
                      delegate.startupFailed(serviceBase.processError(error));
                    } catch (Exception e1) {
                      Logger.log(1,this, e1.toString());
                    }
                    return;
                  }
                  try {
                    // Success is reported only after the profile has loaded; the time elapsed
                    // since ini is printed afterwards.
                    delegate.startupSuccessful();
                    long fin = System.currentTimeMillis()-ini;
                    System.out.println(fin);
                  }catch(Exception e) {
                    Logger.log(1,this, e.toString());
                  }
                }else {
                    // At least one module failed critically, so the caller gets a generic 360
                    // error even though this last module succeeded.
                    Log.e(TAG,"Modules fail ");
                  try {
                    delegate.startupFailed(serviceBase.processError(360));
                  }catch(Exception e) {
                    Logger.log(1,this, e.toString());
                  }
                }
              }
            }

            @Override
            public void startupFailed(Module module, LeapError error) {
              Log.d(TAG,"startupFailed...");

              modulesOnStartup.remove(module);

              // Code 318 counts as non-critical: the module leaves the wait list but is not marked
              // failed, and the completion check below is skipped, so completion waits for a later
              // startupSuccessful from the same module, as this class's own startup sends.
              if(error.code== 318) {
                delegate.startupDetectedNonCriticalError(error);
              }else {
                Log.e(TAG,"startupFailed module "+module.toString()+error.description);
                modulesFailed.add(module);

              // When the failing module is the last one awaited, startup fails with code 360
              // rather than with the module's own error.
              if(modulesOnStartup.isEmpty()) {
                try {
                  Log.e(TAG,"startupFailed modules empty "+module.toString());
                    delegate.startupFailed(serviceBase.processError(360));
                }catch(Exception e) {
                    Logger.log(1,this, e.toString());
                }
                }
              }
            }
           /**UNSUPPORTED operations*/
            @Override
            public void shutdownSuccessful(Module module) {
              throw new UnsupportedOperationException();
            }

            @Override
            public void shutdownFailed(Module module, LeapError error) {
              throw new UnsupportedOperationException();
            }
          };
          // Every module receives the same table, holding the hub proxy under the key "proxy",
          // before its startup call.
          Hashtable<String, Object> dependencies = new Hashtable<String, Object>();
          dependencies.put("proxy",proxy);
          int len = modules.size();
          // Modules start in list order on this thread; this class's own startup calls back
          // synchronously, during the loop, which is why completion is tracked through the
          // snapshot and not by the loop.
          for(int i = 0;i<len;i++)
          {
            Module submodule = modules.get(i);
            submodule.dependencyInjection(dependencies);
            submodule.startup(context,params,jsonRPCMock,delegateApp);
          }
          // The previous default handler is captured so an uncaught exception first shuts the
          // library down and then passes on to whatever handling was already installed.
          final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
          Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
              Log.d(TAG, "@@@ uncaughtException! "+e.getMessage());
              e.printStackTrace();
              shutdown(delegate);
              // shutdown runs on its own thread and clears startupFlag before notifying its
              // delegate; polling once per second waits for that, and an interrupt ends the wait
              // early. If startup never succeeded, the flag is already false and there is no wait.
              while(startupFlag){
                try {
                  Thread.sleep(1000);
                } catch (InterruptedException e1) {
                  e1.printStackTrace();
                  break;
                }
              }
              Log.d(TAG,"@@@ exiting!");
              if(defaultHandler!=null)
                defaultHandler.uncaughtException(t, e);
            }
          });

        }catch(LeapException e) {
            // A LeapException is wrapped through its inner exception, while other exceptions are
            // wrapped directly; both are reported with code 360.
            Log.d(TAG,"LeapException 360"+e.getMessage());
          LeapError error = new LeapError(360, "LeapMobileLibrary", e.exception);
          try {
            delegate.startupFailed(serviceBase.processError(error));
          } catch (Exception e1) {
            Logger.log(1,this, e1.toString());
          }
        }catch(Exception e){
            Log.d(TAG,"LeapException 360"+e.getMessage());
          Logger.log(1,this,e.toString());
          LeapError error = new LeapError(360, "LeapMobileLibrary", e);
          try {
            delegate.startupFailed(serviceBase.processError(error));
          } catch (Exception e1) {
            Logger.log(1,this, e1.toString());
          }
        }
      }
    }.start();
  }

  

  /**
   * Returns at once and runs on a new thread. Each module, this one included, gets a delegate
   * whose callbacks all throw, so module shutdown results are not collected; this class's own
   * shutdown(ModuleManagerDelegate) catches that exception and logs it.
   */
  public void shutdown(final MobileLibraryManagerDelegate delegate) {
    Logger.log(0,this, "shutdown(delegate:\""+delegate+"\")");
    new Thread("shutdown" ) {
      public void run(){
        ModuleManagerDelegate moduleManagerDelegate = new ModuleManagerDelegate() {
          @Override
          public void startupSuccessful(Module module) {
            throw new UnsupportedOperationException();
          }

          @Override
          public void startupFailed(Module module, LeapError error) {
            throw new UnsupportedOperationException();
          }

          @Override
          public void shutdownSuccessful(Module module) {
            throw new UnsupportedOperationException();
          }

          @Override
          public void shutdownFailed(Module module, LeapError error) {
            throw new UnsupportedOperationException();
          }
        };
        // Modules are shut down in registration order before the Shutdown event is sent.
        int len = modules.size();
        for(int i = 0;i<len;i++)
        {
          Module submodule = modules.get(i);
          submodule.shutdown(moduleManagerDelegate);
        }
        try {
          // The Shutdown event carries the current time minus sessionTime, which is the session
          // length in milliseconds while a session is running.
          executeEvent("Shutdown",System.currentTimeMillis()-sessionTime);
          // The database helper is closed only when an instance exists.
          DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance();
          if(dataBaseHelper!=null)
            dataBaseHelper.close();
          try {
            // startupFlag is cleared before the delegate is told, on both the success and failure
            // path, so the service getters refuse further use and the crash handler's wait ends.
            startupFlag = false;
            delegate.shutdownSuccessful();
          } catch (Exception e1) {
            Logger.log(1,this, e1.toString());
          }
        }catch(Exception e){
          // Failure is reported with error code 0 and the caught exception attached.
          Logger.log(1,this,e.toString());
          startupFlag = false;
          ServiceBase serviceBase = new ServiceBase(LocalizedStringBase.getInstance());
          LeapError error = serviceBase.processError(0);
          error.exception = e;
          try {
            delegate.shutdownFailed(error);
          } catch (Exception e1) {
            Logger.log(1,this, e1.toString());
          }
        }
      }
    }.start();
  }

  /**
   * Like each getter below, it throws the code 360 exception unless startup has fully succeeded,
   * then lazily creates one instance per manager and keeps it across shutdown and later startups.
   */
  public LoginServiceImpl getLoginServiceImpl() throws LeapException {
    if(!startupFlag)
    {
      ServiceBase serviceBase = new ServiceBase(LocalizedStringBase.getInstance());
      throw serviceBase.processException(360);
    }
    if(loginServiceImpl==null)
    {
      loginServiceImpl = new LoginServiceImpl();
    }
    return loginServiceImpl;
  }
  public SignupServiceImpl getSignupServiceImpl() throws LeapException {
    if(!startupFlag)
    {
      ServiceBase serviceBase = new ServiceBase(LocalizedStringBase.getInstance());
      throw serviceBase.processException(360);
    }
    if(signupServiceImpl==null)
    {
      signupServiceImpl = new SignupServiceImpl();
    }
    return signupServiceImpl;
  }

  public AccountHandlingService getAccountHandlingService() throws LeapException {
    if(!startupFlag)
    {
      ServiceBase serviceBase = new ServiceBase(LocalizedStringBase.getInstance());
      throw serviceBase.processException(360);
    }
    if(accountHandlingService==null)
    {
      accountHandlingService = new AccountHandlingServiceImpl();
    }
    return accountHandlingService;
  }

  /**
   * Called by the startup delegate right after startupFlag is set, to load the profile; the result
   * is cast there to ProfileServiceImpl, so the created object must keep that type.
   */
  public ProfileService getProfileService() throws LeapException {
    if(!startupFlag)
    {
      ServiceBase serviceBase = new ServiceBase(LocalizedStringBase.getInstance());
      throw serviceBase.processException(360);
    }
    if(profileService==null) {
      profileService = new ProfileServiceImpl();
    }
    return profileService;
  }

  public AppSpecificAnonymousService getAppSpecificAnonymousService() throws LeapException {
    if(!startupFlag)
    {
      ServiceBase serviceBase = new ServiceBase(LocalizedStringBase.getInstance());
      throw serviceBase.processException(360);
    }
    if(appSpecificAnonymousService==null)
    {
      appSpecificAnonymousService  = new AppSpecificAnonymousServiceImpl();
    }
    return appSpecificAnonymousService;
  }

  public AppSpecificNamedService getAppSpecifNamedService() throws LeapException {
    if(!startupFlag)
    {
      ServiceBase serviceBase = new ServiceBase(LocalizedStringBase.getInstance());
      throw serviceBase.processException(360);
    }
    if(appSpecificNamedService==null)
    {
      appSpecificNamedService = new AppSpecificNamedServiceImpl();
    }
    return appSpecificNamedService;
  }

  public AccountAnonymousService getAccountAnonymousService() throws LeapException {
    if(!startupFlag)
    {
      ServiceBase serviceBase = new ServiceBase(LocalizedStringBase.getInstance());
      throw serviceBase.processException(360);
    }
    if(accountAnonymousService==null)
    {
      accountAnonymousService = new AccountAnonymousServiceImpl();
    }
    return accountAnonymousService;
  }

  public AccountNamedService getAccountNamedService() throws LeapException {
    if(!startupFlag)
    {
      ServiceBase serviceBase = new ServiceBase(LocalizedStringBase.getInstance());
      throw serviceBase.processException(360);
    }
    if(accountNamedService==null)
    {
      accountNamedService = new AccountNamedServiceImpl();
    }
    return accountNamedService;
  }

  public SystemWideAnonymousService getSystemWideAnonymousService() throws LeapException {
    if(!startupFlag)
    {
      ServiceBase serviceBase = new ServiceBase(LocalizedStringBase.getInstance());
      throw serviceBase.processException(360);
    }
    if(systemWideAnonymousService==null)
    {
      systemWideAnonymousService = new SystemWideAnonymousServicesImpl();
    }
    return systemWideAnonymousService;
  }

  public SystemWideNamedService getSystemWideNamedService() throws LeapException {
    if(!startupFlag)
    {
      ServiceBase serviceBase = new ServiceBase(LocalizedStringBase.getInstance());
      throw serviceBase.processException(360);
    }
    if(systemWideNamedService==null)
    {
      systemWideNamedService = new SystemWideNamedServicesImpl();
    }
    return systemWideNamedService;
  }

  public UtilityService getUtilityService() throws LeapException {

    if(!startupFlag)
    {
      ServiceBase serviceBase = new ServiceBase(LocalizedStringBase.getInstance());
      throw serviceBase.processException(360);
    }
    if(utilityService==null)
    {
      utilityService = new UtilityServiceImpl();
    }
    return utilityService;
  }

  /**
   * Passed to the EventManager built over the module list; shutdown uses it for the Shutdown
   * event.
   */
  public void executeEvent(String event,Object param)
  {

    eventManager.executeEvent(event,param);
  }

  /**
   * Answered by the QueryManager built over the module list; this class's own handleQuery
   * contributes nothing.
   */
  public Object executeQuery(String query,Object param)
  {
    return queryManager.executeQuery(query,param);
  }

  /**
   * Falls back to the "Session" preferences when the static value is null and caches what it
   * finds; that fallback needs context to be set, and it returns null if neither source has a
   * value.
   */
  public String getApplicationCode() {

    if(applicationCode==null)
    {
      SharedPreferences prefs = context.getSharedPreferences(
              "Session", Context.MODE_PRIVATE);
      applicationCode = prefs.getString("applicationCode",null);
    }
    return applicationCode;
  }

  public String getUrlLeapCentral() {

    if(urlLeapCentral ==null)
    {
      SharedPreferences prefs = context.getSharedPreferences(
              "Session", Context.MODE_PRIVATE);
      urlLeapCentral  = prefs.getString("urlLeapCentral",null);
    }
    return urlLeapCentral ;
  }

  /**
   * Same fallback as getApplicationCode, but the stored string is parsed, so a missing or
   * non-numeric version makes Integer.valueOf throw NumberFormatException.
   */
  public Integer getApplicationVersion() {
    if(applicationVersion ==null)
    {
      SharedPreferences prefs = context.getSharedPreferences(
              "Session", Context.MODE_PRIVATE);
      applicationVersion = prefs.getString("applicationVersion",null);
    }
    return Integer.valueOf(applicationVersion);
  }

  public Context getContext() {

    return context;
  }

  public void setContext(Context context) {
    this.context = context;
  }

  @Override
  public void registerPoisonPill(PoisonPillDelegate poisonPillDelegate) {
    this.poisonPillDelegate=poisonPillDelegate;
  }

  /**
   * Same flag the service getters check: true from startup success until shutdown.
   */
  @Override
  public boolean isInitialized() {
    return startupFlag;
  }

  /**
   * Retorna el idioma del Device
   * @return
   */
  public String getLanguage()
  {
    // Falls back like the other getters but defaults to an empty string, matching what startup
    // stores when no language is given.
    if(language==null)
    {
      SharedPreferences prefs = context.getSharedPreferences(
              "Session", Context.MODE_PRIVATE);
      language= prefs.getString("language","");
    }
    return language;
  }

  @Override
  public void dependencyInjection(Object observables) {
  }

  /**
   * This manager's own module startup never fails critically: without network it reports code 318,
   * which the startup delegate treats as non-critical, and then reports success.
   */
  @Override
  public void startup(Context ctx, Hashtable<String, String> params, JSONRPCClient jsonRPCClient, ModuleManagerDelegate delegate) {
    Logger.log(0,this,"startup()");
    if(!DeviceConnection.networkReachable())
    {
      ServiceBase serviceBase = new ServiceBase(LocalizedStringBase.getInstance());
      LeapError error = serviceBase.processError(318);
      delegate.startupFailed(this.getModule(),error);
      delegate.startupSuccessful(this);
    }else
    {
      // The central region is requested but the result is not used; an exception is only logged,
      // and success is reported either way.
      CommunicationHubSync communicationHub = CommunicationHubSync.getInstance();
      try {
        communicationHub.getLCGlobalAddressingService().getLeapCentralRegion();
        try {
          delegate.startupSuccessful(this);
        } catch (Exception e1) {
          Logger.log(1,this,e1.toString());
        }
      }catch(Exception e)
      {
        Logger.log(1,this,e.toString());
        try {
          delegate.startupSuccessful(this);
        } catch (Exception e1) {
          Logger.log(1,this,e1.toString());
        }
      }
    }
  }

  /**
   * Indica si la app esta en modo
   * de conciliacion
   * @return
   */
  public boolean isConciliationMode()
  {
    // Reads the flag persisted by setInConciliationMode; a missing or empty value counts as false,
    // and the parsed value also refreshes the field.
    SharedPreferences prefs = context.getSharedPreferences(
            "Session", Context.MODE_PRIVATE);
    String sinConciliationModeStr =  prefs.getString("isConciliationMode","false");
    if(sinConciliationModeStr!=null&&sinConciliationModeStr.equals(""))
      sinConciliationModeStr=null;
    if(sinConciliationModeStr==null)
      sinConciliationModeStr="false";
    inConciliationMode= Boolean.parseBoolean(sinConciliationModeStr);
    return inConciliationMode;
  }

  /**
   * Guarda en la sesion si la app esta
   * en modo de conciliacion
   * @param inConciliationMode
   */
  public void setInConciliationMode(boolean inConciliationMode) {
    SharedPreferences prefs = context.getSharedPreferences(
            "Session", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    // Stored as the string "true" or "false" and committed synchronously before the field is
    // updated.
    editor.putString("isConciliationMode",""+inConciliationMode);
    editor.commit();
    this.inConciliationMode = inConciliationMode;
  }

  /**
   * Reports success immediately; a delegate that throws, such as the one shutdown builds, is
   * caught and logged.
   */
  @Override
  public void shutdown(ModuleManagerDelegate delegate) {
    try {
      delegate.shutdownSuccessful(this);
    } catch (Exception e) {
      Logger.log(1,this,e.toString());
    }
  }

  @Override
  public Module getModule() {
    return this;
  }

  /**
   * This module answers no queries.
   */
  @Override
  public Object handleQuery(String query,Object param){
    return null;
  }

  @Override
  public void handleEvent(String event,Object params) {
    Logger.log(0,this,"handleEvent(): "+event);
    // Events are ignored until context has been set by startup or setContext.
    if(context!=null) {
      // A Login event restarts the session clock.
      if (event.equals("Login")) {
        sessionTime = System.currentTimeMillis();
      } else if (event.equals("PoisonPill")) {
        try {
          // The payload must be a list with the subscriber code at index 0 and the account code at
          // index 1; a wrong type or a shorter list throws and is logged.
          List<String> values = (ArrayList<String>)params;
          String subscriberCode = values.get(0);
          String accountCode = values.get(1);

          // Try to use the custom delegate impl of the Poison Pill event
          if (poisonPillDelegate != null) {
            // The custom delegate receives the account first, then the subscriber, and its failure
            // does not stop the built-in handling that follows.
            try {
              poisonPillDelegate.execute(accountCode, subscriberCode);
            } catch (Exception e) {
              Logger.log(1, this, e.toString());
            }
          }

          this.poisonPill(accountCode, subscriberCode);
        } catch (Exception e) {
          Logger.log(1, this, e.toString());
        }
      }
    else if (event.equals("SessionExpired")) {

        // SessionExpired, sent by the expiry thread, only prints a line here.
        System.out.println("close app");
      }
    }
  }
  /**
   * This module defines no database tables of its own, neither for creation nor for update.
   */
  @Override
  public String[] getDBTableCreate() {
    return null;
  }

  @Override
  public String[] getDBTableUpdate() {
    return null;
  }

  public void setTimeoutListener(TimeOutListener timeoutListener)
  {
    this.timeoutListener = timeoutListener;
  }

  /**
   * Entra a la aplicacion
   * @param activity
   */
  public void trackActivityStart(Activity activity)
  {
    Logger.log(0,this,"trackActivityStart() "+activity.getClass().getName());
    Context context = getContext();
    // The previous screen state is kept before refreshing it, because a new session needs the
    // screen to have been on both at the last change and now.
    boolean wasScreenOn = isScreenOn;
    if(context!=null) {
      PowerManager powerManager = (PowerManager) context.getSystemService("power");
      isScreenOn = powerManager.isScreenOn();
    }
    activitiesActives++;
    boolean wasInBackground = inBackground;
    inBackground=false;
    if(context!=null) {
      // Rebuilds the same PendingIntent as trackActivityStop (same action, request code 0 and
      // flags), so the cancel matches and removes any pending timeout alarm.
      Intent intent = new Intent(SOME_ACTION);
      PendingIntent pi = PendingIntent.getBroadcast(MobileLibraryManagerImpl.this.context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
      AlarmManager am = (AlarmManager) MobileLibraryManagerImpl.this.context.getSystemService(Context.ALARM_SERVICE);
      am.cancel(pi);
    }
    // Example: after an expiry, inSession is false, so the next return from background sends
    // SessionStart and restarts the clock; without an expiry, inSession is still true and only
    // EnteredForeground is sent. If the last stop happened with the screen off, wasScreenOn is
    // false and the return is also reported as EnteredForeground.
    if(wasInBackground&&!inSession&&isScreenOn&&wasScreenOn)
    {
       inSession = true;
       sessionTime = System.currentTimeMillis();
       broadcastEvent("SessionStart", sessionTime);
    }else if(wasInBackground)
    {
      broadcastEvent("EnteredForeground", null);
    }


  }

  /**
   * Metodo llamado al salir de la aplicación
   *
   * @param activity
   */
  public void trackActivityStop(Activity activity) {
    Logger.log(0,this,"trackActivityStop() "+activity.getClass().getName());
    Context context = getContext();
    if(context!=null) {
      PowerManager powerManager = (PowerManager) context.getSystemService("power");
      isScreenOn = powerManager.isScreenOn();
    }
    // Background is reached only when the count drops to zero; with two started activities,
    // stopping one keeps the app in foreground.
    activitiesActives--;
    inBackground = (activitiesActives==0);
    if(inBackground) {
      if(activity!=null)
      {
        broadcastEvent("EnteredBackground", null);
        // Example: timeoutInSeconds "300" gives 300000 ms, so the wakeup alarm fires five minutes
        // after the last activity stopped unless a new start cancels it first.
        if(context!=null&&timeoutInSeconds!=null) {
          long timeoutMiliseconds = Long.valueOf(timeoutInSeconds)*1000L;
          Intent intent = new Intent(SOME_ACTION);
          PendingIntent pi = PendingIntent.getBroadcast(MobileLibraryManagerImpl.this.context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
          AlarmManager am = (AlarmManager) MobileLibraryManagerImpl.this.context.getSystemService(Context.ALARM_SERVICE);
          am.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+ timeoutMiliseconds,pi);
        }
      }
    }
  }

  /**
   * Delivers the event synchronously to every module in list order, this one included, on the
   * caller's thread.
   */
  private void broadcastEvent(String event,Object event_info)
  {
    int len = modules.size();
    for(int i = 0;i<len;i++)
    {
      Module submodule = modules.get(i);
      submodule.handleEvent(event,event_info);
    }
  }

  /**
   * Hilo que marca la sesion como expirada si la app sigue en segundo plano
   */
  private Thread event = new Thread("inBackgroundEvent") {
    // Re-checks inBackground, turns sessionTime from a start timestamp into the session length,
    // ends the session so the next start broadcasts SessionStart, and sends SessionExpired with
    // that length.
    public synchronized void run() {
      if(inBackground) {

        Log.d(TAG, "@@@ inBackgroundEvent! ");

          sessionTime = System.currentTimeMillis() - sessionTime;
          inSession = false;
          broadcastEvent("SessionExpired", sessionTime );
      }
    }
  };

  /**
   * Returns either a start timestamp or an elapsed length, depending on whether the current
   * session has expired.
   */
  public long getSessionTime()
  {
    return sessionTime;
  }

    /**
     * Applies a poison pill to the stored profile of subscriberCode; nothing happens when no such
     * profile exists.
     */
    public void poisonPill(String accountCode, String subscriberCode) throws Exception
    {
      Logger.log(0,this,"poisonPill()");
      boolean removeProfile = false;
      ProfileDAO profileDao = new ProfileDAOImp();
      Profile profile = profileDao.find(subscriberCode);
      if(profile != null)
      {
        SubscriberInfoVO subscriberInfo = profile.toSubscriberInfoVO();

        // For system-wide subscribers only the given account and its extensions are removed, and
        // the profile is deleted once no account remains; any other subscriber type deletes the
        // whole profile.
        if(subscriberInfo.subscriberType==SubscriberInfoVO.SYSTEM_WIDE_NAMED||
            subscriberInfo.subscriberType==SubscriberInfoVO.SYSTEM_WIDE_ANONYMOUS)
        {
          SubscribedAccount subscribedAccount = profile.findSubscribedAccount(accountCode);
          if(subscribedAccount!=null)
          {
            profile.subscribedAccounts.remove(subscribedAccount);
            List<Extension> extensions = profile.extensions;
            // Iterating from the end keeps the indices of the extensions not yet visited valid
            // while matching ones are removed.
            for(int i = extensions.size()-1;i>=0;i--) {
              Extension extension = extensions.get(i);
              if(extension.accountCode.equals(accountCode))
              {
                extensions.remove(extension);
              }
            }
          }
          if(profile.subscribedAccounts.isEmpty()) {
            //El subscriber fue desactivado y se debe borrar del perfil
            removeProfile=true;
          }
        }else
        {
          removeProfile=true;
        }
        if(removeProfile) {
          profileDao.remove(subscriberCode);
        }else
        {
          // Example: a profile with accounts A and B receiving a pill for A keeps B, loses A's
          // extensions, and is saved and made active; getProfileService throws if startup has not
          // succeeded, and handleEvent logs that exception.
          profileDao.save(profile);
          ProfileServiceImpl profileService = (ProfileServiceImpl)getProfileService();
          profileService.setActiveProfile(profile);
        }
      }
    }
  /**
   * Reads key-value pairs from the leapconfig.prop asset and needs context to be set; if the asset
   * cannot be opened or read, the error is printed and whatever was loaded so far, possibly
   * nothing, is returned.
   */
  public Properties loadProperties()
  {
    Resources resources = context.getResources();
    AssetManager assetManager = resources.getAssets();
    Properties properties = new Properties();
    try {
      InputStream inputStream = assetManager.open("leapconfig.prop");
      properties.load(inputStream);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return properties;
  }
}
