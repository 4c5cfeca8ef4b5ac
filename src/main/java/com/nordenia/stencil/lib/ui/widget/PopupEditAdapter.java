/*
 * An EditText that the user cannot type into and that instead offers a choice: on focus or on a
 * touch release it hides the keyboard and opens either a StateSelectionDialogFragment built from a
 * ListAdapter, a PopupWindow list of PopUpMenuItem entries, or an alert message when neither
 * source is usable. A picked option is written into the field and reported through whichever
 * listener matches the source. Typing is blocked by swapping a rejecting InputFilter in and out,
 * so every programmatic setText must run between enableInput and disableInput. The isDialogVisible
 * flag keeps a second picker from opening while one is on screen, and each picker path clears it
 * when it closes.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;

import com.nordenia.networkbuilder.ui.cashcarry.StateSelectionDialogFragment;
import com.nordenia.partyplanning.core.checkout.entity.PopUpMenuItem;
import com.nordenia.stencil.lib.R;

/**
 * A variant of EditText that shows a dialog of options when clicked. Mimic the
 * behavior of a Spinner: only a selected option is the valid text.
 */
public class PopupEditAdapter extends PopupEditText implements PopupMenu.OnMenuItemClickListener,
		AdapterView.OnItemClickListener {

	private InputFilter[] emptyInputFilter = new InputFilter[] {};
	/**
	 * Rejects every edit. Example: typing "a" over the empty range returns "", so nothing is
	 * inserted; deleting "x" at range 3..4 gives an empty src, so the filter returns dest's "x"
	 * and the text stays. The field is null exactly while this filter is installed on the view.
	 */
	private InputFilter[] savedInputFilters = new InputFilter[] { new InputFilter() {
		public CharSequence filter(CharSequence src, int start, int end, Spanned dest,
				int dstart, int dend) {
			return (src.length() < 1) ? dest.subSequence(dstart, dend) : "";
		}
	} };
	private OnItemSelectedListener onItemSelectedListener;
	private OnMenuItemClickListener onMenuItemClickListener;
	private OnPopUpItemClickListener onPopUpItemClickListener;
	private ListAdapter adapter;
	private StateSelectionDialogFragment dialog;
	private boolean isDialogVisible;
	/**
	 * Holds a position in the adapter, not in the popup array; the popup path records idPopUp
	 * instead.
	 */
	private int optionSelected = -1; //by default there are no options selected.
	/**
	 * A non-empty message makes a touch show this message instead of the picker.
	 */
	private String disabledMessage = "";
	/**
	 * Forces showDialog to build a new fragment on its next run; setAdapter sets it and nothing
	 * shown here clears it.
	 */
	private boolean adapterHasChanged;
	private boolean popUpMenuHasChanged;
	private PopupMenu popupMenu;
	PopUpMenuItem[] array;
	private String idPopUp;

	public PopupEditAdapter(Context context) {
		super(context);
	}

	public PopupEditAdapter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PopupEditAdapter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Interface used to listen for option selection actions.
	 */
	public interface OnItemSelectedListener {
		/**
		 * Notification of a selection.
		 * 
		 * @param position
		 *            Position of the option selected
		 */
		public void notifySelection(int position);
	}

	public interface OnMenuItemClickListener {
		/**
		 * Notification of a selection.
		 * 
		 * @param view
		 *            View
		 * @param itemId
		 *            Id of the MenuItem selected
		 */
		public void onMenuItemClick(View view, int itemId);
	}

	/**
	 * Interface used to listen for option selection actions.
	 */
	public interface OnPopUpItemClickListener {
		/**
		 * Notification of a selection.
		 * 
		 * @param view
		 *            View
		 * @param item
		 *            menuItem selected
		 * @param position
		 *            Position of the item selected
		 */
		public void onPopUpItemClick(View view, PopUpMenuItem item ,int position);
	}

	/**
	 * Register a callback to be invoked when an option is selected.
	 * 
	 * @param onItemSelectedListener
	 *            The callback that will run
	 */
	public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
		this.onItemSelectedListener = onItemSelectedListener;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
		this.onMenuItemClickListener = onMenuItemClickListener;
	}
	
	public void setPopUpMenuHasChanged(boolean popUpMenuHasChanged) {
		this.popUpMenuHasChanged = popUpMenuHasChanged;
	}
	
	public void setOnPopUpItemClickListener(OnPopUpItemClickListener onPopUpItemClickListener) {
		this.onPopUpItemClickListener = onPopUpItemClickListener;
	}

	public String getIdPopUp() {
		return idPopUp;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// Gaining focus blocks typing and opens the picker; losing focus takes the blocking filter
		// off.
		if (focused) {
			disableInput();
			showDialog();
		} else {
			enableInput();
		}
	}

	@Override
	public boolean performClick() {
		// The click is still dispatched to listeners, but true is returned whatever they do.
		super.performClick();
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		// Every touch event is consumed, so the default EditText cursor and keyboard handling
		// never runs. Only ACTION_UP on an enabled view acts, and the disabled message decides
		// which dialog appears.
		if (isEnabled() && disabledMessage.length()==0 && event.getAction() == MotionEvent.ACTION_UP) {
			showDialog();
		}
		else
			if (isEnabled() && disabledMessage.length()>0 && event.getAction() == MotionEvent.ACTION_UP) 
			 showDisabledDialog();
			 
		
		return true;
	}
	
	//methods related to the selected option

	/**
	 * @return The position of the selected option, or -1 if no option is selected
	 */
	public int getOption() {
		return optionSelected;
	}

	/**
	 * @param which
	 *            The position of the option to be selected, or -1 to reset the
	 *            selection.
	 */
	public void setOption(int which) {
		// The adapter supplies the text for a position, so it must be set first. Any other
		// position outside the adapter's range fails in getItem.
		if (adapter == null) {
			throw new IllegalStateException("Don't call setOption without an adapter");
		}
		// setText runs through the view's input filters, so the blocking filter is lifted for this
		// one write and put back right after.
		enableInput();
		if (which == -1)
			setText("");
		else
			setText(adapter.getItem(which).toString());

		disableInput();
		optionSelected = which;
	}

	/**
	 * Sets the list of options to display.
	 * 
	 * @param adapter
	 */
	public void setAdapter(ListAdapter adapter) {
		// Swapping the data while the fragment shows it is refused; otherwise the flag makes the
		// next showDialog build a fresh fragment.
		if (isDialogVisible) {
			throw new IllegalStateException("Don't call setAdapter when the dialog is show");
		}
		adapterHasChanged = true;
		this.adapter = adapter;
	}
	
	public void setdisabledMessage(String message) 
	  {
		disabledMessage=message;	  
	  }

	private void showDialog() {
		if (!isDialogVisible) {
			try {
				//If keyboard is showed, we hide it
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
				isDialogVisible = true;
				// dialog stays null unless the adapter branch runs, so the popup and alert
				// branches run again on every call.
				if (adapterHasChanged || dialog == null) {
					String father = (String) this.getTag();
					// Branch order matters: a non-empty adapter wins over a popup list, and the
					// alert is the fallback.
					if(adapter!=null && adapter.getCount()>0){
						// Throws ClassCastException if the context is not a FragmentActivity; the
						// catch below then clears the flag.
						FragmentActivity activity = (FragmentActivity) getContext();
						dialog = StateSelectionDialogFragment.newInstance(adapter, stateSelectedListener);
						FragmentManager fm = activity.getSupportFragmentManager();
						dialog.show(fm, "states");
					}else if(popUpMenuHasChanged){
						Rect location = locateView(this);
						// Anchors the popup under the field. Example: a field at screen (40, 200)
						// sized 300x50 gives left 40 and bottom 250, so the popup opens at (40,
						// 250).
						changeStatusPopUp.showAtLocation(this, Gravity.TOP | Gravity.LEFT, location.left, location.bottom);
						// Cleared at once because no dismiss callback here resets it when the
						// popup closes.
						isDialogVisible = false;
					} else {
						String s;
						// The view's tag doubles as the alert text. The string resource is used
						// only when there is neither an adapter nor a tag.
						if (adapter == null && father == null)
							s = getContext().getString(R.string.stencil__data_download);
						else
							s = father;

						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
						alertDialogBuilder.setMessage(s).setCancelable(false)
								.setPositiveButton(getContext().getString(R.string.stencil__ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// The alert cannot be cancelled, so only this button
										// clears the flag.
										isDialogVisible = false;
										dialog.cancel();
									}
								});

						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();
					}
				}
			} catch (Exception e) {
				isDialogVisible = false;
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the view's bounds in screen coordinates, or null when the view is null or its
	 * on-screen location cannot be read.
	 */
	public static Rect locateView(View v) {
	    int[] loc_int = new int[2];
	    if (v == null) return null;
	    try {
	        v.getLocationOnScreen(loc_int);
	    } catch (NullPointerException npe) {
	        //Happens when the view doesn't exist on screen anymore.
	        return null;
	    }
	    Rect location = new Rect();
	    location.left = loc_int[0];
	    location.top = loc_int[1];
	    location.right = location.left + v.getWidth();
	    location.bottom = location.top + v.getHeight();
	    return location;
	}
	
	/**
	 * Dialogo para mostrar los mensajes de errores
	 */
	private void showDisabledDialog() 
	{
		FragmentActivity activity = (FragmentActivity) getContext();
	    DialogError.newInstance(activity,disabledMessage);
	}

	/**
	 * Disables keyboard input (makes non-editable)
	 */
	private void disableInput() {
		// A null field means the blocking filter is already installed, so repeated calls do
		// nothing.
		if (savedInputFilters != null) {
			setFilters(savedInputFilters);
			savedInputFilters = null;
		}
	}

	/**
	 * Enables keyboard input (makes editable)
	 */
	private void enableInput() {
		if (savedInputFilters == null) {
			// Keeps the blocking filter that is now on the view, so disableInput can restore
			// exactly it.
			savedInputFilters = getFilters();
			setFilters(emptyInputFilter);
		}
	}

	/**
	 * Bridges interaction between the dialog and this class.
	 */
	private class InternalListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Picking the option that is already selected changes nothing and sends no
			// notification.
			if (optionSelected != which) {
				enableInput();
				setText(adapter.getItem(which).toString());
				disableInput();
				optionSelected = which;
				if (onItemSelectedListener != null)
					onItemSelectedListener.notifySelection(which);
			}
			isDialogVisible = false;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			isDialogVisible = false;
		}
	}

	private StateSelectionDialogFragment.OnStateSelectedListener stateSelectedListener = new StateSelectionDialogFragment.OnStateSelectedListener() {
		@Override
		public void notifyStateSelection(int position) {
			// Reselecting the current position skips the text and listener, but focus still moves
			// on below.
			if (optionSelected != position) {
				enableInput();
				setText(adapter.getItem(position).toString());
				disableInput();
				optionSelected = position;
				if (onItemSelectedListener != null)
					onItemSelectedListener.notifySelection(position);
			}
			isDialogVisible = false;
			// Moves focus to the next view below so the form continues; if nothing lies below,
			// focus stays here.
			View nextView = focusSearch(View.FOCUS_DOWN);
			if (nextView != null)
				nextView.requestFocus();
		}

		@Override
		public void notifyDismiss() {
			isDialogVisible = false;
		}
	};

	private InternalListener internalListener = new InternalListener();

	/**
	 * Removing hasClearButton to use the pop up always
	 * @return boolean
	 */
	@Override
	protected boolean hasClearButton() {
		return false;
	}

	ListView mListViewStates;
	
	/**
	 * Sets an list with popUp items
	 * @param array
	 */
	public void setPopUpMenu(PopUpMenuItem[] array){
		// Each call builds a new PopupWindow and list, replacing any earlier one.
		LayoutInflater layoutInflater 
         = (LayoutInflater)getContext()
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
       View layout = layoutInflater.inflate(R.layout.stencil__dialogfragment_states, null);  
       
        changeStatusPopUp = new PopupWindow(getContext());
	   	changeStatusPopUp.setContentView(layout);
	   	changeStatusPopUp.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	   	changeStatusPopUp.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
	   	changeStatusPopUp.setFocusable(true);
	   	changeStatusPopUp.setBackgroundDrawable(new BitmapDrawable());
	   	
	   	// ArrayAdapter shows each item's toString in the popup rows.
	   	ArrayAdapter<PopUpMenuItem> adapterCountries = new ArrayAdapter<PopUpMenuItem>(getContext(), R.layout.popup_item, array);
	   	mListViewStates 
	         = (ListView)layout.findViewById(R.id.lv_states);
	   	mListViewStates.setAdapter(adapterCountries);
	   	mListViewStates.setOnItemClickListener(this);
	   	// Lets showDialog choose the popup path, which it does only when the adapter is null or
	   	// empty.
	   	popUpMenuHasChanged = true;
	   	this.setEnabled(true);
	   	this.array = array;
	}
	
	/**
	 * Set the selected item by the position
	 * @param position
	 */
	public void setItemPopUpMenu(int position){
		// Only acts once a popup list exists or the flag was set by hand; -1 leaves the field as
		// it is.
		if(popUpMenuHasChanged){
			if(position!=-1)
				onclickItem(position);
		} 
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		this.setError(null);
		// If the view has focus, making it non-focusable clears that focus, which runs
		// onFocusChanged and so enableInput, letting setText pass the filters. The view is not
		// made focusable again here.
		setFocusable(false);
		setText(item.getTitle());
		if (onMenuItemClickListener != null)
			onMenuItemClickListener.onMenuItemClick(this, item.getItemId());
		return true;
	}

	PopupWindow changeStatusPopUp;
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Closes the popup before applying the choice, so the focus move below is not competing
		// with the popup window.
		changeStatusPopUp.dismiss();
		onclickItem(position);
	}

	private void onclickItem(int position) {
		if(array!=null){
			// position indexes the array passed to setPopUpMenu and must lie within it; a null
			// array makes the click do nothing.
			PopUpMenuItem popUpMenuItem = array[position];
			this.setError(null);
			setFocusable(false);
			setText(popUpMenuItem.getTitle());
			idPopUp = popUpMenuItem.getId();
			// Focusability is restored before focusSearch so this view remains part of the focus
			// order.
			setFocusable(true);
			if (onPopUpItemClickListener != null)
				onPopUpItemClickListener.onPopUpItemClick(this, popUpMenuItem, position);
			View nextView = focusSearch(View.FOCUS_DOWN);
			if (nextView != null)
				nextView.requestFocus();
		}
	}

}
