/*
 * Shows a screen where the user names a new shopping cart, with Save enabled only while the name
 * field is non-empty. Saving checks the typed name case-insensitively against every existing cart.
 * If the name is free, it inserts a cart row for the current profile with fixed defaults, notifies
 * whichever of the four listeners were set, hides the keyboard and pops the back stack. A
 * duplicate name shows an alert and leaves the screen open, and Cancel pops the back stack without
 * saving.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

public class CreateCartFragment extends BaseFragment implements
        View.OnClickListener {

    @Inject
    private MobileLibraryManager mobileLibraryManager;
    
    private PopupEditText nameEdit;

    private Button cancel;
    private Button save;
    private LinearLayout discriminator;

    private DynamicCatalogFragment.RefreshCartContentListener refreshContentListener;
    private DynamicCatalogFragment.NewCartContentListener newCartContentListener;

    private DynamicCatalogListFragment.RefreshCartListContentListener refreshListContentListener;
    private DynamicCatalogListFragment.NewCartListContentListener newCartListContentListener;

    private boolean fromDynCatList;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

       return inflater.inflate(R.layout.stencil__fragment_newshopping_cart, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        Bundle bundle = this.getArguments();
        // Reads the arguments bundle, so this fragment requires them to be set.
        fromDynCatList = bundle.getInt("type") == 2;

        nameEdit = (PopupEditText) view.findViewById(R.id.stencil__shoppingcart_name);
        nameEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Save depends only on whether the name is empty; no buyer type is required here.
				if (s.length() == 0)
					save.setEnabled(false);
				else
					save.setEnabled(true);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
            
        cancel = (Button) view.findViewById(R.id.stencil__shoppingcart_cancel_button);
        cancel.setOnClickListener(this);
        save = (Button) view.findViewById(R.id.stencil__shoppingcart_save_button);
        save.setOnClickListener(this);
        discriminator = (LinearLayout) view.findViewById(R.id.stencil__dynamic_catalog_buyer_type);

    }

	@Override
    public void onClick(View v) {

        if (v == cancel) {
        	// Cancel removes this screen by popping the back stack immediately rather than
        	// dismissing a dialog.
        	FragmentManager fm = getActivity().getSupportFragmentManager();
			fm.popBackStackImmediate();
        } else if (v == save) {
        	try{
        		createNewShoppingCart();
        	}catch (LeapException ex) {
        		ex.printStackTrace();
			}
        } 
    }

    private void createNewShoppingCart() throws LeapException {

    	String nameCartEdit = nameEdit.getText().toString();
    	
    	if(nameCartEdit.length()>0){
    		
	        String cartName = nameCartEdit;

	        Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
	        ContentUriCarts contentCarts = new ContentUriCarts(getActivity());
	        // The typed name is matched with no date suffix and no sync-state filter, so any
	        // existing cart with that name, in any letter case, blocks creation.
	        String selection = "lower(name) = lower(?)";
	       
	        Cursor cursor = contentCarts.query(CartsQuery.PROJECTION,
	                selection,
	                new String[] { cartName }, null);

	        // moveToNext on a fresh cursor is false only when no row matched, which is the
	        // go-ahead for the insert.
	        if (!cursor.moveToNext()) {

	            ContentValues values = new ContentValues();

	            // The millisecond time is the cart id; creation_date reads the clock separately.
	            String cartId = String.valueOf(System.currentTimeMillis());

	            values.put("cart_id", cartId);
	            values.put("cart_type", "0");
	            values.put("creation_date", String.valueOf(System.currentTimeMillis()));
	            values.put("name", cartName);
	            values.put("total", "0");
	            // Carts made here carry buyer type "0", no party id and an empty JSON object as
	            // extra data.
	            values.put("buyerType", "0");
	            values.put("buyer", profile.subscriberId);
	            values.put("type_order", 0);
	            values.put("sincronized", 0);
	            values.put("extra_data", "{}");

	            contentCarts.insert(values);

				// Listener order: catalog refresh, catalog new-cart, list refresh, list new-cart.
				if (refreshContentListener != null) {
					refreshContentListener.refreshCartList();
				}
                if (newCartContentListener != null) {
                    newCartContentListener.newCart(cartId);
                }
                if (refreshListContentListener != null) {
					refreshListContentListener.refreshCartList();
				}
                if (newCartListContentListener != null) {
                    newCartListContentListener.newCart(cartId);
                }

				// The keyboard is hidden while the name field's window token is still valid,
				// before the back-stack pop removes the view.
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
					      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);

				FragmentManager fm = getActivity().getSupportFragmentManager();
				fm.popBackStackImmediate();

	        } else {
	        	// The fixed English message is shown on top, and the fragment stays open for
	        	// another name.
	        	DialogFragment df = MyAlertDialogFragment.newInstance(getResources(), "Cart name already exists.");
	        	showDialogOnTop(df);
	        }
	        // The cursor is closed on both branches after the match check.
	        cursor.close();
    	}
    }

    public void setRefreshCartContentListener(DynamicCatalogFragment.RefreshCartContentListener listener){
    	refreshContentListener = listener;
    }

    public void seNewCartContentListener(DynamicCatalogFragment.NewCartContentListener listener){
        newCartContentListener = listener;
    }

    public void setRefreshCartListContentListener(DynamicCatalogListFragment.RefreshCartListContentListener listener){
        refreshListContentListener = listener;
    }

    public void setNewCartListContentListener(DynamicCatalogListFragment.NewCartListContentListener listener){
        newCartListContentListener = listener;
    }


    @Override
    public void onStop() {
        super.onStop();
    }
}
