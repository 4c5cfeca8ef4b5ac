/*
 * Pages through a list of cards in a ViewPager, one CardInfoOrderView per card, starting with one
 * empty card and attaching itself to the pager on construction. Pages are built lazily and cached
 * in a views list whose indices follow the card indices, so addCard and remove change the cards
 * list and then ask the pager to refresh. Amount totals are either summed from the cards or held
 * as plain values set by callers.
 */
package com.nordenia.networkbuilder.ui.cashcarry.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.propay.entity.TradeMark;
import com.nordenia.networkbuilder.ui.cashcarry.order.CardInfoOrderView;
import com.nordenia.networkbuilder.ui.enroll.entity.State;

import java.util.ArrayList;
import java.util.List;

public class CardInfoViewAdapter extends PagerAdapter {
    /* ENROLL and ORDER Flows*/
    public static int FLOW_ENROLL = 1, FLOW_ORDER = 2;

    private final List<State> states;
    private final List<TradeMark> tradeMarks;

    private FragmentTransaction mCurTransaction = null;
    private ViewPager mViewPager;
    private Fragment mCurrentPrimaryItem = null;

    /**
     * Cache of built pages, indexed by card position; getItemPosition relies on this order, and a
     * view not found here reports POSITION_NONE.
     */
    private final List<View> views = new ArrayList<>();
    private List<Card> cards = new ArrayList<>();
    private final int mFlow;
    private OnCreditCardAmountListener listener;

    /**
     * These three are stored as callers set them; unlike getTotal they are never derived from the
     * cards.
     */
    private double totalAmount;
    private double cashAmount;
    private double creditAmount;

    public interface OnCreditCardAmountListener {
        public void onCreditAmountCardChanged();
    }

    public CardInfoViewAdapter(ViewPager viewPager, int flow, List<State> states, List<TradeMark> tradeMarks) {
        super();

        // The pager starts with one blank card page, so getCount begins at 1.
        this.cards.add(Card.createEmpty());
        this.mViewPager = viewPager;
        this.mViewPager.setAdapter(this);
        this.mFlow=flow;
        this.states=states;
        this.tradeMarks=tradeMarks;
    }

    @Override
    public int getItemPosition(Object object) {
        int idx = this.views.indexOf(object);

        if (idx == -1) {
            return POSITION_NONE;
        }
        else {
            return idx;
        }
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((View)object);
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        /* Reuse the view already built for this position,
           create a new one otherwise */

        CardInfoOrderView v;

            // A view is created only when the cache has no entry at this index; it is appended, so
            // this assumes pages are first requested in increasing order.
            if (this.views.size() <= position) {
                v = new CardInfoOrderView(collection.getContext(), this.cards.get(position),   this.states, this.tradeMarks);
                this.views.add(v);
            }
            else {
                v = (CardInfoOrderView)this.views.get(position);
            }

        v.setItemsAdapter(this);
        collection.addView(v);

        return v;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    /*
        Remove card from the cards list
     */
    public void remove(Card mCard) {
        // The index is taken before removal because the same position must be dropped from views
        // to keep both lists aligned.
        final int index = this.cards.indexOf(mCard);

        this.cards.remove(mCard);
        // Detaching and reattaching the adapter makes the pager discard its current pages and
        // rebuild them from the shortened views list.
        mViewPager.setAdapter(null);
        this.views.remove(index);
        mViewPager.setAdapter(this);
        this.notifyDataSetChanged();

        // Shows the card before the removed one; removing the first card requests position -1.
        mViewPager.setCurrentItem(index - 1);

        if (listener != null) {
            listener.onCreditAmountCardChanged();
        }

        // Whichever card is now last gets its new-card button shown again.
        CardInfoOrderView v = (CardInfoOrderView)this.views.get(this.views.size() - 1);
        v.newCardBtn.setVisibility(View.VISIBLE);
    }

    public void addCard() {
        this.cards.add(Card.createEmpty());
        this.notifyDataSetChanged();
        // Moves to the new last page, whose view instantiateItem builds on demand.
        mViewPager.setCurrentItem(this.cards.size()-1);
    }

    public double getTotal() {
        double total = 0;
        // Counts every card, zero-amount ones included; e.g. amounts 10, 0 and 5 give 15, while
        // getCards would return only the 10 and the 5.
        for (Card card : this.cards) {
            total += card.Amount;
        }
        return total;
    }

    /*
        Get the list of cards with a non-zero amount
     */
    public List<Card> getCards() {
        List<Card> cards = new ArrayList<>();
        for (int i = 0; i < this.cards.size(); i++) {
            Card card = this.cards.get(i);
            if (card.Amount != 0) {
                cards.add(card);
            }
        }

        return cards;
    }

    public void setCards(List<Card> cards) {
        // Replaces the list reference only; the pager is not notified and cached views keep the
        // cards they were built from.
        this.cards = cards;
    }

    public void setListener(final OnCreditCardAmountListener listener) {
        this.listener = listener;
    }

    public void setTotalAmount(double total) {
        this.totalAmount = total;
    }

    public double getTotalAmount() {
        return this.totalAmount;
    }

    public double getCashAmount() {
        return cashAmount;
    }

    public void setCashAmount(double cashAmount) {
        this.cashAmount = cashAmount;
    }

    public double getCreditAmount() {
        return creditAmount;
    }

    public void setCreditAmount(double creditAmount) {
        this.creditAmount = creditAmount;
    }

    /**
     * Pages receive this adapter via setItemsAdapter; this relays a change to the listener when
     * one is registered.
     */
    public void onCreditAmountCardChanged() {
        if (this.listener != null) {
            this.listener.onCreditAmountCardChanged();
        }
    }
}
