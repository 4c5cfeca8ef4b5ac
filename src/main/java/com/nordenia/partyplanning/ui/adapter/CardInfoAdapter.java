/*
 * Plugs Card into the generic CardFragmentsAdapter for a party's closing: it supplies empty cards,
 * reads each card's Amount, builds a CardOrderInfoFragment per card carrying the editable flag and
 * the base's listener, and passes amount changes on.
 */
package com.nordenia.partyplanning.ui.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import com.nordenia.networkbuilder.ui.cashcarry.adapters.CardFragmentsAdapter;
import com.nordenia.partyplanning.core.entity.Card;
import com.nordenia.partyplanning.ui.CardOrderInfoFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;

/**
 * Cards paying a party's closing, one CardOrderInfoFragment page each.
 */
public class CardInfoAdapter extends CardFragmentsAdapter<Card, CardOrderInfoFragment.OnCreditCardAmountListener> {

	/**
	 * Read each time newPage builds a page; nothing sets it back to true.
	 */
	private boolean editable = true;

	public CardInfoAdapter(FragmentManager fm, ViewPager viewPager, int flow) {
		super(fm, viewPager, flow);
	}

	@Override
	protected Card newCard() {
		return Card.createEmpty();
	}

	@Override
	protected double getAmount(Card card) {
		return card.Amount;
	}

	@Override
	protected BaseFragment newPage(Card card) {
		CardOrderInfoFragment page = CardOrderInfoFragment.newInstance(this, card, editable);
		page.setListener(listener);
		return page;
	}

	@Override
	protected void notifyCreditAmount(CardOrderInfoFragment.OnCreditCardAmountListener listener, String amount) {
		listener.onCreditAmountCard(amount);
	}

	/** Nothing to pay: the card forms can't be changed */
	public void disableCards() {
		editable = false;
		// refreshPages follows because pages only read the flag when they are built through
		// newPage.
		refreshPages();
	}
}
