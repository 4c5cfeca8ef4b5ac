/*
 * Lists the current profile's parties from the parties content URI and filters them by state
 * through a menu in the right-hand drawer. onViewCreated loads every party, binds the list adapter
 * and fills the drawer menu, and getItemsAdapter sets orderStates, which cleanSelectedFilter and
 * getic_filters read afterwards. Choosing a menu item marks it selected, getic_filters turns the
 * selection into a state code, and notifyChange reloads the list through getParties with that
 * code. Each row queries the carts URI for its party's cart count and total. Tapping a row opens
 * that party's carts, a long press asks before deleting the party, and the create button opens the
 * new-party screen.
 */
package com.nordenia.partyplanning.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.partyplanning.core.entity.PartyEntity;
import com.nordenia.partyplanning.core.entity.PartyPojo;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.PartyQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.resource.ListAdapterMenuRight;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

public class PartyPartiesOrdersFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		View.OnClickListener {

	/* module intent parameters - App constants */
	public static final String EXTRA_MEMBER_TYPE = "MemberType";
	/**
	 * Values stored in the party state column; getParties compares them with the state column and
	 * PartyAdapter maps them to status icons. The filter code 4 used elsewhere is not a state but
	 * means "any state except STATUS_CLOSE".
	 */
	public static final int STATUS_UNSYNCHRONIZED = 0;
	public static final int STATUS_SYNCHRONIZED = 1;
	public static final int STATUS_READY_CLOSE = 2;
	public static final int STATUS_CLOSE = 3;
	public static final String EXTRA_FROM_CATALOGS = "fromCatalogs";
	public static final String EXTRA_SYNCRONIZED = "sincronized";
	public static final String EXTRA_CART_NAME = "cartName";
	public static final String EXTRA_CART_ID = "cartId";
	public static final String EXTRA_CART_TYPE = "cartType";
	public static final String EXTRA_CART_TOTAL_ITEMS = "totalItems";
	public static final String EXTRA_CART_TOTAL = "total";

	@Inject
	private TTAHelper ttaService;
	@Inject
	private CommonsService commonModuleManager;
	@Inject
	private MobileLibraryManager mobileLibraryManager;
	@Inject
	private Application application;
	private PartyAdapter adapter;
	private List<PartyEntity> parties;
	private ListView partyList;
	private Button createParty;
	private ImageButton helpStatusParty;
	private boolean hidePriceCatalog;
	private ListAdapterMenuRight listAdapterMenu;
	private String[] orderStates;

	/**
	 * FILTER_ALL is -1 so it can never be confused with a real state value, which runs from 0 to
	 * 3.
	 */
	private final int FILTER_CUSTOMER = 0;
	private final int FILTER_MYORDER = 1;
	private final int FILTER_ALL = -1;
	
	public PartyPartiesOrdersFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.party_planning__activity_view_listparty, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// When this flag is true, every row hides its price block (see PartyAdapter.getView).
		hidePriceCatalog = Boolean.valueOf(application.getString(R.bool.HIDE_PRICE));
		final String title = getString(R.string.party_planning__orders_my_parties);
		// The first load uses no state filter, which matches the first drawer item that
		// getItemsAdapter marks as selected.
		parties = getParties(FILTER_ALL);
		// ArrayAdapter keeps the passed list as its backing store, which is why notifyChange
		// reassigns parties before it clears the adapter.
		adapter = new PartyAdapter(getActivity(),R.layout.stencil__activity_view_listorder_item, parties);

		partyList = (ListView) view.findViewById(R.id.partyplanning__view_list_party);
		partyList.setAdapter(adapter);
		partyList.setOnItemClickListener(this);
		partyList.setOnItemLongClickListener(this);
		
		createParty = (Button) view.findViewById(R.id.partyplanning__new_party);
		createParty.setOnClickListener(this);
		helpStatusParty = (ImageButton) view.findViewById(R.id.partyplanning__help_party);
		helpStatusParty.setOnClickListener(this);

		//Set Filter for Party in Right Menu Drawer
		listAdapterMenu = getItemsAdapter();
		//set listitens menu rigth
		((MainActivity) getActivity()).setMenuListRightAdapter(listAdapterMenu);
		//set click listener
		ListView listView = ((MainActivity) getActivity()).getMenuListRight();
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Only TYPE_ITEM rows act as filters; a tap on the section header at position 0
				// does nothing.
				if ( listAdapterMenu.getItemViewType(position) == ListAdapterMenuRight.TYPE_ITEM ){
					//Update data ListAdapter and get ic_filters
					ArrayList<ListAdapterMenuRight.ItemMenuRight> mData = updateSelectMenuRight(listAdapterMenu,position);
					int [] ic_filters = getic_filters(mData);
					//Update List with filter
					notifyChange(ic_filters[0]);
				}
			}
		});

		// The filter icon opens or closes the end-side drawer that holds the filter menu, and the
		// menu icon does the same for the start-side drawer.
		ActionBarCustomizationUtil.makeActionBar(title, "",R.drawable.ic_filters, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DrawerLayout dLayout = ((MainActivity) getActivity()).getDrawerLayout();
				dLayout.closeDrawers();
				if (dLayout.isDrawerOpen(Gravity.END)) {
					dLayout.closeDrawer(Gravity.END);
				} else {
					dLayout.openDrawer(Gravity.END);
				}
			}
		},"", R.drawable.ic_menu_menu, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DrawerLayout dLayout = ((MainActivity) getActivity()).getDrawerLayout();
				dLayout.closeDrawers();
				if (dLayout.isDrawerOpen(Gravity.START)) {
					dLayout.closeDrawer(Gravity.START);
				} else {
					dLayout.openDrawer(Gravity.START);
				}
			}
		}, getActivity());

	}

	@Override
	public void onClick(View view) {
		if(view == createParty)
		{
			createParty();
		}
		else if(view == helpStatusParty)
		{
			StatusPartyDialogFragment statusPartyDialogFragment = StatusPartyDialogFragment.newInstance();			
			statusPartyDialogFragment.setHeightButton(helpStatusParty.getHeight());
			statusPartyDialogFragment.show(getFragmentManager(), StatusPartyDialogFragment.TAG);
		}
	}

	/**
	 * A download prompt is shown only when no settings are stored and the network is reachable;
	 * when offline, a party is created even without settings, flagged through isOfflineParty.
	 */
	private void createParty(){
		List<Setting> settings = commonModuleManager.getSettings();
		if (settings.size() <= 0 && DeviceConnection.networkReachable()) {
			DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0,
					null, getString(R.string.stencil__data_download),
					getString(android.R.string.ok), null);
			showDialogOnTop(dialog);
		}else {
			CreatePartyFragment newPartyFragment = new CreatePartyFragment();
			Bundle extra = new Bundle();
			extra.putBoolean("fromParty", true);
			if(DeviceConnection.networkReachable()){
				extra.putBoolean("isOfflineParty", false);
			}else{
				extra.putBoolean("isOfflineParty", true);
			}
			newPartyFragment.setArguments(extra);
			FragmentManager fm = getActivity().getSupportFragmentManager();
			// The fragment is added to the back stack, so pressing back returns to this list.
			fm.beginTransaction()
					.setCustomAnimations(R.animator.slide_left_in, R.animator.slide_left_out,
							R.animator.slide_right_in,
							R.animator.slide_right_out)
					.replace(R.id.content_frame, newPartyFragment)
					.addToBackStack(null).commit();
		}
	}

	/**
	 * The header gets id 0 at list index 0, and each state gets id pos+1 at index pos+1, so each
	 * item's id equals its index in mData. With five states, ids 1 to 5 sit at positions 1 to 5,
	 * and only the first one starts out selected.
	 */
	private ListAdapterMenuRight getItemsAdapter() {
		int pos =0;
		orderStates = getResources().getStringArray(R.array.partyplanning__spinner_filter_state);
		ListAdapterMenuRight menuAdapter = new ListAdapterMenuRight(getActivity());
		// adding filter order state
		ListAdapterMenuRight.ItemMenuRight itemMenuRight = new ListAdapterMenuRight.ItemMenuRight(pos,getString(R.string.party_planning_filter_state) , false);
		menuAdapter.addSectionHeaderItem(itemMenuRight);
		for (String state : orderStates) {
			ListAdapterMenuRight.ItemMenuRight itemMenuRight1 = new ListAdapterMenuRight.ItemMenuRight(pos+1, state,pos+1==1);
			menuAdapter.addItem(itemMenuRight1);
			pos++;
		}
		return menuAdapter;
	}

	/**
	 * mData.set uses the item's id as the index, which is correct only because getItemsAdapter
	 * keeps id equal to position. After the new selection is stored, the adapter is refreshed and
	 * the right drawer is toggled.
	 */
	private ArrayList<ListAdapterMenuRight.ItemMenuRight> updateSelectMenuRight(ListAdapterMenuRight listAdapterMenu,int position) {
		ArrayList<ListAdapterMenuRight.ItemMenuRight> mData = listAdapterMenu.getmData();
		// select the item Selected and unselect others.
		mData = cleanSelectedFilter(position,mData);
		ListAdapterMenuRight.ItemMenuRight itemMenuRight = listAdapterMenu.getItem(position);
		itemMenuRight.setSelected(true);
		mData.set(itemMenuRight.getId(), itemMenuRight);
		listAdapterMenu.setmData(mData);
		listAdapterMenu.notifyDataSetChanged();
		//Close Drawer Right
		DrawerLayout dLayout = ((MainActivity) getActivity()).getDrawerLayout();
		dLayout.closeDrawers();
		if (dLayout.isDrawerOpen(Gravity.END)) {
			dLayout.closeDrawer(Gravity.END);
		} else {
			dLayout.openDrawer(Gravity.END);
		}
		return mData;
	}

	/**
	 * A position inside the state range clears the selection on every state item (indices 1 to
	 * orderStates.length) before the caller selects the new item. Any other position clears only
	 * the single index orderStates.length + 2.
	 */
	private ArrayList<ListAdapterMenuRight.ItemMenuRight> cleanSelectedFilter(int position,ArrayList<ListAdapterMenuRight.ItemMenuRight> mData) {
		int initIndex,topIndex;
		// for cleaning state filter order
		if (position >= 1 && position <= orderStates.length) {
			initIndex = 1;
			topIndex = orderStates.length ;
		}
		// for other cleanings whatever it is
		else {
			initIndex = orderStates.length + 2;
			topIndex = orderStates.length + 2;
		}
		for (int index = initIndex; index <= topIndex; index++) {
			ListAdapterMenuRight.ItemMenuRight itemMenuRight = mData.get(index);
			itemMenuRight.setSelected(false);
			mData.set(index, itemMenuRight);
		}
		return mData;
	}

	/**
	 * Slot 0 receives the state filter code and slot 1 the second filter code; the callers shown
	 * here read only slot 0. If no state item is selected, slot 0 stays 0, which equals
	 * STATUS_UNSYNCHRONIZED.
	 */
	private int[] getic_filters(ArrayList<ListAdapterMenuRight.ItemMenuRight> mData) {

		int [] ic_filters = new int[2];
		int ic_filtersyncronized=0, filterCard=0;
		for (ListAdapterMenuRight.ItemMenuRight itemMenuRight : mData) {
			if (itemMenuRight.isSelected()) {
				// if filter is for state order
				if (itemMenuRight.getId() >= 1 && itemMenuRight.getId() <= orderStates.length) {
					ic_filtersyncronized = itemMenuRight.getId();
				} else {
					// if filter is for whatever it is
					filterCard = itemMenuRight.getId() - (orderStates.length + 1);
				}
			}
		}
		// 4 means every party that is not closed
		switch (ic_filtersyncronized){
			// Menu id to state code: 1 shows all parties, 2 gives code 4 (not closed), 3 gives
			// closed, 4 gives unsynchronized and 5 gives ready to close. For example, selecting id
			// 3 leads getParties to query state = "3".
			case 1:
				ic_filters[0] = FILTER_ALL ;
				break;
			case 2:
				ic_filters[0] = 4;
				break;
			case 3:
				ic_filters[0] = STATUS_CLOSE;
				break;
			case 4:
				ic_filters[0] = STATUS_UNSYNCHRONIZED;
				break;
			case 5:
				ic_filters[0] = STATUS_READY_CLOSE;
				break;
			default:
				break;
		}
		switch ( filterCard ){
			case 1:
				ic_filters[1] = FILTER_ALL;
				break;
			case 2:
				ic_filters[1] = FILTER_CUSTOMER;
				break;
			case 3:
				ic_filters[1] = FILTER_MYORDER;
				break;
			default:
				break;
		}
		return ic_filters;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redrawing rows makes getView query the carts again, so cart counts and totals refresh
		// after returning from a child screen without reloading the parties.
		adapter.notifyDataSetChanged();
	}

	private List<PartyEntity> getParties(int filterSincronized) {
		String subscriberId = "";
		// If the profile lookup throws, the stack trace is printed and the query still runs with
		// the initial subscriber id.
		try {
			Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			subscriberId = profile.subscriberId;
		} catch (LeapException e) {
			e.printStackTrace();
		}
		String selection;
		String[] selectionArgs;
		// Every branch excludes rows whose party_id is 0. The three branches select all parties,
		// every party except closed ones (code 4), or parties with exactly one state.
		if (filterSincronized == FILTER_ALL) {
			selection = "subscriber_id=? AND party_id!=?";
			selectionArgs = new String[] { subscriberId, String.valueOf(0) };
		} else if (filterSincronized == 4){
			selection = "subscriber_id=? AND state !=? AND party_id!=?";
			selectionArgs = new String[] { subscriberId, String.valueOf(STATUS_CLOSE) ,String.valueOf(0)};
		} else{
			selection = "subscriber_id=? AND state =? AND party_id!=?";
			selectionArgs = new String[] { subscriberId, String.valueOf(filterSincronized),String.valueOf(0)};
		}



		StencilContentUri content = new StencilContentUri(getActivity());
		List<PartyEntity> list = new ArrayList<PartyEntity>();
		Cursor cursor = getActivity().getContentResolver().query(
				content.getPartiesUri(), PartyQuery.PROJECTION,
				selection, selectionArgs, "name ASC");
		// The column indices 1 to 7 depend on the order of PartyQuery.PROJECTION; changing that
		// projection means changing these reads. Rows arrive sorted by name in ascending order.
		while (cursor.moveToNext()) {
			PartyEntity party = new PartyEntity();
			party.partyId = cursor.getLong(1);
			party.subscriberId = cursor.getString(2);
			party.state = cursor.getInt(3);
			party.name = cursor.getString(4);
			party.host = cursor.getString(5);
			party.jsonData = cursor.getString(6);
			party.creationDate = cursor.getLong(7);
			list.add(party);
		}
		if(cursor!= null){
			cursor.close();
		}
		return list;
	}

	/**
	 * Counts the cart rows for the party and adds up column 4, parsed as a double. The results are
	 * returned as strings, for example two carts priced "10.5" and "4.5" give {"2", "15.0"}.
	 * getView calls this once for each row it draws.
	 */
	private String[] getCardQuantityAndTotal(long partyId){
		double totalCard = 0;
		int quantityCard= 0;
		StencilContentUri content = new StencilContentUri(getActivity());
		String selection = "party_id=?";
		
		Cursor cursor = getActivity().getContentResolver().query(
				content.getCartsUri(), CartsQuery.PROJECTION,
				selection, new String[] { String.valueOf(partyId) }, null);
		while (cursor.moveToNext()) {
			quantityCard++;
			double price = Double.parseDouble(cursor.getString(4));
			totalCard+= price;
		}
		if(cursor!= null){
			cursor.close();
		}
		String [] total = new String[2];
		total[0] = String.valueOf(quantityCard);
		total[1] = String.valueOf(totalCard);	
		return total;
	}

	/**
	 * The parameter holds a party id as a string, not a cart id. Rows are deleted only after the
	 * user confirms; choosing no just dismisses the dialog.
	 */
	private void deleteParty(final String cartId) {

		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.stencil__catalog_delete_order)
				.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
										int which) {
						final String WHERE_COL_PARTY_IS_EQUAL_TO = "party_id=?";
						StencilContentUri content = new StencilContentUri(getActivity());
						getActivity().getContentResolver().delete(content.getPartiesUri(),WHERE_COL_PARTY_IS_EQUAL_TO,new String[] { cartId });
						String detailActionParams = ";" +"action=delete"+";";
						// Records the delete action through the TTA helper.
						ttaService.sendLog("UseFeature","List","0", detailActionParams,"","");
						//update list
						int [] ic_filters = getic_filters(listAdapterMenu.getmData());
						notifyChange(ic_filters[0]);
					}
				}).setNegativeButton(android.R.string.no, null).create();
		dialog.show();
	}

	private void notifyChange(int ic_filtersincronized){
		// parties is reassigned before adapter.clear(), so clearing the old backing list does not
		// empty the new results, which addAll then copies in.
		parties = getParties(ic_filtersincronized);
		adapter.clear();
		adapter.addAll(parties);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The item comes from the adapter, so it matches the row the user sees under the current
		// filter.
		PartyEntity partyEntity = (PartyEntity) parent.getItemAtPosition(position);

		PartyCardsOrderFragment fragment = new PartyCardsOrderFragment();
		long partyId = partyEntity.partyId;
		String name = partyEntity.name;
		int status = partyEntity.state;
		

		Bundle extra = new Bundle();
		// PartyCardsOrderFragment reads these three keys; their names must match what it expects.
		extra.putLong("Party_ID", partyId);
		extra.putString("Party_Name", name);
		extra.putInt("Party_Status", status);
		
		fragment.setArguments(extra);
		FragmentManager fm = getActivity().getSupportFragmentManager();
		fm.beginTransaction()
				.setCustomAnimations(R.animator.slide_left_in, R.animator.slide_left_out,
						R.animator.slide_right_in,R.animator.slide_right_out)
				.replace(R.id.content_frame, fragment).addToBackStack(null).commit();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
		PartyEntity partyEntity = (PartyEntity) parent.getItemAtPosition(position);
		deleteParty(String.valueOf(partyEntity.partyId));
		// Returning true marks the long press as handled.
		return true;
	}

	/**
	 * Rows use their own item layout; the layout id passed to the constructor is only handed to
	 * ArrayAdapter.
	 */
	private class PartyAdapter extends ArrayAdapter<PartyEntity> {
		private final LayoutInflater inflater;

		public PartyAdapter(Context context, int textViewResourceId,
				List<PartyEntity> objects) {
			super(context, textViewResourceId, objects);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// When a row is first inflated, its child views are cached as tags keyed by their ids;
			// a recycled convertView reuses them and skips findViewById.
			if (v == null) {
				v = inflater.inflate(R.layout.party_planning__view_listo_party_item, parent, false);

				v.setTag(R.id.partyplanning__name, v.findViewById(R.id.partyplanning__name));
				v.setTag(R.id.partyplanning_host, v.findViewById(R.id.partyplanning_host));
				v.setTag(R.id.partyplanning__quantity_cards,v.findViewById(R.id.partyplanning__quantity_cards));
				v.setTag(R.id.partyplanning__date_party, v.findViewById(R.id.partyplanning__date_party));
				v.setTag(R.id.linear_total, v.findViewById(R.id.linear_total));
				v.setTag(R.id.partyplanning__status,v.findViewById(R.id.partyplanning__status));
				v.setTag(R.id.partyplanning__price, v.findViewById(R.id.partyplanning__price));
				v.setTag(R.id.partyplanning__price_cents, v.findViewById(R.id.partyplanning__price_cents));
			}

			View layout = (View) v.getTag(R.id.linear_total);
			TextView name = (TextView) v.getTag(R.id.partyplanning__name);
			TextView host = (TextView) v.getTag(R.id.partyplanning_host);
			TextView quantityCards = (TextView) v.getTag(R.id.partyplanning__quantity_cards);
			TextView createDatel = (TextView) v.getTag(R.id.partyplanning__date_party);
			ImageView status = (ImageView) v.getTag(R.id.partyplanning__status);
			TextView price = (TextView) v.getTag(R.id.partyplanning__price);
			TextView cents = (TextView) v.getTag(R.id.partyplanning__price_cents);

			final PartyEntity partyEntity = getItem(position);

			name.setText(partyEntity.name);
			host.setText(partyEntity.host);
			// The count and total make a string round trip through getCardQuantityAndTotal and are
			// parsed back here. NumberUtils then splits the total into the two parts shown as
			// price and cents.
			String[] totalsCard =getCardQuantityAndTotal(partyEntity.partyId);
			int cards = Integer.parseInt(totalsCard[0]);
			double totalCards = Double.parseDouble(totalsCard[1]);
			String[] numberParts = NumberUtils
					.getDecimalNumberParts(String.valueOf(totalCards));
			String priceValue = numberParts[0];
			String centsValue = numberParts[1];
			String qCards;
			
		     // Only exactly one cart uses the singular label; zero and every larger count use the
		     // plural.
		     if(cards == 1){
		    	 qCards = cards+" "+getResources().getString(R.string.party_planning__myparties_carro);
		     }else{
		    	 qCards = cards+" "+getResources().getString(R.string.party_planning__myparties_carros);
		     }
		     quantityCards.setText(qCards);
			


			
			// The party date is not a column of its own; it is read from the JSON stored in
			// jsonData.
			PartyPojo party = gson.fromJson(partyEntity.jsonData, PartyPojo.class);
			String date = party.PartyDate;
			createDatel.setText(date);
			// A state outside 0 to 3 matches no case and sets no icon.
			switch (partyEntity.state) {
				case STATUS_UNSYNCHRONIZED:
					status.setImageResource(R.drawable.ic_status_unsynchronized);
					break;
				case STATUS_SYNCHRONIZED:
					status.setImageResource(R.drawable.ic_status_synchronized);
					break;
				case STATUS_READY_CLOSE:
					status.setImageResource(R.drawable.ic_status_ready);
					break;
				case STATUS_CLOSE:
					status.setImageResource(R.drawable.ic_status_closed);
					break;
			}
			
			// When prices are hidden, the whole total block is removed from the layout (GONE), and
			// the price text views are left unset.
			if(hidePriceCatalog){
				layout.setVisibility(View.GONE);
			}else{
				layout.setVisibility(View.VISIBLE);
				// The currency symbol and a space are put in front of the whole-number part only;
				// the cents go into their own view.
				priceValue = getString(R.string.stencil__currency_symbol)+" "+ priceValue;
				price.setText(priceValue);
				cents.setText(centsValue);
			}

			return v;

		}
	}

}
