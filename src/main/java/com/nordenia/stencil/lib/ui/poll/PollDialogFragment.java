/*
 * Shows one poll from the polls service in a frameless dialog and sends the user's vote.
 * onViewCreated fetches and sorts the poll, then builds check boxes for multiple choice or radio
 * buttons otherwise, each with an optional text box. The maps from option to widget are shared by
 * the builders, the selection listeners, validateAnswers and the vote task, so the poll and maps
 * must be set up before any of them run. A vote click checks the purchase state, then that
 * something is selected, then runs the background send. The outcome is a sent confirmation or an
 * error alert; with no poll, the dialog simply dismisses itself.
 */
package com.nordenia.stencil.lib.ui.poll;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.polls.PollsService;
import com.nordenia.stencil.lib.core.polls.entity.Poll;
import com.nordenia.stencil.lib.core.polls.entity.PollOption;
import com.nordenia.stencil.lib.core.polls.entity.PollOptionAnswer;
import com.nordenia.stencil.lib.ui.fragment.BaseDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class PollDialogFragment extends BaseDialogFragment implements View.OnClickListener{

	/**
	 * Compared with poll.multipleChoice; any other value takes the radio path. validateAnswers
	 * tests the literal 1 instead, so changing this value means changing that test too.
	 */
	private static final int MULTIPLE_CHOICE = 1;
	/**
	 * Kind passed as the first argument to both error alerts.
	 */
	private static final int ALERT_SIMPLE = 1;

	private Button voteBtn, closeBtn;
	private TextView bodyTxtView;
	/**
	 * Only one of checks or radios is filled for a given poll, chosen by multipleChoice; the other
	 * stays null.
	 */
	private HashMap<PollOption, CheckBox> checks;
	private HashMap<PollOption, RadioButton> radios;
	/**
	 * Holds only options with showTextBox, so each edits.get here is reached only after that flag
	 * is checked.
	 */
	private HashMap<PollOption, EditText> edits;
	private Poll poll;
	private LinearLayout layout_2;

	@Inject
	private PollsService pollsModule;
	@Inject
	AuthenticatorService  authenticatorService;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        // Theme 0 keeps the default theme for the frameless style.
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.stencil__dialogfragment_polls, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		bodyTxtView = (TextView) view.findViewById(R.id.stencil__poll_textbody);
		voteBtn = (Button) view.findViewById(R.id.stencil__poll_buttonvote);
		// Stays off until a selection listener or text watcher turns it on.
		voteBtn.setEnabled(false);
		closeBtn = (Button) view.findViewById(R.id.stencil__poll_buttonclose);
		layout_2 = (LinearLayout) view.findViewById(R.id.stencil__poll_layout);

		// retrievePoll also stores the poll field, which createLayout and bodyTxtView need next.
		if(retrievePoll() != null){
			
			createLayout();

			bodyTxtView.setText(poll.body);
			voteBtn.setOnClickListener(this);
			closeBtn.setOnClickListener(this);
		} else 
			nextActivity();
	}

	/**
	 * Sorts poll.pollOptions in place, so every later loop and the built widgets follow the sorted
	 * order.
	 */
	private Poll retrievePoll(){
		poll = pollsModule.findPolls();
		if(poll != null){
			Collections.sort(poll.pollOptions, new Comparator<PollOption>() {
				@Override
				public int compare(PollOption o1, PollOption o2) {
					// Ascending by sequence: sequences 3, 1, 2 become 1, 2, 3, and equal sequences
					// keep their order because Collections.sort is stable.
					return o1.sequence > o2.sequence? 1 : o1.sequence < o2.sequence ? -1 : 0;
				}
			});
		}
		return poll;
	}

	@Override
	public void onClick(View view) {

		if(view.equals(voteBtn)){
			
			// A true result notifies about the purchase and sends nothing.
			if(authenticatorService.validatePurchaseExpiration()){
	    		BaseFragmentActivity.notifyPurchase();
	    	}
			else{
				if(validateAnswers()){
					// A new task for each click, since one AsyncTask instance can run only once.
					new votePollsTask().execute();
				}else {
					
					DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE, getString(R.string.stencil__dialog_Error), getString(R.string.stencil__polls_empty_answwer), getString(R.string.stencil__ok), null);
		    		// Plain commit is used because a click arrives while the fragment is active
		    		// and its state is not yet saved.
		    		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction().add(dialog, (String)null);
		    		ft.commit();
				}
			}
			
		}else if(view.equals(closeBtn)){
			nextActivity();
		}
	}


	/**
	 * Shows a progress dialog, sends the selected options in the background, then shows either the
	 * sent confirmation or an error.
	 */
	private class votePollsTask extends AsyncTask<Void, Void, Void> {

		private DialogFragment progress;
		private boolean sent;
		@Override
		protected void onPreExecute() {
			progress = MyProgressDialogFragment.newInstance(((getString(R.string.stencil__processing))));
			showDialogOnTop(progress);
		}

		@Override
		protected Void doInBackground(Void... params) {

			// optionIds gets every selected option, while optionsAnswer gets only the selected
			// options that have a text box, with that box's text.
			ArrayList<String> optionIds = new ArrayList<String>();
			ArrayList<PollOptionAnswer> optionsAnswer = new ArrayList<PollOptionAnswer>();

			if(poll.multipleChoice == MULTIPLE_CHOICE){
				for(PollOption option : poll.pollOptions){
					CheckBox check = checks.get(option);
					if(check.isChecked()){
						optionIds.add(option.id);
						if(option.showTextBox){
							PollOptionAnswer pollOptionAnswer = PollOptionAnswer.create(option.id, edits.get(option).getText().toString());
							optionsAnswer.add(pollOptionAnswer);
						}
					}
				}
			} else {
				for(PollOption option : poll.pollOptions){
					RadioButton radio = radios.get(option);
					if(radio.isChecked()){
						optionIds.add(option.id);
						if(option.showTextBox){
							PollOptionAnswer pollOptionAnswer = PollOptionAnswer.create(option.id, edits.get(option).getText().toString());
							optionsAnswer.add(pollOptionAnswer);
						}
					}
				}
			}
			
			// Stored in a field so onPostExecute can choose between the success and error dialogs.
			sent = pollsModule.answerPoll(poll, optionIds, optionsAnswer);



			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Dismissed before the isAdded check so the progress dialog is taken down even when
			// this dialog is gone.
			dismissDialogOnTop(progress);
			// the poll was closed, or made again, while the vote was sent
			if(!isAdded()) return;
			if(sent) showSentPollDialog();
			else{
				DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE, getString(R.string.stencil__dialog_Error), getString(R.string.stencil__leapcentralerror), getString(R.string.stencil__ok), null);
				showDialogOnTop(dialog);
			}
		}

		protected final void showDialogOnTop(DialogFragment dialog) {
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction().add(dialog, (String)null);
			// Allowing state loss because onPostExecute can run after the activity has saved its
			// state.
			ft.commitAllowingStateLoss();
		}

		protected final void dismissDialogOnTop(DialogFragment dialog) {
			// one of a screen made again since (the device turned) went with that screen
			if(dialog.isAdded())
				dialog.dismissAllowingStateLoss();		
		}
	}

	private void createLayout(){
		if(poll.multipleChoice == MULTIPLE_CHOICE)
			createChecks();
		else 
			createRadios();

	}

	/**
	 * Builds a vertical column of radio buttons, placing each option's text box right under its
	 * button, then wires the selection listeners.
	 */
	private void createRadios(){

		radios = new HashMap<PollOption, RadioButton>();
		edits = new HashMap<PollOption, EditText>();	

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		ViewGroup.LayoutParams paramEdit = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		RadioButton iradio;
				
		EditText iedit;
		Context context = getActivity();

		LinearLayout linearRadios = new LinearLayout(context);
		// Full width so the text boxes inside can stretch across the dialog.
		linearRadios.setLayoutParams(paramEdit);
		linearRadios.setOrientation(LinearLayout.VERTICAL);

		for (final PollOption option : poll.pollOptions) {

			iradio = new RadioButton(context);
			iradio.setLayoutParams(params);

			if(option.showTextBox){
					
				iedit = new EditText(context);
				iedit.setTextAppearance(context, R.style.Stencil_Polls_Text);

				iedit.setLayoutParams(paramEdit);
				iedit.setTextColor(Color.WHITE);
				iedit.setTag(option.id);

				iradio.setText(option.body);
				iradio.setTextColor(Color.WHITE);
				iradio.setTag(option.id);

				linearRadios.addView(iradio);
				linearRadios.addView(iedit);

				// Disabled until its own radio is picked; setEnableRadio turns it on.
				iedit.setEnabled(false);
				iedit.setFocusable(false);
				iedit.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// With a text option picked, the vote is allowed only while its box holds
						// at least one character.
						if(s.length() > 0)
							voteBtn.setEnabled(true);
						else
							voteBtn.setEnabled(false);
					}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						
					}
					@Override
					public void afterTextChanged(Editable s) {
						
					}
				});


				edits.put(option, iedit);

			}else {

				iradio.setText(option.body);
				iradio.setTextColor(Color.WHITE);
				iradio.setTag(option.id);
				linearRadios.addView(iradio, params);

			}

			radios.put(option, iradio);
		}

		// Listeners are wired after every radio is in the map, since each listener walks all of
		// them.
		layout_2.addView(linearRadios);
		prepareRadiosListeners();
	}
	
	/**
	 * The radios sit in a plain LinearLayout rather than a RadioGroup, so picking one does not
	 * uncheck the others by itself. These listeners do it, clearing the other options' text boxes
	 * as well.
	 */
	private void prepareRadiosListeners(){
		Collection<RadioButton> radioButtons = radios.values();
		final Collection<RadioButton> radioButtonsFinal = radioButtons;
		for (final RadioButton rb : radioButtons) {
			rb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					rb.setChecked(true);
					for (RadioButton rb2 : radioButtonsFinal){
						if (rb != rb2) {
							rb2.setChecked(false);
							clearRadioEditField(rb2);
						}
					}
					// Picking "Other" with a text box disables vote until text is typed; picking a
					// plain option enables it at once.
					setEnableRadio(rb);
				}
			});
		}
	}


	/**
	 * Empties and locks the text box of the given radio's option, if that option has one.
	 */
	private void clearRadioEditField(RadioButton rb){

		for (PollOption option : poll.pollOptions) {
			RadioButton radio = radios.get(option);
			if(rb == radio && option.showTextBox){
				edits.get(option).setText("");
				edits.get(option).setEnabled(false);
				edits.get(option).setFocusable(false);
			}
		}
	}
	
	private void setEnableRadio(RadioButton rb){
		
		for (PollOption option : poll.pollOptions) {
			RadioButton radio = radios.get(option);
			if(rb == radio){
				if(option.showTextBox){
					edits.get(option).setEnabled(true);
					edits.get(option).setFocusableInTouchMode(true);
					edits.get(option).setFocusable(true);
					voteBtn.setEnabled(false);
				}else voteBtn.setEnabled(true);
			}
		}
	}


	/**
	 * Builds a vertical column of check boxes, each followed by its option's text box, then wires
	 * the change listeners.
	 */
	private void createChecks(){

		checks = new HashMap<PollOption, CheckBox>();
		edits = new HashMap<PollOption, EditText>();

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		ViewGroup.LayoutParams paramEdit = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		CheckBox icheck;
		
		EditText iedit;
		Context context = getActivity();
		
		LinearLayout linearChecks = new LinearLayout(context);
		linearChecks.setLayoutParams(paramEdit);
		linearChecks.setOrientation(LinearLayout.VERTICAL);

		for (final PollOption option : poll.pollOptions) { 	

			icheck = new CheckBox(context);
			icheck.setLayoutParams(params);

			if(option.showTextBox){
				
				iedit = new EditText(context);
				iedit.setTextAppearance(context, R.style.Stencil_Polls_Text);
				
				iedit.setLayoutParams(paramEdit);
				iedit.setTextColor(Color.WHITE);
				iedit.setTag(option.id);

				icheck.setText(option.body);
				icheck.setTextColor(Color.WHITE);
				icheck.setTag(option.id);

				linearChecks.addView(icheck);
				linearChecks.addView(iedit);

				iedit.setEnabled(false);
				iedit.setFocusable(false);
				
				iedit.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						if(s.length() > 0)
							voteBtn.setEnabled(true);
						else
							voteBtn.setEnabled(false);
					}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						
					}
					@Override
					public void afterTextChanged(Editable s) {
						
					}
				});

				edits.put(option, iedit);

			} else {
				icheck.setText(option.body);

				icheck.setTextColor(Color.WHITE);
				icheck.setTag(option.id);				

				linearChecks.addView(icheck, params);
			}

			checks.put(option, icheck);
		}

		layout_2.addView(linearChecks);
		prepareCheksListeners();
	}
	
	/**
	 * On each change, an unchecked box has its text cleared and vote turned off. Then every
	 * checked box re-applies setEnableCheck, so the vote button ends in the state set by the last
	 * checked box visited in the map's order. Fields other than the changed one lose focus.
	 */
	private void prepareCheksListeners(){
		Collection<CheckBox> checksButtons = checks.values();
		final Collection<CheckBox> checksButtonsFinal = checksButtons;
		for (final CheckBox cb : checksButtons) {
			cb.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					
					if(!isChecked){
						clearCheckEditField(cb);
						voteBtn.setEnabled(false);
					}
					
					for(CheckBox cb2: checksButtonsFinal){
						if(cb2.isChecked())
							setEnableCheck(cb2);
						if(cb != cb2)
							disableCheckEditField(cb2);
					}
				} 
			});
		}
	}

    /**
     * Empties and locks the text box of the given check box's option, if it has one.
     */
    private void clearCheckEditField(CheckBox cb){

		for (PollOption option : poll.pollOptions) {
			CheckBox check = checks.get(option);
			if(cb == check && option.showTextBox){
				edits.get(option).setText("");
				edits.get(option).setEnabled(false);
				edits.get(option).setFocusable(false);
			}
		}
	}
    
    /**
     * Only drops focus; the text and enabled state stay as they are.
     */
    private void disableCheckEditField(CheckBox cb){
    	
		for (PollOption option : poll.pollOptions) {
			CheckBox check = checks.get(option);
			if(cb == check && option.showTextBox)
				edits.get(option).clearFocus();
		}
    }
	
	/**
	 * A checked option with an empty text box gets focus and blocks the vote; a checked plain
	 * option, or one whose box has text, allows it.
	 */
	private void setEnableCheck(CheckBox cb){
		
		for (PollOption option : poll.pollOptions) {
			CheckBox check = checks.get(option);
			if(cb == check && check.isChecked()){
				// an empty text box must be filled before voting
				if(option.showTextBox && edits.get(option).getText().length() < 1){
					edits.get(option).setEnabled(true);
					edits.get(option).setFocusableInTouchMode(true);
					edits.get(option).setFocusable(true);
					edits.get(option).requestFocus();
					voteBtn.setEnabled(false);
				}
				else voteBtn.setEnabled(true);
			}
		}
	}

	/**
	 * The confirmation is shown before this dialog is removed, with state loss allowed because
	 * this runs from the task's completion.
	 */
	private void showSentPollDialog(){
		SentPollDialogFragment sentDialog = new SentPollDialogFragment();
		showDialogOnTop(sentDialog);
		dismissAllowingStateLoss();
	}
	
	private void nextActivity() {
		dismiss();
	}

	/**
	 * True as soon as any widget of the active kind is checked; the text boxes are not checked
	 * here, so the vote button's enabled state covers them.
	 */
	private boolean validateAnswers(){

		if(poll.multipleChoice == 1){
			for(PollOption option : poll.pollOptions){
				CheckBox check = checks.get(option);
				if(check.isChecked())
					return true;
			}
		}
		
		else{
			for(PollOption option : poll.pollOptions){
				RadioButton radio = radios.get(option);
				if(radio.isChecked())
					return true;
			}
		}

		return false;
	}

	/**
	 * Picks a background by sequence modulo 15. Sequence 16 gives remainder 1 and bkg_01, and 30
	 * gives 0 and bkg_15; a negative sequence matches no case and returns 0.
	 */
	private int retrieveBkgPoll(int sequence){

		int resId = 0;

		switch(sequence%15){
		case 0: resId = R.drawable.stencil__poll_answer_bkg_15; break;
		case 1: resId = R.drawable.stencil__poll_answer_bkg_01; break;
		case 2: resId = R.drawable.stencil__poll_answer_bkg_02; break;
		case 3: resId = R.drawable.stencil__poll_answer_bkg_03; break;
		case 4: resId = R.drawable.stencil__poll_answer_bkg_04; break;
		case 5: resId = R.drawable.stencil__poll_answer_bkg_05; break;
		case 6: resId = R.drawable.stencil__poll_answer_bkg_06; break;
		case 7: resId = R.drawable.stencil__poll_answer_bkg_07; break;
		case 8: resId = R.drawable.stencil__poll_answer_bkg_08; break;
		case 9: resId = R.drawable.stencil__poll_answer_bkg_09; break;
		case 10: resId = R.drawable.stencil__poll_answer_bkg_10; break;
		case 11: resId = R.drawable.stencil__poll_answer_bkg_11; break;
		case 12: resId = R.drawable.stencil__poll_answer_bkg_12; break;
		case 13: resId = R.drawable.stencil__poll_answer_bkg_13; break;
		case 14: resId = R.drawable.stencil__poll_answer_bkg_14; break;
		case 15: resId = R.drawable.stencil__poll_answer_bkg_15; break;
		}

		return resId;

	}
}
