/*
 * Registers the device with Google Cloud Messaging after a subscriber logs in, and caches the id
 * in the "Session" shared preferences. notifyLogin stores the subscriber in a static field and
 * asks getRegistrationId for a cached id. When that returns "", it starts TareaRegistroGCM. The
 * task gets an id from GCM, sends it to the backend, then caches it through setRegistrationId.
 * Building the instance through Guice also adds it to the director's modules.
 */
package com.nordenia.stencil.lib.core.push;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.UtilityServiceImpl;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.director.Module;

import java.io.IOException;

public class PushServiceImpl extends Module implements PushService {
	private static final int PRIORITY = 1;
	@Inject
	private MobileLibraryManager mobileLibrary;

	@Inject
	private Context ctx;

	@Inject
	public PushServiceImpl(DirectorService director, Application app) {
		super(PRIORITY);
		director.addModule(this);

	}
	private static final String EXTENSIONKEY_PUSH_REG_ID = "push_reg_id";
	private static final String EXTENSIONKEY_PUSH_SUBSCRIBER_ID = "push_subscriber_id";
	
	@Override
	public void prepare() {
		
	}

	@Override
	public void executePoissonPill(String SubscriberID) {
		
	}

	/**
	 * Shared by every instance; notifyLogin sets it and getRegistrationId compares it with the
	 * subscriber saved beside the id.
	 */
	private static String SUBSCRIBER_ID="";
	@Override
	public void notifyLogin(String subscriberID) {
		SUBSCRIBER_ID=subscriberID;
		String regID=null;
		try {
			regID=getRegistrationId();
		} catch (LeapException e) {
			
			e.printStackTrace();
		}
		
		if (regID.equals("")){
			TareaRegistroGCM tarea = new TareaRegistroGCM();
			tarea.execute();
		}
	}
	

	@Override
	public String getRegistrationId() throws LeapException {
		
		String subscriber=ctx.getSharedPreferences("Session", 0).getString(EXTENSIONKEY_PUSH_SUBSCRIBER_ID, "");
		// A cached id counts only for the subscriber that was current when it was saved; any other
		// subscriber gets "", so notifyLogin starts a new registration.
		if(!SUBSCRIBER_ID.equals(subscriber)){
			return "";
		}else{
			String registrationID=ctx.getSharedPreferences("Session", 0).getString(EXTENSIONKEY_PUSH_REG_ID, "");			
			return registrationID;
		}
		
	}

	private void setRegistrationId(String reg) throws LeapException {
		String currentSubscriber=mobileLibrary.getProfileService().getCurrentSubscriber();
		ctx.getSharedPreferences("Session", 0).edit().putString(EXTENSIONKEY_PUSH_REG_ID, reg).commit();
		// Saves the profile service's current subscriber beside the id; getRegistrationId later
		// compares it with the subscriber from notifyLogin.
		ctx.getSharedPreferences("Session", 0).edit().putString(EXTENSIONKEY_PUSH_SUBSCRIBER_ID, currentSubscriber).commit();
	}


	private class TareaRegistroGCM extends AsyncTask<Void, Integer, String> {

	
		protected static final String TAG = "TareaRegistroGCM";
		private Exception exception = null;

		public TareaRegistroGCM(){
		}
		
		protected String doInBackground(Void... params) {
			String projecyId=ctx.getResources().getString(R.string.GCM_PROJECT_ID);
			
			String regid = "";
			try {
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(ctx);
				 
				regid = gcm.register(projecyId);
				
				UtilityServiceImpl uService=new UtilityServiceImpl();
				try {
					uService.registerPushToken(regid);
				} catch (LeapException e) {
					exception=e;
				}

				// The id is cached only after the backend accepted it, so a failed upload leaves
				// the cache empty and the next login tries again.
				if (exception == null) {
					try {
						setRegistrationId(regid);
					} catch (LeapException e) {
						exception=e;
						e.printStackTrace();
					}
				}
				
			} catch (IOException ex) {
				exception = ex;
			} catch (Exception ex) {
				exception = ex;
			}
			return regid;
		}
		

		protected void onPostExecute(String result) {
			if (exception != null ) {
				if (exception instanceof LeapException) {
				}
			}
			
		}

	}
	
}
