/*
 * Adds booking fields to HostForm for a checkout. onViewCreated must run first, binding the
 * person's fields through bindHost and then the booking views. getData rebuilds the CheckOutPojo
 * from the fields on each call, reusing the object passed to setData, and attaches a Booking only
 * when the booking layout shows and a name is typed. setBooking makes that layout visible.
 */
package com.nordenia.partyplanning.core.checkout;

import android.os.Bundle;
import android.view.View;

import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.Booking;
import com.nordenia.partyplanning.core.interfaces.HostForm;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

/**
 * The form of CheckOutCartInfoFragment: the order's customer and addresses and, for a party's guest, the party the
 * guest books (left empty, no party is booked).
 */
public class CheckOutInfoForm extends HostForm implements CheckOutInterface {

	private CheckOutPojo mData;
	private View mBookingLayout;
	private PopupEditText mBookName;
	private PopupEditText mBookDate;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		bindHost(view);
		mBookingLayout = view.findViewById(R.id.partyplanning__booking_layout);
		mBookName = (PopupEditText) view.findViewById(R.id.partyplanning__booking_name);
		mBookDate = (PopupEditText) view.findViewById(R.id.partyplanning__booking_date);
	}

	@Override
	public CheckOutPojo getData() {
		// Happens when setData was never called or was given null.
		if (mData == null) {
			mData = new CheckOutPojo();
		}
		// The addresses come from the Host, so the pojo's ship and bill addresses are the same
		// objects as the customer's.
		mData.Customer = getHost();
		mData.ShipAddress = mData.Customer.ShipAddress;
		mData.BillAddress = mData.Customer.BillAddress;
		mData.sameBillingAddress = isSameBillingAddress();
		mData.customerId = getSubscriberId();
		String bookName = text(mBookName);
		// The name alone decides: a date typed without a name books nothing.
		if (mBookingLayout.getVisibility() == View.VISIBLE && bookName.length() > 0) {
			// Reusing an existing Booking keeps any fields of it that this form does not show.
			Booking booking = mData.submitOrder.Booking != null ? mData.submitOrder.Booking : new Booking();
			booking.BookName = bookName;
			booking.EventDate = text(mBookDate);
			booking.Host = mData.Customer;
			mData.submitOrder.Booking = booking;
		} else {
			// A hidden layout or an empty name drops any booking set earlier.
			mData.submitOrder.Booking = null;
		}
		return mData;
	}

	@Override
	public void setData(CheckOutPojo pojoCheckOut) {
		mData = pojoCheckOut;
		// Only the booking fields are filled here; the person's fields are left as they are.
		if (pojoCheckOut != null && pojoCheckOut.submitOrder != null && pojoCheckOut.submitOrder.Booking != null) {
			mBookName.setText(pojoCheckOut.submitOrder.Booking.BookName);
			mBookDate.setText(pojoCheckOut.submitOrder.Booking.EventDate);
		}
	}

	@Override
	public void clearFields() {
		clearHost();
	}

	@Override
	public void editableField(boolean editable) {
		super.editableField(editable);
		mBookName.setPoputEditEnabled(editable);
		mBookDate.setPoputEditEnabled(editable);
	}

	/** The order is a party's guest order: the guest may book a party */
	@Override
	public void setBooking() {
		mBookingLayout.setVisibility(View.VISIBLE);
	}
}
