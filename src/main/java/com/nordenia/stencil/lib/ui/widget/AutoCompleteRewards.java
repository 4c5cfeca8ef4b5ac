/*
 * An EditText that shows a dropdown list in a popup once more than three characters have been
 * typed. setPopUpMenu builds the popup and its ListView, and it must run before setListener,
 * because setListener reaches the list through the field that setPopUpMenu assigns. Until
 * setPopUpMenu runs, typing does nothing extra and dismiss does nothing.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.nordenia.stencil.lib.R;

public class AutoCompleteRewards extends EditText{


	public AutoCompleteRewards(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	ListView mListViewStates;
	PopupWindow mPopUp;
	PopupWindow changeStatusPopUp;

	

	@Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
		// Only acts when the popup exists and is hidden, so typing while it is already open does
		// not show it again.
		if(changeStatusPopUp != null && !changeStatusPopUp.isShowing()){
			// The popup opens on the fourth character. Focus is requested back on every change
			// while it is hidden, whatever the length.
			if (text.length() > 3) {
				changeStatusPopUp.showAsDropDown(this);
			}
			requestFocus();
		}
	}
	
	public <T extends ListAdapter & Filterable> void setPopUpMenu(T adapter){
		LayoutInflater layoutInflater
        = (LayoutInflater)getContext()
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		final View layout1 = layoutInflater.inflate(R.layout.stencil__view_listview_custom, null);
		changeStatusPopUp  = new PopupWindow(layout1, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
		// The popup is focusable and touchable outside it, so it takes input while open and is
		// dismissed by a touch outside.
		changeStatusPopUp.setFocusable(true);
		changeStatusPopUp.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
		changeStatusPopUp.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.pinview_edit_text_focused));
		changeStatusPopUp.setOutsideTouchable(true);
		mListViewStates = (ListView) layout1.findViewById(R.id.list_view__items);
		mListViewStates.setAdapter(adapter);

	}
	
	public void setListener(AdapterView.OnItemClickListener listener){
		this.mListViewStates.setOnItemClickListener(listener);
	}
	
	/**
	 * Guarded so it can be called before setPopUpMenu or while the popup is already hidden.
	 */
	public void dismiss(){
		if(changeStatusPopUp != null && changeStatusPopUp.isShowing()){
			changeStatusPopUp.dismiss();
		}
	}

}
