/*
 * Shows an unpacked HTML bundle in a web view and lets its JavaScript start a subscription
 * purchase. onCreate turns the intent's data URI into the bundle's index page, exposes a
 * WebAppInterface to page script and makes the back key close the screen. When script passes a
 * SKU, the notification callback stores it and, if billing is enabled in resources, builds and
 * initialises a BuySubscriptionHelper with this activity as listener. Once purchased products
 * load, the stored SKU is bought, and activity results the helper does not claim start a
 * SubscribeTask.
 */
package com.nordenia.stencil.app.htmlviewver;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;

import com.google.inject.Inject;
import com.nordenia.jangilmore.phone.salesfactor.R;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.stencil.lib.buy.BuySubscriptionHelper;
import com.nordenia.stencil.lib.buy.BuySubscriptionHelperImpl;
import com.nordenia.stencil.lib.core.account.AccountService;
import com.nordenia.stencil.lib.core.account.entity.MyData;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.resource.htmlviewer.HTML5WebView;
import com.nordenia.stencil.lib.ui.widget.DialogError;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import roboguice.util.RoboAsyncTask;

public class ViewerActivity extends BaseFragmentActivity implements BuySubscriptionHelperImpl.ItemsLoadedListener {

	static final String TAG = com.nordenia.stencil.lib.ui.resource.htmlviewer.ViewerActivity.class.getName();
	private static final String INDEX_FILE = "index.html";
	
	private String custom9;
	private BuySubscriptionHelper subscriptionItemHelper;
	private String sku;
	private boolean useBilling;
	
	@Inject
	private MobileLibraryManager mobileLibraryManager;

	@Inject
	private MessagingModuleManager messagingModuleManager;

	@Inject
	private AccountService myAccountModule;

	@Inject
	AuthenticatorService authenticatorService;
	
	@Inject
	private Application application;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String path = getIntent().getDataString();
		
		custom9 = getIntent().getStringExtra("CUSTOM9");
		path = path.replace(".ziplf", "_zip") + "/" + INDEX_FILE;
		webAppInterface = new WebAppInterface();
		// webNotification is a field initialiser, so it already exists here even though it is
		// declared below onCreate.
		webAppInterface.setNotification(webNotification);
		
		HTML5WebView mWebView = new HTML5WebView(this);
		// Page script reaches processSKU through the global name "Android".
		mWebView.addJavascriptInterface(webAppInterface, "Android");
		mWebView.loadUrl(path);
		setContentView(mWebView.getLayout());
		mWebView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
			  // Only key-down events count, so the back key finishes once per press; returning
			  // false for other keys leaves them to the web view.
			  if (event.getAction() == KeyEvent.ACTION_DOWN) {
				HTML5WebView webView = (HTML5WebView) v;
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
				    finish();
				    return true;
			  	}
			  }
			  
			  return false;
			}				  
		});
	};
	
	private WebAppInterface webAppInterface;
	
	WebAppInterface.WebNotification webNotification = new WebAppInterface.WebNotification() {
		
		@Override
		public void notify(String parameters) {
			// The SKU is kept for purchasedProductsLoaded, which runs later, once the helper has
			// set up billing and loaded purchases.
			ViewerActivity.this.sku = parameters;
			// Billing is on only when the resource string equals "TRUE" exactly, case included;
			// otherwise the SKU is stored and nothing else happens.
			ViewerActivity.this.useBilling = getString(R.string.STENCIL_ENABLE_BILLING).equals("TRUE");
			
			if (useBilling) {
				subscriptionItemHelper = new BuySubscriptionHelperImpl(application, mobileLibraryManager, messagingModuleManager);
				subscriptionItemHelper.setItemsLoadedListener(ViewerActivity.this);
				// checkInitially true makes the helper load inventory and purchases after setup,
				// which is what leads to purchasedProductsLoaded; showToast true lets it report
				// billing errors as toasts.
				subscriptionItemHelper.init(ViewerActivity.this, true, true);
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper claims results of its own purchase flow; any other result goes to the base
		// class and starts a SubscribeTask.
		if (!subscriptionItemHelper.handle(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
			// The task starts itself in its constructor, so the new object need not be kept.
			new SubscribeTask(ViewerActivity.this);
		}
	}
	
	@Override
	public void iabStartedSuccess() {
	}

	@Override
	public void iabStartedFail() {
	}

	@Override
	public void purchasedProductsLoaded() {
		// Buys the SKU most recently passed from the page.
		subscriptionItemHelper.buySubscriptionForSKU(sku);
	}

	@Override
	public void inventoryLoaded() {
	}

    private class SubscribeTask extends RoboAsyncTask<String> {
    	
		private DialogFragment progress;

		public SubscribeTask(Context context) {
			super(context);
			Executor executor = Executors.newSingleThreadExecutor();
			// Runs the task's future at once on a new single-thread executor, so creating the task
			// is what starts it.
			executor.execute(future() );
		}

		@Override
		public String call() throws Exception {
			MyData myNordeniaData = myAccountModule.getMyData();
			// The full name is first and last name joined by one space.
			String name = myNordeniaData.firstName + " " + myNordeniaData.lastName; 
			authenticatorService.setupClearances(myNordeniaData.email, name, custom9, "0");
			return null;
		}

	    @Override
	    protected void onPreExecute(){
	    	progress = MyProgressDialogFragment.newInstance("");
	    	showDialogOnTop(progress);
	    }

		@Override
		protected void onSuccess(String msg) {
			dismissDialogOnTop(progress);
		}

		@Override
		protected void onException(Exception ex) {
			// Dismisses the progress dialog before building the error dialog from the exception
			// message.
			dismissDialogOnTop(progress);
			String title = getContext().getString(R.string.stencil__dialog_Error);
			DialogError.newInstance(getContext(), title, ex.getMessage());
		}
	}
}
