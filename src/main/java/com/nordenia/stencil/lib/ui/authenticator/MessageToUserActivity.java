/*
 * Shows the user's pending messages one dialog at a time, then opens the main screen. On resume,
 * if no list is held, doReadMessages shows a progress dialog and asks AuthenticatorService for the
 * messages. Both callbacks store a list (an empty one on failure), reset indexMessage to 0 and
 * call doShowNextMessage. Button clicks then move indexMessage forward or back and call it again
 * until the index reaches the list size. The list is kept in the saved-state bundle, so a restored
 * instance does not fetch it again.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.messaging.api.vo.MessageForUserVO;
import com.nordenia.leaplibrary.messaging.api.vo.MessageForUserVOList;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.authenticator.callback.ReadMessagesToUserCallback;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.menu.FactoryMenu;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageToUserActivity extends BaseFragmentActivity implements MyAlertDialogFragment.MyAlertDialogFragmentListener {

	private static final Logger LOG = LoggerFactory.getLogger(MessageToUserActivity.class);

	/**
	 * Dialog ids: ALERT_READ marks the first message, which has one forward button;
	 * ALERT_READ_BACK marks every later one, which has back and forward buttons.
	 */
	private static final int ALERT_READ = 1;
	private static final int ALERT_READ_BACK = 2;

	@Inject
	private AuthenticatorService authenticatorModule;

	@Inject
	private FactoryMenu factoryMenu;

	private MessageForUserVOList currentMessages;
	/**
	 * Position in currentMessages of the message on screen; a value equal to the size means all
	 * have been read.
	 */
	private int indexMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stencil__activity_main);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mobileLibraryManager.trackActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mobileLibraryManager.trackActivityStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A null list means no read has finished for this instance; once a list is stored, later
		// resumes do not fetch again.
		if (currentMessages == null) {
			doReadMessages();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Object[] objects = (Object[]) savedInstanceState.getSerializable("currentMessages");
		// Nothing saved (messages not read yet): leave null so onResume reads them again
		if (objects == null) {
			return;
		}
		// Rebuilds the list from the saved array, in the same order.
		currentMessages = new MessageForUserVOList();
		for (int i = 0; i < objects.length; i++) {
			currentMessages.add((MessageForUserVO) objects[i]);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			// If the read has not finished, currentMessages is null and size() throws; the catch
			// logs it and nothing is stored, which onRestoreInstanceState treats as "read again".
			MessageForUserVO[] saveCurrentMessages = new MessageForUserVO[currentMessages.size()];
			for (int i = 0; i < currentMessages.size(); i++) {
				saveCurrentMessages[i] = currentMessages.get(i);
			}
			outState.putSerializable("currentMessages", saveCurrentMessages);
		} catch (Exception e) {
			LOG.error("Error saving instance", e);
		}
		super.onSaveInstanceState(outState);
	}
	
	private void doReadMessages() {
		
		final DialogFragment progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__processing));		
		showDialogOnTop(progress);				
		this.authenticatorModule.getMessagesToUser(new ReadMessagesToUserCallback() {
			@Override
			public void readMessagesToUserSuccessful(final MessageForUserVOList messageForUserVOList) {
				// the answers come on the library's thread: the dialogs are handled on the UI thread
				runOnUiThread(new Runnable() { public void run() {
				MessageToUserActivity.this.dismissDialogOnTop(progress);
				currentMessages = messageForUserVOList;				
				indexMessage = 0;
				doShowNextMessage();
				}});
			}

			@Override
			public void readMessagesToUserFailed(LeapError error) {
				runOnUiThread(new Runnable() { public void run() {
				MessageToUserActivity.this.dismissDialogOnTop(progress);
				// A failed read is treated as an empty list: with size 0, doShowNextMessage goes
				// straight to the main activity.
				currentMessages = new MessageForUserVOList();				
				indexMessage = 0;
				doShowNextMessage();
				}});
			}
		});
		
	}
	
	/**
	 * Example with three messages: index 0 shows ALERT_READ with Next; moving forward gives index
	 * 1 with Back/Next, then index 2 with Back/Close. Forward again gives 3, equal to the size,
	 * and the main activity starts. A single message shows Close at once, since index 0 is also
	 * size minus 1.
	 */
	private void doShowNextMessage() {

		// current messages length
		int sizeCurrentMessages = currentMessages.size();
		if (indexMessage == sizeCurrentMessages) {
			// When the metadata lookup gives no intent, the library's MainActivity is used.
			Intent mainIntent = this.loadActivityFromMetadata(MessageToUserActivity.this, "com.nordenia.stencil.MainActivityClass");
		    if (mainIntent == null) {
		    	mainIntent = new Intent(MessageToUserActivity.this, MainActivity.class); 	
		    }				    								    			    
			// The menu's initial item goes in as "option", and finish() keeps this screen off the
			// back stack.
			mainIntent.putExtra("option", factoryMenu.getInitialItem());
			startActivity(mainIntent);
			MessageToUserActivity.this.finish();
		} else {
			String message = currentMessages.get(indexMessage).getMessageText();
			if (indexMessage == 0) {
				String buttonNextLabel = indexMessage == sizeCurrentMessages - 1 ? getString(R.string.stencil__close)
						: getString(R.string.stencil__next);
				DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_READ,
						getString(R.string.stencil__authenticator_gotmessages), message, buttonNextLabel, null);
				showDialogOnTop(dialog);
			} else {
				String buttonBackLabel = getString(R.string.stencil__back);
				String buttonNextLabel = getString(R.string.stencil__next);
				if (indexMessage == sizeCurrentMessages - 1) {
					buttonNextLabel = getString(R.string.stencil__close);
				}
				DialogFragment dialogBack = MyAlertDialogFragment.newInstance(ALERT_READ_BACK,
						getString(R.string.stencil__authenticator_gotmessages), message, buttonBackLabel,
						buttonNextLabel);
				showDialogOnTop(dialogBack);
			}
		}
	}
	
	@Override
	public void onPositiveClick(int id) {
		// For ALERT_READ the only button moves forward; for ALERT_READ_BACK the positive button is
		// the back one, matching the label order given to newInstance.
		if (id == ALERT_READ) {
			indexMessage++;
			doShowNextMessage();
		} else if (id == ALERT_READ_BACK) {
			indexMessage--;
			doShowNextMessage();
		}
	}

	@Override
	public void onNegativeClick(int id) {
		// The negative button of ALERT_READ_BACK carries the Next/Close label, so it moves
		// forward.
		if (id == ALERT_READ_BACK) {
			indexMessage++;
			doShowNextMessage();
		}
	}
	
	@Override
	public DrawerLayout getDrawerLayout() {
		// We have not drawer menu
		return null;
	}

}
