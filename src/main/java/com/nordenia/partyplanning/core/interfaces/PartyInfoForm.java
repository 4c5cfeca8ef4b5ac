/*
 * Party creation form on top of HostForm. onViewCreated binds the person's fields, then the party
 * name and date, both required. setData fills the views from a PartyPojo, preferring the host's
 * own addresses over the pojo's; getData writes the views back into that pojo, or a new one, and
 * also uses the shipping address as the party address.
 */
package com.nordenia.partyplanning.core.interfaces;

import android.os.Bundle;
import android.view.View;

import com.nordenia.networkbuilder.util.Utils;
import com.nordenia.partyplanning.core.entity.Host;
import com.nordenia.partyplanning.core.entity.PartyPojo;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

/**
 * The form of CreatePartyFragment: the party's name and date, its host and the host's addresses (the party is held
 * at the host's shipping address).
 */
public class PartyInfoForm extends HostForm implements PartyInfoInterface {

	private PartyPojo mData;
	private PopupEditText mName;
	private PopupEditText mDate;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		bindHost(view);
		mName = field(R.id.partyplanning__party_name, R.string.stencil__authenticator_name_required);
		mDate = field(R.id.partyplanning__party_date, R.string.partyplanning__party_date_required);
	}

	@Override
	public PartyPojo getData() {
		if (mData == null) {
			mData = new PartyPojo();
		}
		mData.PartyName = text(mName);
		mData.PartyDate = text(mDate);
		// Filled only when blank, so a party loaded with an id keeps it.
		if (mData.CorporateId == null || mData.CorporateId.length() == 0) {
			mData.CorporateId = Utils.getCurrentMemberId(mView.getContext(), mobileLibraryManager);
		}
		mData.Host = getHost();
		mData.ShipAddress = mData.Host.ShipAddress;
		// Shipping and party address are the same object.
		mData.PartyAddress = mData.Host.ShipAddress;
		mData.BillAddress = mData.Host.BillAddress;
		mData.sameBillingAddress = isSameBillingAddress();
		return mData;
	}

	@Override
	public void setData(PartyPojo data) {
		mData = data;
		if (data != null) {
			mName.setText(data.PartyName);
			mDate.setText(data.PartyDate);
			fillHost(data.Host);
			// With no host, neither address is filled, even when the pojo has addresses.
			if (data.Host != null) {
				fillShipAddress(data.Host.ShipAddress != null ? data.Host.ShipAddress : data.ShipAddress);
				fillBillAddress(data.Host.BillAddress != null ? data.Host.BillAddress : data.BillAddress);
			}
		}
	}

	/** A party made offline has a host the platform doesn't know yet */
	@Override
	public void setOfflineParty() {
		// getHost first copies the fields into the held Host; clearing MemberId there makes later
		// getData calls return the host without it.
		Host host = getHost();
		host.MemberId = null;
	}

	@Override
	public void clearFields(boolean isDate) {
		clearHost();
		// true forgets the whole party, including name and date; false keeps the party and its
		// fields but drops the host.
		if (isDate) {
			mData = null;
			mName.setText("");
			mDate.setText("");
		} else if (mData != null) {
			mData.Host = null;
		}
	}

	@Override
	public void editableField(boolean isActive) {
		super.editableField(isActive);
		mName.setPoputEditEnabled(isActive);
		mDate.setPoputEditEnabled(isActive);
	}
}
