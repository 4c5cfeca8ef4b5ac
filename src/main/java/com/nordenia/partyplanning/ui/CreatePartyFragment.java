/*
 * Creates or edits a party. The form is handled by partyInterface, the party is registered with
 * the back end through a "PPRegisterParty" messenger task, and the result is written to the local
 * parties and carts content providers. onViewCreated reads the fragment arguments to choose
 * offline mode. When a partyId is given, it loads that party's stored JSON and sets the edit rules
 * from its stored status. The Save action picks one of four paths: re-register an unsynchronized
 * party, register changes to a known party, register a new party when online, or store it locally.
 * Replies come back through onResponse and onError, which either open the member picker, store the
 * server result, or fall back to a local unsynchronized copy. mPartyId and isUnsynchronized are
 * set when the view is created and steer every branch; the save methods replace mPartyId with the
 * server's id.
 */
package com.nordenia.partyplanning.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.Utils;
import com.nordenia.partyplanning.core.checkout.CartFragment;
import com.nordenia.partyplanning.core.checkout.JsonExtraData;
import com.nordenia.partyplanning.core.entity.Host;
import com.nordenia.partyplanning.core.entity.PartyPojo;
import com.nordenia.partyplanning.core.entity.responses.RegisterPartyResponse;
import com.nordenia.partyplanning.core.entity.responses.SearchMemberResponse;
import com.nordenia.partyplanning.core.interfaces.PartyInfoInterface;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.CartPreferences;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.PartyQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every callback lands on this instance: it listens for its own messenger tasks, the search button
 * and the alert dialogs it opens. Dialog id 1 only informs, and id 2 triggers navigation in
 * onPositiveClick.
 */
public class CreatePartyFragment extends BaseFragment
		implements TaskListener, View.OnClickListener, MyAlertDialogFragment.MyAlertDialogFragmentListener {
	/**
	 * Runs member-search tasks one at a time on a single worker thread; register tasks go through
	 * MessengerTask.execute instead.
	 */
	final Executor executor = Executors.newSingleThreadExecutor();
	/**
	 * Status column read from the stored party row; any value other than 0 and 3 falls to the
	 * editable default in onViewCreated.
	 */
	private int mPartyStatus;
	private boolean isOfflineParty = false;
	/**
	 * True when the loaded party has status 0. Save and onError then take the re-register branch
	 * ahead of the plain mPartyId branch.
	 */
	private boolean isUnsynchronized = false;
    /**
     * When set, a successful save returns to the cart screen, and a previously unsynchronized
     * party is recorded in CartPreferences.
     */
    private boolean fromPartyCatalog = false;
    /**
     * Id of the party being edited, or null when creating. It is the row key in the parties and
     * carts tables, and it is replaced by the server's PartyId once a registration is stored.
     */
    private String mPartyId = null;
    private Button searchMemberButton;
    /**
     * Form logic lives behind this interface; this fragment only calls setData, getData, fillHost,
     * the fill-address methods, clearFields and editableField on it.
     */
    @Inject private PartyInfoInterface partyInterface;
    @Inject private TTAHelper ttaService;
    @Inject private MobileLibraryManager mobileLibraryManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.partyplanning__fragment_create_party, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        showActionBar(true);

        getArguments().getBoolean("fromParty");
        fromPartyCatalog = getArguments().getBoolean("fromPartyCatalog");

        isOfflineParty = getArguments().getBoolean("isOfflineParty");

        searchMemberButton = (Button) view.findViewById(R.id.partyplanning_host_search_btn);
        // onClick reads the tag, not the label, to choose the action: "Search" runs a member
        // lookup and "Clear" empties the host fields.
        searchMemberButton.setTag("Search");

        searchMemberButton.setOnClickListener(this);

        // Init data
        partyInterface.onViewCreated(view, getArguments());

        String title;
        PartyPojo party = null;

        // Offline mode turns off member search, because a search sends a messenger task.
        if (isOfflineParty) {
            partyInterface.setOfflineParty();

            searchMemberButton.setEnabled(false);
            title = getString(R.string.party_planning_create_party_offline_title);
        } else {
            title = getString(R.string.party_planning_create_party_title);
        }

        // For an existing party, its JSON is read from the stored row, loaded into the form, and
        // the button switches to Clear because a host is already filled in.
        if (getArguments().containsKey("partyId")) {
            mPartyId = getArguments().getString("partyId");
            String dataJson = getPartyHost(getArguments().getString("partyId"));
            party = gson.fromJson(dataJson, PartyPojo.class);
            partyInterface.setData(party);
            searchMemberButton.setText(getResources().getString(R.string.stencil__myorder_clear_customer));
            searchMemberButton.setTag("Clear");
        }

        if(party != null) {
            // getPartyStatus returns 0 when no row matches, so a party with no stored status is
            // handled as not synchronized.
            mPartyStatus = getPartyStatus(mPartyId);

            // 0: not synchronized, 3: read only
            switch (mPartyStatus) {
                case 0:
                    isUnsynchronized = true;
                    setActionBarSave(party.PartyName, true);
                    break;
                case 3:
                    setActionBarSave(party.PartyName, false);
                    partyInterface.editableField(false);
                    searchMemberButton.setVisibility(View.GONE);

                    break;
                default:
                    setActionBarSave(party.PartyName, true);
                    partyInterface.editableField(true);
                    break;
            }
        } else {
            setActionBarSave(title, true);
        }
    }

    /**
     * Builds the action bar. The Save label appears only when isEditable is true; otherwise the
     * label is empty. The back action hides the cart fragment's bar, when that fragment exists,
     * before popping the back stack.
     */
    private void setActionBarSave(String title, boolean isEditable) {

         ActionBarCustomizationUtil.makeActionBar(
                title, isEditable ? getString(R.string.stencil__save) : "", 0,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Nothing is saved or sent unless check(true) passes.
                        if (check(true)) {
                            PartyPojo party = partyInterface.getData();

                            // The order of tests matters: a status-0 party also has an mPartyId,
                            // but it must be sent with PartyId set to null rather than the stored
                            // temporary id.
                            if (isUnsynchronized) {
                                party.PartyId = null;
                                MessengerTask.execute(getActivity(), CreatePartyFragment.this, getPartyJson(), "PPRegisterParty");
                            } else if (mPartyId != null) {
                                party.PartyId = mPartyId;
                                MessengerTask.execute(getActivity(), CreatePartyFragment.this, getPartyJson(party), "PPRegisterParty");
                            } else {
								// A new party needs a name not already stored locally, compared
								// case-insensitively. Online it is registered; offline it is
								// stored with a temporary id through createOfflineParty.
								if(isAvailablePartyName(party.PartyName)) {
									// Both checks must pass: the library's reachability check and
									// the platform's active-network check.
									if(DeviceConnection.networkReachable() && isOnline()) {
										party.PartyId = null;
										MessengerTask.execute(getActivity(), CreatePartyFragment.this, getPartyJson(party), "PPRegisterParty");
									} else {
										createOfflineParty();
									}
								} else {
									// Dialog id 1 only informs; onPositiveClick takes no action
									// for it.
									DialogFragment dialog = MyAlertDialogFragment.newInstance(CreatePartyFragment.this,
											1, null,
											getString(R.string.party_planning__name_duplicated),
											getString(android.R.string.ok), null);
									showDialogOnTop(dialog);
								}
                            }

                        }
                    }
                }, "", R.drawable.back_big, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CartFragment cf = (CartFragment) getFragmentManager().findFragmentByTag("cart");
                        if (cf != null) {
                            cf.showActionBar(false);
                        }
                        getFragmentManager().popBackStack();
                    }
                }, getActivity());
    }

    /**
     * True while an active network exists and is connected or connecting; false when there is no
     * active network.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
		(ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

	/**
	 * Matches the name column case-insensitively, so "Summer" collides with a stored "summer". The
	 * name counts as available only when the query returns a cursor with no rows; a null cursor
	 * leaves it unavailable.
	 */
	private boolean isAvailablePartyName(String name) {
		boolean isAvailable = false;

		Cursor cursor = null;

		StencilContentUri content = new StencilContentUri(getActivity());
		final String selection = "lower(name)" + " = " + "lower(?)";
		cursor = getActivity().getContentResolver().query(content.getPartiesUri(),
				PartyQuery.PROJECTION, selection,
				new String[] {name}, null);

		if ((cursor != null) && (!cursor.moveToNext())) {
			isAvailable = true;
		}
		if(cursor != null) {
			cursor.close();
		}

		return isAvailable;
	}

	/**
	 * Serializes the current form data as is, keeping whatever PartyId it already holds.
	 */
	public String getPartyJson() {
		return gson.toJson(partyInterface.getData());
	}

	/**
	 * Sets the argument's PartyId to mPartyId when one is known, so stored JSON and requests carry
	 * the current id. The passed object is changed.
	 */
	public String getPartyJson(PartyPojo party) {
		if (mPartyId != null) {
			party.PartyId = mPartyId;
		}
		return gson.toJson(party);
	}


	public String getHostData(Host host) {
		return gson.toJson(host);
	}

	@Override
	public void onDialogShow(DialogFragment dialog) {
		showDialogOnTop(dialog);
	}

	@Override
	public void onDialogDismis(DialogFragment dialog) {
		dismissDialogOnTop(dialog);
	}

	/**
	 * Routes replies by task id: only "PPSearchMember" goes to the search handler, and every other
	 * id is parsed as a register response.
	 */
	@Override
	public void onResponse(String taskId, String response) {
		Log.v(taskId, response);

		if ("PPSearchMember".equals(taskId)) {
			processSearchMember(gson.fromJson(response, SearchMemberResponse.class));
		} else {
			processRegisterParty(gson.fromJson(response, RegisterPartyResponse.class));
		}
	}

	@Override
	public void onError(String messageType, Exception e) {
		// Only failed registrations are acted on here.
		if ("PPRegisterParty".equals(messageType)) {
			try {
				// Registration failed: keep the party stored locally
				if (isUnsynchronized) {
					// Both known-party cases rewrite the existing row as unsynchronized; a new
					// party is inserted with a temporary id.
					updateParty();
				} else if (mPartyId != null) {
					updateParty();
				} else {
    				saveParty();
				}
			} catch (LeapException e1) {
				e1.printStackTrace();
				showDialog(getString(R.string.party_planning_created_party_dialog_title),
						e1.getMessage(),
						1);
				// Returning here skips clearing the form, so the entered data stays in place after
				// a storage failure.
				return;
			}

			// Runs after any successful local fallback, for edited parties as well as new ones.
			partyInterface.clearFields(true);
		}
	}

	/**
	 * Returns the string at column index 6 of PartyQuery.PROJECTION for the row with this
	 * party_id; callers parse it as PartyPojo JSON. If several rows match, the last one wins; if
	 * none match, the initial value is returned unchanged.
	 */
	private String getPartyHost(String party_id) {
		Cursor cursor = null;
		String hostString = "";

		StencilContentUri content = new StencilContentUri(getActivity());
		final String selection = "party_id" + "=?";

		cursor = getActivity().getContentResolver().query(content.getPartiesUri(), PartyQuery.PROJECTION, selection,
				new String[]{String.valueOf(party_id)}, null);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				hostString = cursor.getString(6);
			}
			cursor.close();
		}

		return hostString;
	}

	/**
	 * Reads the integer at column index 3 for the matching row. It starts at 0, so a missing row
	 * gives 0; if several rows match, the last one wins.
	 */
	private int getPartyStatus(String party_id) {
		Cursor cursor = null;
		int partyStatus = 0;

		StencilContentUri content = new StencilContentUri(getActivity());
		final String selection = "party_id" + "=?";

		cursor = getActivity().getContentResolver().query(content.getPartiesUri(), PartyQuery.PROJECTION, selection,
				new String[]{String.valueOf(party_id)}, null);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				partyStatus = cursor.getInt(3);
			}
			cursor.close();
		}

		return partyStatus;
	}

	@Override
	public void onClick(View v) {

		// Only the search button is handled.
		if(v == searchMemberButton)
		{
			if(searchMemberButton.getTag() == "Search")
			{
                try
				{

    				PartyPojo party = partyInterface.getData();

					// A search needs at least one of first or last name to be non-empty; for
					// example, an empty first name with last name "Lee" passes.
					if(isValidSearchMember(party))
					{
						// The task's future runs on the single-thread executor, and the reply
						// arrives in onResponse under "PPSearchMember".
						executor.execute(new MessengerTask(getActivity(), this, getSearchMemberJson(party), "PPSearchMember").future());
					}
					else
					{
                        DialogFragment dialog = MyAlertDialogFragment.newInstance(CreatePartyFragment.this,
                                1, null,
                                getString(R.string.cash_carry_criteria_search),
                                getString(android.R.string.ok), null);
                        showDialogOnTop(dialog);
					}

				}
                catch(LeapException e)
                {
			        e.printStackTrace();
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                }
			}
			else if(searchMemberButton.getTag() == "Clear")
			{
				// Clearing resets the button to Search and calls clearFields with false, unlike
				// the true used after a save.
				searchMemberButton.setText(getResources().getString(R.string.search_customer));
				searchMemberButton.setTag("Search");
				partyInterface.clearFields(false);
			}
		}
	}

    private boolean isValidSearchMember(PartyPojo party)
    {
    	return (party.Host.FirstName != null && party.Host.FirstName.length() > 0) || (party.Host.LastName != null && party.Host.LastName.length() > 0);
    }

    /**
     * Builds the search request from the form's host fields. MemberType is always "Customer" and
     * MemberId is sent empty.
     */
    private JSONObject getSearchMemberJson(PartyPojo party) throws JSONException, LeapException {
		JSONObject memberJS = new JSONObject();

    	memberJS.put("CorporateId", party.CorporateId);
		memberJS.put("MemberType", "Customer");
		memberJS.put("MemberId", "");
		memberJS.put("SponsorId", party.Host.SponsorID);
		memberJS.put("FirstName", party.Host.FirstName);
		memberJS.put("LastName", party.Host.LastName);
		memberJS.put("Email", party.Host.Email);
		memberJS.put("Phone", party.Host.Phone);

		return memberJS;
	}

	private void processSearchMember(SearchMemberResponse jsonResult ) {

    	// A non-empty member list opens the picker dialog, whose choice comes back through
    	// onItemListener; an empty or missing list shows a not-found alert.
    	if(jsonResult.Members != null && jsonResult.Members.size() > 0)
    	{
	        SearchMemberDialogFragment df = SearchMemberDialogFragment.newInstance(jsonResult);
	        df.setListener(onItemListener);
	        getFragmentManager().findFragmentByTag(SearchMemberDialogFragment.TAG);
	        if (df != null) {
	            df.show(getFragmentManager(), SearchMemberDialogFragment.TAG);
	        }
	    }
	    else
	    {
            String messageError = getResources().getString(R.string.stencil__myorder_order_customer_not_found);
	        DialogFragment dialog = MyAlertDialogFragment.newInstance(CreatePartyFragment.this,
					1, null,
					messageError,
					getString(android.R.string.ok), null);
			showDialogOnTop(dialog);
	    }
	}

	SearchMemberDialogFragment.OnItemSelectedListener onItemListener =
	        new SearchMemberDialogFragment.OnItemSelectedListener() {

		        @Override
		        public void onItemSelected(Host host) {

					String fn = host.FirstName;
					String ln = host.LastName;

		        	partyInterface.fillHost(host);
			        partyInterface.fillShipAddress(host.ShipAddress);
					partyInterface.fillBillAddress(host.BillAddress);



					if(fn.length() > 0 && ln.length() > 0 && host.ShipAddress != null && host.ShipAddress.Address1.length() > 0){

					searchMemberButton.setText(getResources().getString(R.string.stencil__myorder_clear_customer));
					searchMemberButton.setTag("Clear");}

		        }
		    };

	/**
	 * On success, stores the server result through the same three-way branch as the Save action.
	 * It logs an "update;" or "partyCreated;" event, then a "partySynched;" event and a success
	 * dialog with id 2. A server Error only shows its message with id 1; nothing is stored.
	 */
	private void processRegisterParty(RegisterPartyResponse jsonResult) {
        if (jsonResult.Error == null) {
			PartyPojo party = partyInterface.getData();
			Exception ex = null;
			// The current member id appears only in the update log entries.
			String memberId = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);

			try {
				String aux;
				String auxL;
				String auxA;
				if (isUnsynchronized) {
					updateParty(jsonResult);
					auxA = "update;";
					auxL = "memberId=" + memberId + ";";
					aux = "ElementName=" + mPartyId + ";";
				} else if (mPartyId != null) {
					updateParty(jsonResult);
					auxA = "update;";
					auxL = "memberId=" + memberId + ";";
					aux = "ElementName=" + mPartyId + ";";
				} else {
					// saveParty sets mPartyId to the server id first, so the "partyId=" log parts
					// carry the new id.
					saveParty(jsonResult);
					auxA = "partyCreated;";
					auxL = "partyId=" + mPartyId + ";";
					aux = "ElementName=" + party.Host.FirstName + " " + party.Host.LastName + ";";
				}
				ttaService.sendLog(auxA, "Party",
						aux, auxL, "", "");
			} catch (LeapException e) {
				e.printStackTrace();
				ex = e;
			}

			if(mPartyId == null)
			{
				partyInterface.clearFields(true);
            }

			// The synced log and the success dialog follow only when storing raised no
			// LeapException.
			if(ex == null) {
				String axA = "partySynched;";
				String aux = "ElementName=" + party.Host.FirstName + " " + party.Host.LastName + ";";
				String auxL = "partyId=" + mPartyId + ";";
				ttaService.sendLog(axA, "Party",
						aux, auxL, "", "");

				showDialog(getString(R.string.party_planning_created_party_dialog_title),
						getString(R.string.party_planning_created_party_dialog_message),
						2);
			} else {
				showDialog(getString(R.string.party_planning_created_party_dialog_title),
						ex.getMessage(),
						1);
			}

        } else {
			showDialog(getString(R.string.party_planning_created_party_dialog_title),
					jsonResult.Error.Message,
					1);
        }
	}

	/**
	 * Stores the form locally with a temporary id. On success it clears the form and shows dialog
	 * id 2, which navigates away when confirmed; a LeapException shows its message with id 1
	 * instead.
	 */
	private void createOfflineParty() {
		Exception ex = null;

		try {
			saveParty();
		} catch (LeapException e) {
			e.printStackTrace();
			ex = e;
		}

		if(ex == null) {
			partyInterface.clearFields(true);
			showDialog(getString(R.string.party_planning_created_offline_party_dialog_title),
					getString(R.string.party_planning_created_party_offline_dialog_message),
					2);
		} else {
			showDialog(getString(R.string.party_planning_created_offline_party_dialog_title),
					ex.getMessage(),
					1);
		}
	}

	/**
	 * Inserts a newly registered party and its host cart. The party row gets the server PartyId
	 * parsed as a long, state 2 and the party JSON. The cart row links back through the same
	 * party_id, with is_host 1, an empty total and the sync flag 0.
	 */
	private void saveParty(RegisterPartyResponse jsonResult) throws LeapException {
		PartyPojo party = partyInterface.getData();
		party.Host.MemberId = jsonResult.HostId;
		party.state = PartyPojo.READY_TO_CLOSE;
        // The cart id is the current time in milliseconds, also kept in the party JSON as
        // hostCartId so later updates can carry it over.
        String cartId = String.valueOf(System.currentTimeMillis());
        party.hostCartId = cartId;

		Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
		StencilContentUri content = new StencilContentUri(getActivity());

		// mPartyId must be set before getPartyJson runs, because that call stamps it into the
		// stored JSON.
		mPartyId = jsonResult.PartyId;

		ContentValues partyValues = new ContentValues();
		partyValues.put("party_id", Long.valueOf(jsonResult.PartyId));
		partyValues.put("subscriber_id", profile.subscriberId);

		partyValues.put("name", party.PartyName);
		partyValues.put("host_name", party.Host.FirstName + " " + party.Host.LastName);
		partyValues.put("state", Integer.valueOf(2));
		partyValues.put("json_data", getPartyJson(party));
		partyValues.put("creation_date", String.valueOf(System.currentTimeMillis()));

		getActivity().getContentResolver().insert(content.getPartiesUri(), partyValues);

		//Create cart for party

		SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
		Date date = Calendar.getInstance().getTime();
		// The cart is named after the host's first name and a six-digit yyMMdd date; for example,
		// Ana gives "Ana - " followed by the six digits.
		String nameDate = sdf.format(date);

		ContentUriCarts contentCarts = new ContentUriCarts(getActivity());
		ContentValues cartValues = new ContentValues();
		cartValues.put("cart_id", cartId);
		cartValues.put("cart_type", "0");
		cartValues.put("creation_date", String.valueOf(System.currentTimeMillis()));
		cartValues.put("name", party.Host.FirstName + " - " + nameDate);
		cartValues.put("total", "0");
		cartValues.put("buyerType", party.Host.MemberType);
		cartValues.put("buyer", profile.subscriberId);
		cartValues.put("type_order", Integer.valueOf(0));
		cartValues.put("sincronized", Integer.valueOf(0));
		cartValues.put("extra_data", JsonExtraData.getJsonItems(null, jsonResult.PartyId, cartId));
		cartValues.put("is_host", Integer.valueOf(1));
		cartValues.put("party_id", Long.valueOf(jsonResult.PartyId));
		contentCarts.insert(cartValues);
	}

	/**
	 * Runs after an existing party registers. It rewrites the party row and moves its carts from
	 * the old id to the server id. The state becomes SYNCHRONIZED when open carts exist for the
	 * party, otherwise READY_TO_CLOSE. hostCartId is copied from the stored JSON so it survives
	 * the rewrite.
	 */
	private void updateParty(RegisterPartyResponse jsonResult) throws LeapException {
		ContentUriCarts contentCarts = new ContentUriCarts(getActivity());

		String dataJson = getPartyHost(mPartyId);
		PartyPojo pojo = gson.fromJson(dataJson, PartyPojo.class);

		PartyPojo party = partyInterface.getData();
		party.Host.MemberId = jsonResult.HostId;

		if(contentCarts.hasOpenCarts(mPartyId)) {
			party.state = PartyPojo.SYNCHRONIZED;
		} else {
			party.state = PartyPojo.READY_TO_CLOSE;
		}
		party.hostCartId = pojo.hostCartId;

		String subscriberId = null;

		// If the profile cannot be read, the error is logged and the update still runs with an
		// empty subscriber id.
		try {
			Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			subscriberId = profile.subscriberId;
		} catch (LeapException e) {
			e.printStackTrace();
			subscriberId = "";
		}

		StencilContentUri content = new StencilContentUri(getActivity());

		ContentValues partyValues = new ContentValues();
		partyValues.put("party_id", Long.valueOf(jsonResult.PartyId));
		partyValues.put("name", party.PartyName);
		partyValues.put("host_name", party.Host.FirstName + " " + party.Host.LastName);
		partyValues.put("state", Integer.valueOf(party.state));
		// The JSON is stamped with mPartyId as it stands before the swap below, that is, the old
		// id.
		partyValues.put("json_data", getPartyJson(party));

		// The WHERE clause matches the old mPartyId while party_id is set to the server id. The
		// carts update does the same, and only after both is mPartyId replaced, so this order must
		// be kept.
		getActivity().getContentResolver().update(content.getPartiesUri(), partyValues,
				"subscriber_id=? AND party_id=?",
				new String[]{subscriberId, mPartyId});

        ContentValues cartValues = new ContentValues();
		cartValues.put("party_id", Long.valueOf(jsonResult.PartyId));
        contentCarts.update(cartValues, "party_id=?", new String[]{ mPartyId });
		mPartyId = jsonResult.PartyId;

        // A previously unsynchronized party saved from the catalog flow has its new id recorded in
        // CartPreferences.
        if (isUnsynchronized && fromPartyCatalog) {
	        CartPreferences.setPartyHasBeenSaved(getActivity(), true);
            CartPreferences.setPartyId(getActivity(), mPartyId);
        }

    }

	/**
	 * Offline counterpart of saveParty(response). One timestamp serves as party_id, cart id,
	 * hostCartId and both creation dates, and the state is UNSYNCHRONIZED. For example, timestamp
	 * 12345 gives both rows party_id 12345 and cart_id "12345". mPartyId is not changed.
	 */
	private void saveParty() throws LeapException {
		PartyPojo party = partyInterface.getData();
		party.state = PartyPojo.UNSYNCHRONIZED;
		Long tempPartyId = System.currentTimeMillis();
        String cartId = String.valueOf(tempPartyId);
        party.hostCartId = cartId;

		Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
		StencilContentUri content = new StencilContentUri(getActivity());

		ContentValues partyValues = new ContentValues();
		partyValues.put("party_id", tempPartyId);
		partyValues.put("subscriber_id", profile.subscriberId);
		partyValues.put("name", party.PartyName);
		partyValues.put("host_name", party.Host.FirstName + " " + party.Host.LastName);
		partyValues.put("state", Integer.valueOf(party.state));
		partyValues.put("json_data", getPartyJson(party));
		partyValues.put("creation_date", String.valueOf(tempPartyId));

		getActivity().getContentResolver().insert(content.getPartiesUri(), partyValues);

		//Create cart for party

		SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
		Date date = Calendar.getInstance().getTime();
		String nameDate = sdf.format(date);

		ContentUriCarts contentCarts = new ContentUriCarts(getActivity());
		ContentValues cartValues = new ContentValues();
		cartValues.put("cart_id", cartId);
		cartValues.put("cart_type", "0");
		cartValues.put("creation_date", String.valueOf(tempPartyId));
		cartValues.put("name", party.Host.FirstName + " - " + nameDate);
		cartValues.put("total", "0");
		cartValues.put("buyerType", party.Host.MemberType);
		cartValues.put("buyer", profile.subscriberId);
		cartValues.put("type_order", Integer.valueOf(0));
		cartValues.put("sincronized", Integer.valueOf(0));
		cartValues.put("extra_data", JsonExtraData.getJsonItems(null, String.valueOf(tempPartyId), cartId));
		cartValues.put("is_host", Integer.valueOf(1));
		cartValues.put("party_id", tempPartyId);
		contentCarts.insert(cartValues);
	}

	/**
	 * Called when a registration fails for a known party. It rewrites the row as UNSYNCHRONIZED
	 * and keeps its party_id and carts, carrying hostCartId over from the stored JSON.
	 */
	private void updateParty() throws LeapException {
		String dataJson = getPartyHost(mPartyId);
		PartyPojo pojo = gson.fromJson(dataJson, PartyPojo.class);

		PartyPojo party = partyInterface.getData();
		party.state = PartyPojo.UNSYNCHRONIZED;
		party.hostCartId = pojo.hostCartId;

		StencilContentUri content = new StencilContentUri(getActivity());

		ContentValues partyValues = new ContentValues();
		partyValues.put("name", party.PartyName);
		partyValues.put("host_name", party.Host.FirstName + " " + party.Host.LastName);
		partyValues.put("state", Integer.valueOf(party.state));
		partyValues.put("json_data", getPartyJson(party));

		String subscriberId = null;

		try {
			Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			subscriberId = profile.subscriberId;
		} catch (LeapException e) {
			e.printStackTrace();
			subscriberId = "";
		}

		getActivity().getContentResolver().update(content.getPartiesUri(), partyValues,
				"subscriber_id=? AND party_id=?",
				new String[]{subscriberId, mPartyId});
	}

	/**
	 * The id travels with the dialog and comes back in onPositiveClick: 2 after a completed save,
	 * 1 for messages and errors.
	 */
	private void showDialog(final String title, final String msg, final int id) {
        DialogFragment dialog = MyAlertDialogFragment.newInstance(CreatePartyFragment.this,
				id, title,
				msg,
				getString(android.R.string.ok), null);
        showDialogOnTop(dialog);
	}


	private void backFragment(){
		getFragmentManager().popBackStackImmediate();
	}

	/**
	 * Only id 2, a completed save, navigates. In the catalog flow it gives the new party id to the
	 * cart's temporary cart, if there is one, closes the cart fragment and pops back. Otherwise it
	 * opens a party list, choosing the fragment by whether the layout is a tablet.
	 */
	@Override
	public void onPositiveClick(int id) {
		if (id == 2) {
			if (fromPartyCatalog) {
				CartFragment cf = (CartFragment) getFragmentManager().findFragmentByTag("cart");

				if (cf != null) {
					cf.showActionBar(false);

					if (cf.mTempCart != null) {
						cf.mTempCart.setPartyId(mPartyId);
					}

					cf.closeFragment();
				}

				getFragmentManager().popBackStack();
			} else {
				Fragment nextFragment;
				if(isTablet())
				{
					nextFragment = new PartyMyPartiesFragment();
				}
				else
				{
					nextFragment = new PartyPartiesOrdersFragment();
				}
				((MainActivity) getActivity()).replaceFragment(nextFragment);
			}
		}
	}

	@Override
	public void onNegativeClick(int id) {

	}
}
