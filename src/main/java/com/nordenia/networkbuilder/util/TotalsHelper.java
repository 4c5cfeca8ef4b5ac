/*
 * Wires an order-totals panel and its toggle button inside a host view, revealing the panel with a
 * slide-up animation and filling it from a shared Totals object. One of the onViewCreated
 * overloads must run first, because it looks up the panel and button and builds the animation;
 * updateTotals and disableDonationsButton then act on that panel. Callers change mTotals in place
 * and call updateTotals with a flow code, which is remembered so each later reveal redraws with
 * the same flow.
 */
package com.nordenia.networkbuilder.util;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.ui.widget.TotalsView;
import com.nordenia.stencil.lib.R;

public class TotalsHelper {

    /**
     * Flow codes passed through to TotalsView.setTotals; the field flow starts at 0, which matches
     * none of them, until updateTotals is first called.
     */
    public static int AUTOSHIP = 1;
    public static int ENROLL = 2;
    public static int ORDER = 3;
    public static int PARTIAL_PAYMENT = 4;
    public static int ORDER_PUBLIC = 5;
    public static int PARTY = 6;
    public static int PARTY_CLOSING = 7;

    private int flow;

    /**
     * Each setTotals call passes this same object, so edits made to it show up on the next reveal
     * or updateTotals.
     */
    public Totals mTotals = new Totals();
    private TotalsView mTotalsView;
    private Button totalsBtn;
    private Animation slideIn;

    public void onViewCreated(View v, Bundle savedInstanceState){
        mTotalsView = (TotalsView) v.findViewById(R.id.networkbuilder__TotalsView);

        totalsBtn = (Button) v.findViewById(R.id.networkbuilder__myorder_totals_button);
        totalsBtn.setOnClickListener(totalsClickListener);

        slideIn = AnimationUtils.loadAnimation(v.getContext(), R.anim.slide_in_up);
        slideIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            	// Shows the panel as the slide starts so it is visible while moving, and refreshes
            	// it with the latest totals and flow.
            	mTotalsView.setVisibility(View.VISIBLE);
                mTotalsView.setTotals(mTotals, flow);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {}
        });
    }

    public void onViewCreated(View v){
        mTotalsView = (TotalsView) v.findViewById(R.id.networkbuilder__TotalsView);

        totalsBtn = (Button) v.findViewById(R.id.networkbuilder__myorder_totals_button);
        totalsBtn.setOnClickListener(totalsClickListener);

        slideIn = AnimationUtils.loadAnimation(v.getContext(), R.anim.slide_in_up);
        slideIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            	mTotalsView.setVisibility(View.VISIBLE);
                mTotalsView.setTotals(mTotals, flow);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {}
        });
    }

    /**
     * Same wiring as the other overloads, plus a listener for the panel's donations control.
     */
    public void onViewCreated(View v, TotalsView.OnDonationsClickListener mOnDonationsClickListener){
        mTotalsView = (TotalsView) v.findViewById(R.id.networkbuilder__TotalsView);
        mTotalsView.setOnDonationsClickListener(mOnDonationsClickListener);

        totalsBtn = (Button) v.findViewById(R.id.networkbuilder__myorder_totals_button);
        totalsBtn.setOnClickListener(totalsClickListener);

        slideIn = AnimationUtils.loadAnimation(v.getContext(), R.anim.slide_in_up);
        slideIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            	mTotalsView.setVisibility(View.VISIBLE);
                mTotalsView.setTotals(mTotals, flow);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {}
        });
    }

    private View.OnClickListener totalsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only a GONE panel is animated in; taps while it is VISIBLE or INVISIBLE do nothing,
            // and this class never sets it back to GONE.
            if (mTotalsView.getVisibility() == View.GONE){
	            mTotalsView.startAnimation(slideIn);
            }
        }
    };

    /**
     * Stores flow before redrawing so later reveals from the button reuse it.
     */
    public void updateTotals(int flow){
        this.flow = flow;
        mTotalsView.setTotals(mTotals, flow);
    }

    public void disableDonationsButton(){
        mTotalsView.disableDonationsButton();
    }

}
