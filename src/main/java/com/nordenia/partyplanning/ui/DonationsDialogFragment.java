/*
 * Shows a list of donation items that the user can add to or remove from, and keeps the order
 * total up to date, with an optional round-up to the next whole unit. The arguments bundle
 * supplies the starting total, the round-up flag, the editable flag and, in read-only mode, the
 * preselected donations and their summed value. In editable mode, items come from a cursor loader
 * started in onStart; adapter callbacks change quantities and the running donation sum, and
 * updateTotals refreshes the labels. Accept gathers every item with a positive quantity and hands
 * them, with the totals, to the listener, which must be set before Accept is pressed.
 */
package com.nordenia.partyplanning.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.partyplanning.core.entity.Donation;
import com.nordenia.partyplanning.ui.adapter.DonationsAdapter;
import com.nordenia.partyplanning.ui.loader.DonationsCursorLoader;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;

import roboguice.fragment.RoboDialogFragment;

public class DonationsDialogFragment extends RoboDialogFragment implements
		View.OnClickListener, DonationsAdapter.OnDonationSelectedListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Receives the final total, the items with Qty above zero, the donation sum, whether round-up
	 * was chosen and the round-up amount.
	 */
	public interface OnDonationsAcceptedListener {
		void onAcceptDonations(double newTotal,
				ArrayList<Donation> acceptedDonations, double donation,
				boolean roundUp, double roundUpValue);
	}

	/**
	 * Argument keys read in onViewCreated; EXTRA_DONATIONS and EXTRA_DONATIONS_VALUE are read only
	 * when EXTRA_EDITABLE is false.
	 */
	public static final String EXTRA_DONATIONS = "extraDonations";
	public static final String EXTRA_TOTAL = "extraDonationsTotal";
	public static final String EXTRA_ROUND_UP = "extraDonationsRoundUp";
	public static final String EXTRA_DONATIONS_VALUE= "extraDonationsValue";
	public static final String EXTRA_EDITABLE= "extraDonationsEditable";
	
	private LinearLayout linearRoundUp;
	private CheckBox checkRoundUp;
	private TextView labTotal;
	private TextView labSubTotal;
	private TextView labRoundUp;
	private TextView labNewTotal;
    private ListView lvDonations;
    private Button btnAccept;
    private ImageView btnClose;

    private DonationsAdapter donationsAdapter;
    private OnDonationsAcceptedListener mOnDonationsAcceptedListener;   
	private static final int ALERT_SIMPLE = 100;

    private ArrayList<Donation> donations;
    private ArrayList<Donation> acceptedDonations;
    /**
     * Running sum of Price over every unit added, minus every unit removed.
     */
    private double donation = 0f;
    /**
     * Gap between total plus donation and the next whole number, kept even while round-up is off
     * so the label can show it.
     */
    private double roundUpValue = 0f;
    private boolean roundUp = false;
    private boolean isEditable = true;

    private double total;
	private double newTotal;
	
    @Inject
    private CatalogsService catalogsService;

	public DonationsDialogFragment() {
		
		acceptedDonations = new ArrayList<Donation>();
	}
   
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, 0);
    }  

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__dialogfragment_donations, container, false);
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    	// Lets the window shrink rather than be covered when the soft keyboard opens.
    	getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        super.onViewCreated(view, savedInstanceState);

        linearRoundUp = (LinearLayout) view.findViewById(R.id.linear_roundup);
        checkRoundUp = (CheckBox) view.findViewById(R.id.stencil__donations_roundup_check);
        labTotal = (TextView) view.findViewById(R.id.lab_order_total);
        labRoundUp = (TextView) view.findViewById(R.id.lab_order_roundup);
        labSubTotal = (TextView) view.findViewById(R.id.lab_order_subtotal);
        labNewTotal = (TextView) view.findViewById(R.id.lab_order_new_total);
        lvDonations = (ListView) view.findViewById(R.id.stencil__donations_listview);
        btnAccept = (Button) view.findViewById(R.id.stencil__donations_accept_button);
        btnClose = (ImageView) view.findViewById(R.id.stencil__donations_close_button);
        
        // getArguments must be set before the dialog is shown; absent keys read as 0 and false, so
        // a missing EXTRA_EDITABLE makes the dialog read-only.
        total = getArguments().getDouble(EXTRA_TOTAL);
        roundUp = getArguments().getBoolean(EXTRA_ROUND_UP);
        isEditable = getArguments().getBoolean(EXTRA_EDITABLE);
        newTotal = total;
        
		donations = new ArrayList<Donation>();
		donationsAdapter = new DonationsAdapter(getActivity(), donations);
		donationsAdapter.setOnDonationSelectedListener(this);
		lvDonations.setAdapter(donationsAdapter);

		// Hides the round-up row when the total is already whole and round-up was not preselected,
		// e.g. a total of 25.0.
		if ((total % 1 == 0) && (!roundUp)) {
			linearRoundUp.setVisibility(View.GONE);
		}		

		checkRoundUp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						roundUp = isChecked;
						updateTotals();
					}
				});

		btnAccept.setOnClickListener(this);
		btnClose.setOnClickListener(this);
    
		// Read-only mode shows the given items and value, and blocks the checkbox and Accept; a
		// non-empty list also makes onStart skip the loader.
		if (!isEditable) {
			
			donation = getArguments().getDouble(EXTRA_DONATIONS_VALUE, 0f);
			ArrayList<Donation>selectedDonations = getArguments().getParcelableArrayList(EXTRA_DONATIONS); 
			donations.addAll(selectedDonations);
			donationsAdapter.notifyDataSetChanged();
			checkRoundUp.setEnabled(false);
			btnAccept.setVisibility(View.GONE);
		}
		
		// Example: total 12.30 and donation 0 give ceil 13, so roundUpValue is about 0.70, shown
		// to two places.
		roundUpValue = round(Math.ceil(total + donation), 2) - (total + donation);
				
		labTotal.setText(NumberUtils.formatNumber(total, 2));
		labRoundUp.setText(NumberUtils.formatNumber(roundUpValue, 2));
		labSubTotal.setText(NumberUtils.formatNumber(donation, 2));
		newTotal = total + donation;
		labNewTotal.setText(NumberUtils.formatNumber(newTotal, 2));

		// If the box was unchecked, checking it fires the listener above, which sets roundUp and
		// calls updateTotals so the new total becomes the rounded value.
		if (roundUp) {
			checkRoundUp.setChecked(true);
		}
    }  
    
    /**
     * Builds a BigDecimal from the exact binary value and rounds half up to the given places;
     * negative places are rejected. The callers here pass Math.ceil results, which are already
     * whole, so the value comes back unchanged.
     */
    public static double round(double value, int places) {
        if (places < 0) {
        	throw new IllegalArgumentException();
        }
    
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

	@Override
	public void onClick(View view) {
		
		// Only items with Qty above zero are reported, then the dialog closes.
		if (view.equals(btnAccept)) {

			Donation donation;
			Iterator<Donation> iterator = donations.iterator();
			while (iterator.hasNext()) {
				
				donation = iterator.next();
				if (donation.Qty > 0) {
					acceptedDonations.add(donation);
				}
			}
			mOnDonationsAcceptedListener.onAcceptDonations(newTotal, acceptedDonations, this.donation, roundUp, roundUpValue);
			closeDialog();
		}
		else if (view.equals(btnClose)) {
			
			closeDialog();
		}
	}
    
    private void closeDialog() {
		dismiss();
	}
    
    @Override
    public void onStart() {
    	
        super.onStart();
        
        // Loads only when editable and still empty, so coming back to a started dialog does not
        // append a second copy of the items.
        if (isEditable && donations.isEmpty()) {
        
	    	LoaderManager fm = getLoaderManager();
            fm.restartLoader(0, null, this);
        }
    }   
       
    public OnDonationsAcceptedListener getOnDonationsAcceptedListener() {
		return mOnDonationsAcceptedListener;
	}

	public void setOnDonationsAcceptedListener(OnDonationsAcceptedListener mOnDonationsAcceptedListener) {
		this.mOnDonationsAcceptedListener = mOnDonationsAcceptedListener;
	}
	
	
	/**
	 * One tap adds one unit: Qty rises by one and the donation sum by its Price; ignored in
	 * read-only mode.
	 */
	@Override
	public void OnItemAdded(Donation donationAdded, int position) {
		
		if (isEditable) {
			donationAdded.Qty++;
			donation += donationAdded.Price;
			
			updateTotals();
		}
	}
	
	@Override
	public void OnItemRemoved(Donation donationRemoved, int position) {
		
		// The Qty check keeps both the quantity and the donation sum from going below zero.
		if (isEditable && donationRemoved.Qty > 0) {
			
			donationRemoved.Qty--;
			donation -= donationRemoved.Price;
			
			updateTotals();
		}
	}
	
	/**
	 * With round-up on, total 12.30 plus donation 2.00 gives 14.30, so newTotal is 15 and
	 * roundUpValue 0.70; with it off, newTotal stays 14.30 and roundUpValue is still worked out as
	 * 0.70 for display.
	 */
	private void updateTotals() {
		
		if (roundUp) {
			newTotal = round(Math.ceil(total + donation), 2);
			roundUpValue = newTotal - (total + donation);
			
			labRoundUp.setText(NumberUtils.formatNumber(roundUpValue, 2));
			labSubTotal.setText(NumberUtils.formatNumber(donation, 2));
			labNewTotal.setText(NumberUtils.formatNumber(newTotal, 2));
		}
		else {
			newTotal = total + donation;
			roundUpValue = round(Math.ceil(newTotal), 2) - newTotal;
			
			labRoundUp.setText(NumberUtils.formatNumber(roundUpValue, 2));
			labSubTotal.setText(NumberUtils.formatNumber(donation, 2));
			labNewTotal.setText(NumberUtils.formatNumber(newTotal, 2));			
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new DonationsCursorLoader(getActivity(), catalogsService);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// donations is the list given to the adapter when it was built, so appending to it and
		// notifying shows the loaded rows.
		donations.addAll(Donation.getListWithCursor(data));
		donationsAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Empties both the field list and the adapter when the cursor is no longer valid.
		donations.clear();
		donationsAdapter.clear();
	}
}
