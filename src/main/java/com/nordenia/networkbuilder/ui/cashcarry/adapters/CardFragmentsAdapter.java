package com.nordenia.networkbuilder.ui.cashcarry.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.nordenia.stencil.lib.ui.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pager of the card forms of a payment, one page fragment per card; a page writes what the user types
 * into its card. The cash &amp; carry (CardInfoAdapter) and the party planning payments
 * (partyplanning CardInfoAdapter, CheckOutCardInfoAdapter) name the card, its page and the listener
 * told of the card amounts.
 * (CardInfoViewAdapter is the same pager made of views.)
 */
public abstract class CardFragmentsAdapter<C, L> extends PagerAdapter {
	/* ENROLL and ORDER Flows*/
	public static final int FLOW_ENROLL = 1, FLOW_ORDER = 2;

	private final FragmentManager mFragmentManager;
	private final ViewPager mViewPager;
	protected final int mFlow;

	private FragmentTransaction mCurTransaction = null;
	private Fragment mCurrentPrimaryItem = null;

	private List<C> cards = new ArrayList<C>();
	private final Map<C, BaseFragment> pages = new IdentityHashMap<C, BaseFragment>();
	protected L listener;

	private double totalAmount;

	protected CardFragmentsAdapter(FragmentManager fm, ViewPager viewPager, int flow) {
		super();
		this.mFragmentManager = fm;
		this.mFlow = flow;
		this.cards.add(newCard());
		this.mViewPager = viewPager;
		this.mViewPager.setAdapter(this);
	}

	/** A new empty card */
	protected abstract C newCard();

	protected abstract double getAmount(C card);

	/** The form of the card, told of this adapter and of the listener */
	protected abstract BaseFragment newPage(C card);

	/** Tells the listener the amount the cards now pay */
	protected abstract void notifyCreditAmount(L listener, String amount);

	@Override
	public int getCount() {
		return cards.size();
	}

	@Override
	public int getItemPosition(Object object) {
		for (int i = 0; i < cards.size(); i++) {
			if (pages.get(cards.get(i)) == object) {
				return i;
			}
		}
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (mCurTransaction == null) {
			mCurTransaction = mFragmentManager.beginTransaction();
		}

		/* Reuse the page already made for this card,
		   make a new one otherwise */
		C card = cards.get(position);
		BaseFragment page = pages.get(card);
		if (page == null) {
			page = newPage(card);
			pages.put(card, page);
			mCurTransaction.add(container.getId(), page);
		} else {
			mCurTransaction.attach(page);
		}
		if (page != mCurrentPrimaryItem) {
			page.setMenuVisibility(false);
			page.setUserVisibleHint(false);
		}
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (mCurTransaction == null) {
			mCurTransaction = mFragmentManager.beginTransaction();
		}
		Fragment page = (Fragment) object;
		if (pages.containsValue(page)) {
			mCurTransaction.detach(page);
		} else {
			// its card was removed
			mCurTransaction.remove(page);
		}
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment page = (Fragment) object;
		if (page != mCurrentPrimaryItem) {
			if (mCurrentPrimaryItem != null) {
				mCurrentPrimaryItem.setMenuVisibility(false);
				mCurrentPrimaryItem.setUserVisibleHint(false);
			}
			if (page != null) {
				page.setMenuVisibility(true);
				page.setUserVisibleHint(true);
			}
			mCurrentPrimaryItem = page;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (mCurTransaction != null) {
			mCurTransaction.commitAllowingStateLoss();
			mCurTransaction = null;
			mFragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}

	/*
		Remove card from the cards list
	 */
	public void remove(C card) {
		final int index = this.cards.indexOf(card);
		if (index < 0) {
			return;
		}
		this.cards.remove(index);
		this.pages.remove(card);
		this.notifyDataSetChanged();

		mViewPager.setCurrentItem(Math.max(index - 1, 0));

		if (listener != null) {
			notifyCreditAmount(listener, String.valueOf(getTotal()));
		}
	}

	public void addCard() {
		this.cards.add(newCard());
		this.notifyDataSetChanged();
		mViewPager.setCurrentItem(this.cards.size() - 1);
	}

	/** Sum of the amounts of all the cards */
	public double getTotal() {
		double total = 0;
		for (C card : this.cards) {
			total += getAmount(card);
		}
		return total;
	}

	/*
		Get the list of cards with a non-zero amount
	 */
	public List<C> getCards() {
		List<C> cards = new ArrayList<C>();
		for (C card : this.cards) {
			if (getAmount(card) != 0) {
				cards.add(card);
			}
		}
		return cards;
	}

	/** Shows these cards (a payment already made) instead */
	public void setCards(List<C> cards) {
		this.cards = cards != null ? cards : new ArrayList<C>();
		refreshPages();
	}

	/** Whether the form of every card shown so far is filled in correctly (errors are shown) */
	public boolean getValidateData() {
		boolean valid = true;
		for (BaseFragment page : pages.values()) {
			if (page.getView() != null && !page.check(true)) {
				valid = false;
			}
		}
		return valid;
	}

	public void setListener(final L listener) {
		this.listener = listener;
	}

	public void setTotalAmount(double total) {
		this.totalAmount = total;
	}

	public double getTotalAmount() {
		return this.totalAmount;
	}

	/** Makes every page again */
	protected void refreshPages() {
		pages.clear();
		notifyDataSetChanged();
	}
}
