/*
 * Shows a frameless dialog where the user types a suggestion and sends it to the messages service.
 * The Send button is enabled only while the text box holds text. A click on Send either asks for a
 * purchase or starts a background task. The task shows a progress dialog, sends the text off the
 * UI thread, then logs the result and shows a success or error alert. The Close button hides the
 * keyboard and dismisses the dialog.
 */
package com.nordenia.stencil.lib.ui.suggestions;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;

import com.google.inject.Inject;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.messages.MessagesService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.Utils;

import roboguice.fragment.RoboDialogFragment;

public class SuggestionsDialogFragment extends RoboDialogFragment implements OnClickListener, MyAlertDialogFragment.MyAlertDialogFragmentListener {

	@Inject
	private MessagesService messagesModule;

	@Inject
	private AuthenticatorService authenticatorService;
	
	private EditText bodyEditText;
	private Button sendBtn;
	private Button closeBtn;
	/**
	 * Dialog id passed to both result alerts; the listener callbacks below do nothing with it.
	 */
	private static final int ALERT_SIMPLE = 100;	

	@Inject
	TTAHelper ttaService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__dialogfragment_suggestions, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// With adjust-resize the dialog shrinks when the soft keyboard opens, so the buttons stay
		// visible.
		getDialog().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		super.onViewCreated(view, savedInstanceState);
		bodyEditText = (EditText) view.findViewById(R.id.stencil__suggestions_edit);
		sendBtn = (Button) view.findViewById(R.id.stencil__suggestions_buttonsend);
		closeBtn = (Button) view.findViewById(R.id.stencil__suggestions_buttonclose);
		
	    bodyEditText.addTextChangedListener(new TextWatcher() {
	         public void afterTextChanged(Editable s) {
	         }
	         public void beforeTextChanged(CharSequence s, int start, int count,int after) {
	         }
	         // The length check uses untrimmed text, so spaces alone enable Send, but onClick then
	         // does nothing because it trims.
	         public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	 if (s.length() == 0)
	        		 sendBtn.setEnabled(false);
	        	 else
	        		 sendBtn.setEnabled(true);
	          }  
	    });
	    
		sendBtn.setOnClickListener(this);
		closeBtn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		String body = bodyEditText.getText().toString().trim();
		if (body.length() > 0 && view.equals(sendBtn)) {
			// When validatePurchaseExpiration returns true, the purchase notice is shown and
			// nothing is sent.
			if (authenticatorService.validatePurchaseExpiration())
				BaseFragmentActivity.notifyPurchase();
			else
				new SendSuggestionsTask().execute();
		}
		// The keyboard is hidden before dismissing, while the text box is still attached to the
		// window.
		if (view.equals(closeBtn)) {
			Utils.hideKeyboard(bodyEditText);
			nextActivity();
		}
	}

	private void nextActivity() {
		this.dismiss();
	}

	/**
	 * Each click makes a new task, because an AsyncTask instance can run only once.
	 */
	private class SendSuggestionsTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Result of the service call, written in doInBackground and read in onPostExecute.
		 */
		private boolean send;
		private String bodySuggestions;
		private DialogFragment progress;

		@Override
		protected void onPreExecute() {
			progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__processing));
			showDialogOnTop(progress);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The text is sent untrimmed, unlike the trimmed check in onClick.
			bodySuggestions = bodyEditText.getText().toString();
			send = messagesModule.sendSugesstions(bodySuggestions);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dismissDialogOnTop(progress);

			// On success the suggestion dialog closes first and the thanks alert then appears on
			// its own. On failure this dialog stays open so the text can be retried, and an error
			// is logged.
			if (send) {
				ttaService.sendLog("UseFeature", "SendSuggestion", "", "", "", "");
				nextActivity();
				
				DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE, getString(R.string.stencil__suggestions_sent), getString(R.string.stencil__suggestions_thanks), getString(R.string.stencil__ok), null);
				showDialogOnTop(dialog);
			} else {
				DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE, getString(R.string.stencil__dialog_Error), getString(R.string.stencil__leapcentralerror), getString(R.string.stencil__ok), null);
				showDialogOnTop(dialog);
				ttaService.sendLog("Error", getString(R.string.stencil__leapcentralerror), "Suggestions", "", "", "");


			}
		}
		
		protected final void showDialogOnTop (DialogFragment dialog) {
			// The alert is added to the activity's fragment manager with no tag and no back-stack
			// entry, so it does not depend on this dialog staying open.
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction().add(dialog, null);
			ft.commit();
		}
		
		protected final void dismissDialogOnTop (DialogFragment dialog) {
			dialog.dismiss();
		}
	}
	
	/**
	 * Both alerts only inform, so neither button needs an action.
	 */
	@Override
	public void onPositiveClick(int id) {	
	}
	
	@Override
	public void onNegativeClick(int id) {
	}

}
