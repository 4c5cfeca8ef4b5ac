/*
 * Lists the current subscriber's parties in a scrollable table with fixed headers, filtered by a
 * state spinner, and lets the user start a new party or open one party's carts. Each time the
 * fragment resumes or the spinner selection changes, a new PartyAdapter is built. It maps the
 * spinner position to a filter code, queries the parties provider for matching rows, then queries
 * the carts provider once per party to count its carts and sum their totals. Those rows become
 * PartyName display records whose data arrays feed the table cells by column. The spinner's
 * ItemMenu entries carry a selected flag that SpinnerAdpater reads to style the current choice.
 */
package com.nordenia.partyplanning.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.inject.Inject;
import com.inqbarna.tablefixheaders.TableFixHeaders;
import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.ui.order.NothingSelectedSpinnerAdapter;
import com.nordenia.partyplanning.core.entity.PartyEntity;
import com.nordenia.partyplanning.core.entity.PartyPojo;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.PartyQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to its own state spinner; the table and spinner views are found in onViewCreated, so
 * onResume and onItemSelected depend on that having run first.
 */
public class PartyMyPartiesFragment extends BaseFragment implements
		AdapterView.OnItemSelectedListener {

	public static final String EXTRA_CART_TYPE = "cartType";

	public static final String EXTRA_MEMBER_TYPE = "MemberType";
	/**
	 * Party state value that counts as closed: filter code 4 excludes it, spinner position 3
	 * filters on it, and it gets the closed icon and the close label.
	 */
	private static final int STATUS_PARTY_CLOSE = 3;

	@Inject
	private CommonsService commonModuleManager;

	@Inject
	private MobileLibraryManager mobileLibraryManager;
	private TableFixHeaders tableFixHeaders;

	private Spinner stateFilterSpinner;

	/**
	 * Spinner entries, shared by the spinner adapter and checkItemSelectMenuRight, which flips
	 * their selected flags in place.
	 */
	private ItemMenu[] valuesRight;

	/**
	 * Filter code meaning no state condition; getParties then only requires the subscriber and a
	 * nonzero party_id.
	 */
	private final int FILTER_ALL = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.party__fragment_myparties, container,
				false);
		
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		String title = getString(R.string.party_planning__orders_my_parties);
		ActionBarCustomizationUtil.makeActionBar(title, getActivity());

		ImageView partyImage = (ImageView) view
				.findViewById(R.id.partyplanning__party_iv);
		partyImage.setVisibility(View.VISIBLE);
		partyImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				createParty();
			}
		});

		// process spinnerFilterState
		/*--- right menu---*/
		String[] spinnerFilerStates = getActivity().getResources()
				.getStringArray(R.array.partyplanning__spinner_filter_state);

		// Every entry starts with selected true, so all appear highlighted until the first
		// selection calls checkItemSelectMenuRight.
		valuesRight = new ItemMenu[spinnerFilerStates.length];
		for (int i = 0; i < spinnerFilerStates.length; i++) {
			ItemMenu item = new ItemMenu(i, spinnerFilerStates[i], true);
			valuesRight[i] = item;
		}

		stateFilterSpinner = (Spinner) view
				.findViewById(R.id.state_filter_sppiner);
		SpinnerAdpater adapterRight = new SpinnerAdpater(getActivity(),
				R.layout.spinner_item, valuesRight);
		stateFilterSpinner.setPrompt(getActivity().getResources().getString(
				R.string.stencil__spinner_filter_state_name));
		stateFilterSpinner.setOnItemSelectedListener(this);

		// Spinner positions are treated elsewhere as one ahead of valuesRight indexes, with
		// position 0 standing for the not-selected layout given here.
		stateFilterSpinner
				.setAdapter(new NothingSelectedSpinnerAdapter(
						adapterRight, R.layout.networkbuilder_filter_state_not_select,
						getActivity()));

		// process table
		tableFixHeaders = (TableFixHeaders) view.findViewById(R.id.table);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);
		int height = displaymetrics.heightPixels;

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tableFixHeaders
				.getLayoutParams();
		// The table takes 67 percent of the screen height in pixels, using integer division: a
		// 1920 px screen gives 128640 / 100 = 1286 px. The cast requires the table's parent to be
		// a LinearLayout.
		params.height = (height * 67) / 100;
		tableFixHeaders.setLayoutParams(params);

	}

	@Override
	public void onResume() {
		super.onResume();

		// Rebuilt on every resume, so the table re-reads the parties and carts providers each time
		// the fragment comes back. Before any choice, the spinner position maps through
		// getRightFilterPosition's default to FILTER_ALL.
		BaseTableAdapter baseTableAdapter = new PartyAdapter(getActivity(),
				getRightFilterPosition(stateFilterSpinner
						.getSelectedItemPosition()));
		tableFixHeaders.setAdapter(baseTableAdapter);

	}

	private void createParty() {

		// Go to Create Party
		List<Setting> settings = commonModuleManager.getSettings();
		// Opening the create screen needs either downloaded settings or no network; online with an
		// empty settings list falls through to the dialog below. The offline flag passed on is the
		// inverse of reachability at that moment.
		if (settings.size() > 0 || !DeviceConnection.networkReachable()) {
			CreatePartyFragment newPartyFragment = new CreatePartyFragment();
			Bundle extra = new Bundle();
			extra.putBoolean("fromParty", true);

			if (DeviceConnection.networkReachable()) {
				extra.putBoolean("isOfflineParty", false);
			} else {
				extra.putBoolean("isOfflineParty", true);
			}
			newPartyFragment.setArguments(extra);

			FragmentManager fm = getActivity().getSupportFragmentManager();
			// Replaces the main content and adds to the back stack, so Back returns to this list,
			// where onResume rebuilds the table.
			fm.beginTransaction()
					.setCustomAnimations(R.animator.slide_left_in,
							R.animator.slide_left_out, R.animator.slide_right_in,
							R.animator.slide_right_out)
					.replace(R.id.content_frame, newPartyFragment)
					.addToBackStack(null).commit();

		} else {
			// No settings yet while online: ask to download data first
			DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0,
					null, getString(R.string.stencil__data_download),
					getString(android.R.string.ok), null);
			showDialogOnTop(dialog);

		}
	}

	/**
	 * Returns the cart count and the sum of cart column 4 for one party as strings. For example,
	 * carts of 10.5 and 4 give {"2", "14.5"}, and no carts give {"0", "0.0"}. The caller parses
	 * both strings back into numbers.
	 */
	private String[] getCardQuantityAndTotal(long partyId) {
		String[] total = new String[2];
		double totalCard = 0;
		int quantityCard = 0;

		StencilContentUri content = new StencilContentUri(getActivity());

		String selection = "party_id=?";

		Cursor cursor = getActivity()
				.getContentResolver()
				.query(content.getCartsUri(), CartsQuery.PROJECTION, selection,
						new String[] { String.valueOf(partyId) }, null);

		while (cursor.moveToNext()) {
			quantityCard = quantityCard + 1;
			totalCard = totalCard
					+ Double.parseDouble(cursor.getString(4));
		}
		if (cursor != null) {
			cursor.close();
		}

		total[0] = String.valueOf(quantityCard);
		total[1] = String.valueOf(totalCard);

		return total;
	}

	/**
	 * Builds the selection from a filter code: FILTER_ALL adds no state test, 4 keeps every state
	 * except STATUS_PARTY_CLOSE, and any other code must equal state exactly. Every case excludes
	 * party_id 0, and rows are sorted by name.
	 */
	private List<PartyEntity> getParties(int FILTER_SINC) {

		String selection = "subscriber_id=?";

		String subscriberId = "";
		// A failed profile lookup is only logged; the query below still runs with the initial
		// subscriberId.
		try {
			Profile profile = mobileLibraryManager.getProfileService()
					.getCurrentProfile();
			subscriberId = profile.subscriberId;
		} catch (LeapException e1) {
			e1.printStackTrace();
		}

		String[] selectionArgs = null;

		if (FILTER_SINC == FILTER_ALL) {
			selection = selection + " AND party_id!=?";
			selectionArgs = new String[] { subscriberId, "0" };
		} else if (FILTER_SINC == 4) {
			selection = selection + " AND state !=? AND party_id!=?";
			selectionArgs = new String[] { subscriberId,
					String.valueOf(STATUS_PARTY_CLOSE), "0" };

		} else {
			selection = selection + " AND state =? AND party_id!=?";
			selectionArgs = new String[] { subscriberId,
					String.valueOf(FILTER_SINC), "0" };
		}

		StencilContentUri content = new StencilContentUri(getActivity());
		List<PartyEntity> list = new ArrayList<PartyEntity>();

		Cursor cursor = getActivity()
				.getContentResolver()
				.query(content.getPartiesUri(), PartyQuery.PROJECTION,
						selection, selectionArgs, "name ASC");
		while (cursor.moveToNext()) {

			// Columns are read by position in PartyQuery.PROJECTION, starting at index 1, so
			// changing the projection order changes what lands in these fields.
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
		if (cursor != null) {
			cursor.close();
		}

		return list;
	}

	/**
	 * Clears every flag, then marks the entry at selectId; a negative id, as from spinner position
	 * 0, marks the first entry instead.
	 */
	private void checkItemSelectMenuRight(int selectId) {
		for (int i = 0; i < valuesRight.length; i++) {
			valuesRight[i].setSelected(false);
		}

		if (selectId < 0) {
			valuesRight[0].setSelected(true);
		} else if (selectId >= 0) {
			valuesRight[selectId].setSelected(true);
		}

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

		// Child 0 of the spinner is the view showing the current choice; it is restyled grey at 17
		// sp each time a choice is made.
		TextView textView = (TextView) parent.getChildAt(0);
		if (textView != null) {
			textView.setTextColor(getActivity().getResources().getColor(
					R.color.stencil__greyligth));
			textView.setTextSize(17);
		}

		// Starts with an unfiltered adapter, replaced when the event comes from the state spinner.
		// Position minus one is the valuesRight index: position 3 marks entry 2 and filters on the
		// closed state.
		BaseTableAdapter baseTableAdapter = new PartyAdapter(getActivity(),
				FILTER_ALL);
		if (parent == stateFilterSpinner) {
			checkItemSelectMenuRight(position - 1);
			if (textView != null) {
				textView.setGravity(Gravity.LEFT);
			}
			baseTableAdapter = new PartyAdapter(getActivity(),
					getRightFilterPosition(position));
		}
		tableFixHeaders.setAdapter(baseTableAdapter);

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Maps spinner positions to filter codes: 1 gives FILTER_ALL, 2 gives 4 (not closed), 3 gives
	 * STATUS_PARTY_CLOSE, 4 gives state 0 and 5 gives state 2. Position 0 and any other value fall
	 * back to FILTER_ALL.
	 */
	private int getRightFilterPosition(int positionFilterState) {
		int filterState = FILTER_ALL;

		switch (positionFilterState) {
		case 1:
			filterState = FILTER_ALL;
			break;
		case 2:
			filterState = 4;
			break;
		case 3:
			filterState = STATUS_PARTY_CLOSE;

			break;
		case 4:
			filterState = 0;

			break;
		case 5:
			filterState = 2;

			break;
		}
		return filterState;
	}

	/**
	 * Table cells use row and column numbers from -1, where -1 is the header row or the first
	 * column. headers, widths and each row's data are indexed at column plus one, so body column 0
	 * shows data[1], the name; gravitys is indexed by the column itself.
	 */
	public class PartyAdapter extends BaseTableAdapter {

		private final String[] headers = {
				"   ",
				getResources().getString(R.string.party_planning__myparties_alias),
				getResources().getString(R.string.party_planning__myparties_host),
				getResources().getString(R.string.party_planning__myparties_date),
				getResources()
						.getString(R.string.party_planning__myparties_carros),
				getResources().getString(R.string.party_planning__myparties_total),
				getResources().getString(R.string.party_planning__myparties_status),
				"   " };

		/**
		 * Widths in dp, one per column from -1 to 6, scaled by density in getWidth.
		 */
		private final int[] widths = { 15, 60, 60, 45, 30, 30, 30, 15 };
		private final int[] gravitys = {
				Gravity.CENTER_VERTICAL | Gravity.LEFT,
				Gravity.CENTER_VERTICAL | Gravity.LEFT,
				Gravity.CENTER_VERTICAL | Gravity.LEFT,
				Gravity.CENTER_VERTICAL | Gravity.LEFT,
				Gravity.CENTER_VERTICAL | Gravity.LEFT,
				Gravity.CENTER_VERTICAL | Gravity.RIGHT,
				Gravity.CENTER_VERTICAL | Gravity.LEFT, Gravity.CENTER };

		private final float density;

		private List<PartyEntity> parties;
		/**
		 * Display records in the same order as parties, so body row r of the table is familys[r].
		 */
		private final PartyName[] familys;

		/**
		 * Runs the party query and then one cart query per party during construction, so building
		 * the adapter costs one provider query plus one per party.
		 */
		private PartyAdapter(Context context, int FILTER_SINC) {

			parties = getParties(FILTER_SINC);

			familys = new PartyName[parties.size()];

			int i = 0;
			for (PartyEntity PARTY : parties) {

				String[] array = getCardQuantityAndTotal(PARTY.partyId);

				int num = Integer.parseInt(array[0]);
				double total = Double.parseDouble(array[1]);

				familys[i] = new PartyName(PARTY.partyId, PARTY.name,
						PARTY.host, PARTY.creationDate, num, total, PARTY.state,
						PARTY.jsonData);

				i++;
			}

			density = context.getResources().getDisplayMetrics().density;
		}

		@Override
		public int getRowCount() {
			return parties.size();
		}

		@Override
		public int getColumnCount() {
			// Body columns 0 to 6 hold name, host, date, cart count, total, state and the open
			// button; column -1 holds the status icon.
			return 7;
		}

		@Override
		public View getView(int row, int column, View convertView,
				ViewGroup parent) {
			final View view;
			switch (getItemViewType(row, column)) {
			case 0:
				view = getFirstHeader(row, column, convertView, parent);
				break;
			case 1:
				view = getHeader(row, column, convertView, parent);
				break;
			case 2:
				view = getFirstBody(row, column, convertView, parent);
				break;
			case 3:
				view = getBody(row, column, convertView, parent);
				break;
			default:
				throw new RuntimeException("wtf?");
			}
			return view;
		}

		private View getFirstHeader(int row, int column, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.networkbuilder__item_table_header_first,
						parent, false);
			}

			final TextView textView = (TextView) convertView
					.findViewById(android.R.id.text1);
			textView.setText(headers[0]);
			textView.setTextColor(getActivity().getResources().getColor(
					R.color.stencil__white));
			textView.setTypeface(Typeface.DEFAULT_BOLD);
			return convertView;
		}

		private View getHeader(int row, int column, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.networkbuilder__item_table_header, parent,
						false);
			}

			final TextView textView = (TextView) convertView
					.findViewById(android.R.id.text1);
			// Header text is headers[column + 1], so column 0 shows the alias header.
			textView.setText(headers[column + 1]);
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			textView.setPadding(10, 0, 0, 0);
			textView.setTextColor(getActivity().getResources().getColor(
					R.color.stencil__white));

			textView.setTypeface(Typeface.DEFAULT_BOLD);
			return convertView;
		}

		private View getFirstBody(int row, int column, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.networkbuilder__item_table_first, parent,
						false);
			}
			convertView.setBackgroundColor(getActivity().getResources()
					.getColor(R.color.stencil__white));

			final TextView textView = (TextView) convertView
					.findViewById(android.R.id.text1);
			// This is always true here, because getItemViewType sends only column -1 to this
			// method; data[0] holds the party state.
			if (column == -1) {
				int FILTER_SINC = Integer.parseInt(getParty(row).data[column + 1]);

				// status icon: 0 unsynchronized, 1 synchronized, 2 ready, 3 closed
				switch (FILTER_SINC) {
				case 0:
					textView.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_status_unsynchronized, 0, 0, 0);
					break;
				case 1:
					textView.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_status_synchronized, 0, 0, 0);
					break;
				case 2:
					textView.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_status_ready, 0, 0, 0);
					break;
				case STATUS_PARTY_CLOSE:
					textView.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_status_closed, 0, 0, 0);
					break;
				}

			}

			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

			return convertView;
		}

		private View getBody(int row, int column, View convertView,
				ViewGroup parent) {
			String[] numberString;

			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.networkbuilder__item_table, parent, false);
			}

			convertView.setBackgroundColor(getActivity().getResources()
					.getColor(R.color.stencil__white));

			final TextView textView = (TextView) convertView
					.findViewById(android.R.id.text1);

			// Views are recycled across columns, so the icon and click state set for column 6 are
			// cleared before every body cell is filled.
			textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			textView.setClickable(false);
			if (column == 4) {
				// The total string, such as "14.5", is split into two parts that the sup_number
				// resource formats as HTML.
				numberString = NumberUtils.getDecimalNumberParts(getParty(row).data[column + 1]);
				final String number = numberString[0];
				final String cent = numberString[1];

				textView.setText(Html.fromHtml(getResources().getString(
						R.string.sup_number, number, cent)));
			} else if (column == 6) {

				textView.setText("");
				textView.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_play, 0, 0, 0);
				textView.setClickable(true);
				// The listener reads the row's party when tapped and opens its carts screen,
				// passing id, name and state as arguments.
				textView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						PartyCardsFragment fragment = new PartyCardsFragment();

						long idParty = getParty(row).partyId;
						String nameParty = getParty(row).name;
						int FILTER_SINC = getParty(row).status;

						Bundle extra = new Bundle();
						extra.putLong("Party_ID", idParty);
						extra.putString("Party_Name", nameParty);
						extra.putInt("Party_Status", FILTER_SINC);
						fragment.setArguments(extra);

						((MainActivity) getActivity()).addFragment(fragment);

					}
				});
			} else {
				String data = getParty(row).data[column + 1];

				textView.setText(getParty(row).data[column + 1]);
				textView.setClickable(false);
			}
			// Alignment comes from gravitys[column]; for example, column 5, the state label, is
			// right-aligned.
			textView.setGravity(gravitys[column]);
			textView.setPadding(10, 0, 10, 0);

			return convertView;
		}

		/**
		 * Returns the width of the specified column. Column numbers start from
		 * -1.
		 * 
		 * @param column
		 *            The column number for which to determine the width.
		 * @return The width of the specified column.
		 */
		@Override
		public int getWidth(int column) {
			// Example: column -1 at density 1.5 gives round(15 * 1.5) = round(22.5) = 23 px.
			return Math.round(widths[column + 1] * density);
		}

		/**
		 * Returns the height of the specified row. Row numbers start from -1.
		 * 
		 * @param row
		 *            The row number for which to determine the height.
		 * @return The height of the specified row.
		 */
		@Override
		public float getHeight(int row) {
			// The header row is 35 dp and body rows are 45 dp; at density 2 that gives 70 and 90
			// px.
			int rowHeight = 45;
			if (row == -1) {
				rowHeight = 35;
			}
			return Math.round(rowHeight * density);
		}

		/**
		 * Returns the type of view at the specified row and column: first
		 * header, header, first column or regular cell.
		 * 
		 * @param row
		 *            The row from which to return the view type.
		 * @param column
		 *            The column from which to return the view type.
		 * @return Returns the view type for the specified row and column.
		 */
		@Override
		public int getItemViewType(int row, int column) {
			final int itemViewType;
			if (row == -1 && column == -1) {
				itemViewType = 0;
			} else if (row == -1) {
				itemViewType = 1;
			} else if (column == -1) {
				itemViewType = 2;
			} else {
				itemViewType = 3;
			}
			return itemViewType;
		}

		/**
		 * Row indexes match familys, starting at 0 for the first body row.
		 */
		private PartyName getParty(int row) {
			return familys[row];
		}

		@Override
		public int getViewTypeCount() {
			return 5;
		}
	}

	/**
	 * Spinner entry with a mutable selected flag that SpinnerAdpater reads to style the text.
	 */
	public static class ItemMenu {

		private int id;

		private String name;

		private boolean selected;

		public ItemMenu() {

		}

		public ItemMenu(int id, String name, boolean selected) {
			this.id = id;
			this.name = name;
			this.selected = selected;

		}

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

	}

	/**
	 * Keeps its own reference to the entries array, so flags changed through valuesRight show on
	 * the next draw.
	 */
	private class SpinnerAdpater extends ArrayAdapter<ItemMenu> {

		ItemMenu[] values;

		public SpinnerAdpater(Context ctx, int txtViewResourceId,
				ItemMenu[] values) {
			super(ctx, txtViewResourceId, values);
			this.values = values;
		}

		@Override
		public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
			return getCustomView(position, cnvtView, prnt, true);
		}

		@Override
		public View getView(int pos, View cnvtView, ViewGroup prnt) {
			return getCustomView(pos, cnvtView, prnt, false);
		}

		public View getCustomView(int position, View convertView,
				ViewGroup parent, boolean dropDownView) {
			// A fresh view is inflated on every call; convertView is not reused.
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View view = inflater.inflate(R.layout.spinner_item, parent, false);

			TextView main_text = (TextView) view
					.findViewById(android.R.id.text1);

			if (dropDownView) {
				main_text.setPadding(10, 13, 10,13);
			}

			main_text.setText(values[position].getName());
			main_text.setTextSize(17);

			// Selected entries are white and bold, and others use the grey title colour; drop-down
			// rows also get extra padding above.
			if (values[position].isSelected()) {
				main_text.setTextColor(getActivity().getResources().getColor(
						R.color.stencil__white));
				main_text.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				main_text.setTextColor(getActivity().getResources().getColor(
						R.color.stencil__greytitle));
			}

			return view;
		}
	}

	/**
	 * Display record for one table row. data holds the strings for columns -1 to 6 in order:
	 * state, name, host, date, cart count text, total, state label, and an empty string for the
	 * button column.
	 */
	private class PartyName {
		private long partyId;
		private String name;
		private int status;
		private String[] data;

		PartyName(long id, String name, String host, long creationDate, int num,
				double total, int status, String jsonData) {
			this.partyId = id;
			this.name = name;
			this.status = status;

			// get date
			PartyPojo partyPojo = gson.fromJson(jsonData, PartyPojo.class);
			// The date column comes from the PartyDate field of the party's JSON, not from
			// creationDate.
			String date = partyPojo.PartyDate;

			String cardQuantity;
			// The singular label is used only for exactly one cart: 1 gives "1 " plus the singular
			// string, while 0 or 3 use the plural.
			if (num == 1) {
				cardQuantity = num
						+ " "
						+ getResources().getString(
								R.string.party_planning__myparties_carro);
			} else {
				cardQuantity = num
						+ " "
						+ getResources().getString(
								R.string.party_planning__myparties_carros);
			}

			String state;
			// Only STATUS_PARTY_CLOSE reads as closed; states 0, 1 and 2 all get the open label.
			if (status == STATUS_PARTY_CLOSE) {
				state = getResources().getString(
						R.string.party_planning__myparties_status_close);
			} else {
				state = getResources().getString(
						R.string.party_planning__myparties_status_open);
			}

			data = new String[] { String.valueOf(status), name, host, date,
					cardQuantity, String.valueOf(total), state, "" };
		}
	}
}
