/*
 * A custom LinearLayout that inflates a totals table, fills its amount cells from order-total
 * objects, and slides itself out of view when its close button is pressed. Callers pass a Totals
 * bundle and a flow code to setTotals. That method hides or shows table rows for the flow, then
 * hands one nested total object to the OrderTotal or PartyOrderTotal overload, which writes
 * formatted numbers into the cells that flow uses. initView looks up every view reference once,
 * all methods share those references, and every number goes through formatNumber. A donations
 * button forwards taps to an optional OnDonationsClickListener, which has to be set before
 * setTotals is called for the party flows.
 */
package com.nordenia.networkbuilder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.partyplanning.core.entity.PartyOrderTotal;
import com.nordenia.stencil.lib.R;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Taps on the close button, on the donations button and on the view itself all arrive at the
 * single onClick below, which tells them apart by view id.
 */
public class TotalsView extends LinearLayout implements View.OnClickListener {
	
	/**
	 * Row handles are looked up by id in initView, and setTotals toggles their visibility per
	 * flow. Apart from rows 2-5, 7 and 8 in the enroll flow, the code only ever hides rows, so a
	 * row hidden by one call stays hidden on later calls with another flow.
	 */
	private TableRow tableRow2;
	private TableRow tableRow3;
	private TableRow tableRow4;
	private TableRow tableRow5;
	private TableRow tableRow6;
	private TableRow tableRow7;
	private TableRow tableRow8;	
    private TableRow tableRow9;
    private TableRow tableRow10;
    private TableRow tableRow11;
    private TableRow tableRow12;
    private TableRow tableRow13;
    private TableRow tableRow14;
    private TableRow tableRow15;
    private TableRow tableRow16;
    private TableRow tableRow17;
    private TableRow tableRow18;
    private TableRow tableRow19;
    private TableRow tableRow20;
    private TableRow tableRow21;
    private TableRow tableRow22;
    private TableRow tableRow23;
    private TableRow tableRow24;
    private TableRow tableRow25;
	
	
	/**
	 * Initial-order cells, written only in the enroll flow from totals.initialOrderTotals.
	 */
	private TextView ioSubtotal;
	private TextView ioTaxesTitle;
	private TextView ioTaxes;
	private TextView ioShipping;
	private TextView ioShippingTaxesTitle;
	private TextView ioShippingTaxes;
	private TextView ioPvTotal;
	private TextView ioTotal;
	
	/**
	 * Cells shared by the order, public order, party and party closing flows; which of them get
	 * text depends on the overload and the flow.
	 */
	private TextView odSubTotal;
	private TextView odDiscount;
	private TextView odTaxesTitle;
	private TextView odTaxes;
	private TextView odShipping;
	private TextView odTotal;
	private TextView odDonations;
    private TextView odPartyCredit;
	
	/**
	 * Cells written only in the partial payment flow: the credit, the cash, and the absolute
	 * balance between them.
	 */
	private TextView odCreditPartial;
	private TextView odPaymentPartial;
    private TextView odBalancePartial;
	
	/**
	 * Cells written by the final branch of the OrderTotal overload, which the enroll and autoship
	 * flows reach.
	 */
	private TextView asSubtotal;
	private TextView asTaxesTitle;
	private TextView asTaxes;
	private TextView asShipping;
	private TextView asShippingTaxesTitle;
	private TextView asShippingTaxes;
	private TextView asPvTotal;
	private TextView asTotal;
	
	private LinearLayout ioLayout;

	/**
	 * Kept from construction for resource lookups and for loading the slide-out animation.
	 */
	private Context ctx;
	/**
	 * Loaded once in initView; its end callback hides this whole view.
	 */
	private Animation slideOut;
	
	/**
	 * Checked for null before use in the party flow, so the inflated layout need not contain it.
	 */
	private TextView mLabOrderNumber;
	private TextView mBtnDonations;
	/**
	 * Null until setOnDonationsClickListener is called. It is read when deciding whether to
	 * disable the donations button and again on each donations tap.
	 */
	private OnDonationsClickListener mOnDonationsClickListener;
    
    /**
     * Each constructor stores the context before calling initView, because initView loads the
     * animation through ctx.
     */
    public TotalsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ctx = context;
        initView(context);
    }

    public TotalsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
        initView(context);
    }

    public TotalsView(Context context) {
        super(context);
        ctx = context;
        initView(context);
    }    

    /**
     * Initializes the layout by inflating the corresponding container.
     **/
    private void initView(Context context) {
        // Inflating with this as root attaches the layout's children directly to this
        // LinearLayout, so the findViewById calls below search that inflated tree.
        inflate(context, R.layout.networkbuilder__view_enroll_totals, this);   
        setOrientation(VERTICAL);
        // In a layout editor preview all lookups and listeners are skipped, so every view field
        // stays null there. setTotals and disableDonationsButton therefore need a view built at
        // run time.
        if (!this.isInEditMode()) {
        	Button closeBtn = (Button) findViewById(R.id.networkbuilder__totals_close_button);        	
        	closeBtn.setOnClickListener(this);        	

            // Cast to TextView rather than Button, so any text view with this id can serve as the
            // donations trigger.
            mBtnDonations = (TextView) findViewById(R.id.btn_donations);
            mBtnDonations.setOnClickListener(this);
        	
        	mLabOrderNumber = (TextView) findViewById(R.id.stencil__lab_order_number);
        	
        	tableRow2 = (TableRow)findViewById(R.id.tableRow2);
        	tableRow3 = (TableRow)findViewById(R.id.tableRow3);
        	tableRow4 = (TableRow)findViewById(R.id.tableRow4);
        	tableRow5 = (TableRow)findViewById(R.id.tableRow5);
        	tableRow6 = (TableRow)findViewById(R.id.tableRow6);
        	tableRow7 = (TableRow)findViewById(R.id.tableRow7);
        	tableRow8 = (TableRow)findViewById(R.id.tableRow8);
            tableRow9 = (TableRow)findViewById(R.id.tableRow9);
            tableRow10 = (TableRow)findViewById(R.id.tableRow10);
            tableRow11 = (TableRow)findViewById(R.id.tableRow11);
            tableRow12 = (TableRow)findViewById(R.id.tableRow12);
            tableRow13 = (TableRow)findViewById(R.id.tableRow13);
            tableRow14 = (TableRow)findViewById(R.id.tableRow14);
            tableRow15 = (TableRow)findViewById(R.id.tableRow15);
            tableRow16 = (TableRow)findViewById(R.id.tableRow16);
            tableRow17 = (TableRow)findViewById(R.id.tableRow17);
            tableRow18 = (TableRow)findViewById(R.id.tableRow18);
            tableRow19 = (TableRow)findViewById(R.id.tableRow19);
            tableRow20 = (TableRow)findViewById(R.id.tableRow20);      
            tableRow21 = (TableRow)findViewById(R.id.tableRow21); 
            tableRow22 = (TableRow)findViewById(R.id.tableRow22); 
            tableRow23 = (TableRow)findViewById(R.id.tableRow23);      
            tableRow24 = (TableRow)findViewById(R.id.tableRow24); 
            tableRow25 = (TableRow)findViewById(R.id.tableRow25);
            
        	
        	 ioSubtotal = (TextView) findViewById(R.id.networkbuilder__initialorder_totals_subtotal);
             ioTaxesTitle = (TextView) findViewById(R.id.networkbuilder__initial_enroll_totals_taxes_title);
             ioTaxes = (TextView) findViewById(R.id.networkbuilder__initialorder_totals_taxes);
             ioShipping = (TextView) findViewById(R.id.networkbuilder__initialorder_totals_shipping);
             ioShippingTaxesTitle = (TextView) findViewById(R.id.networkbuilder__initial_enroll_totals_sh_taxes_title);
             ioShippingTaxes = (TextView) findViewById(R.id.networkbuilder__initialorder_totals_sh_taxes);
             ioPvTotal = (TextView) findViewById(R.id.networkbuilder__initialorder_totals_pv);
             ioTotal = (TextView) findViewById(R.id.networkbuilder__initialorder_totals_total);
             
             asSubtotal= (TextView) findViewById(R.id.networkbuilder__autoship_totals_subtotal);
             asTaxesTitle = (TextView) findViewById(R.id.networkbuilder__autoship_enroll_totals_taxes_title);             
             asTaxes = (TextView) findViewById(R.id.networkbuilder__autoship_totals_taxes);             
             asShipping = (TextView) findViewById(R.id.networkbuilder__autoship_totals_shipping);             
             asShippingTaxesTitle = (TextView) findViewById(R.id.networkbuilder__autoship_enroll_totals_sh_taxes_title);
             asShippingTaxes = (TextView) findViewById(R.id.networkbuilder__autoship_totals_sh_taxes);
             asPvTotal = (TextView) findViewById(R.id.networkbuilder__autoship_totals_pv);
             asTotal = (TextView) findViewById(R.id.networkbuilder__autoship_totals_total);             
             
             odSubTotal = (TextView) findViewById(R.id.networkbuilder__order_subtotal);
             odDiscount = (TextView) findViewById(R.id.networkbuilder__order_discount);  
             odTaxesTitle = (TextView) findViewById(R.id.networkbuilder__order_taxes_title);
             odTaxes = (TextView) findViewById(R.id.networkbuilder__order_taxes);
             odShipping = (TextView) findViewById(R.id.networkbuilder__order_shipping); 
             odTotal = (TextView) findViewById(R.id.networkbuilder__order_total);
             odDonations = (TextView)findViewById(R.id.networkbuilder__order_donations);
             odPartyCredit = (TextView) findViewById(R.id.partyplanning__party_credit);
             
             odCreditPartial = (TextView) findViewById(R.id.cashcarry_credit_order_total);
             odPaymentPartial = (TextView) findViewById(R.id.cashcarry_payment_order_total);
             odBalancePartial = (TextView) findViewById(R.id.cashcarry_balance_order_total);
             
             // Loaded once and reused on every close tap.
             slideOut = AnimationUtils.loadAnimation(ctx, R.anim.slide_out_down);
             slideOut.setAnimationListener(new Animation.AnimationListener() {
				
				public void onAnimationStart(Animation animation) {}
				
				public void onAnimationRepeat(Animation animation) {}
				
				// Runs after the slide finishes, so the view stays visible while it animates.
				// Nothing in this class sets it visible again, so a caller must do that to show
				// the totals anew.
				public void onAnimationEnd(Animation animation) {         	
					TotalsView.this.setVisibility(GONE);					
		        }
			});
        }
        // Setting a click listener also makes this view clickable, so taps on its background are
        // consumed here rather than reaching views behind it. onClick ignores them unless this
        // view carries one of the two button ids.
        setOnClickListener(this);
    }
    
	
    /**
     * Sets up the table for one flow and fills it from the matching part of totals; a null totals
     * or an unknown flow code changes nothing. Each branch first sets row visibility and then
     * delegates to an overload, so the overloads only write text and never touch rows.
     */
    public void setTotals(Totals totals, int flow)
    {
    	if (totals != null) {
	    	// Enroll shows initial-order and autoship values together. Rows 2-5, 7 and 8 are made
	    	// visible, row 6 is left as it was, and rows 16-25 are hidden.
	    	if (flow == TotalsHelper.ENROLL) {
	    		tableRow2.setVisibility(View.VISIBLE);
	    		tableRow3.setVisibility(View.VISIBLE);
	    		tableRow4.setVisibility(View.VISIBLE);
	    		tableRow5.setVisibility(View.VISIBLE);
	    		tableRow7.setVisibility(View.VISIBLE);
	    		tableRow8.setVisibility(View.VISIBLE);

                // The cashCarry boolean resource decides whether rows 9-15 are hidden; when it is
                // false, their visibility is left unchanged.
                boolean hasCashCarry = ctx.getResources().getBoolean(R.bool.cashCarry);
                if (hasCashCarry) {
                    tableRow9.setVisibility(View.GONE);
                    tableRow10.setVisibility(View.GONE);
                    tableRow11.setVisibility(View.GONE);
                    tableRow12.setVisibility(View.GONE);
                    tableRow13.setVisibility(View.GONE);
                    tableRow14.setVisibility(View.GONE);
                    tableRow15.setVisibility(View.GONE);
                }

	    		tableRow16.setVisibility(View.GONE);
	    		tableRow17.setVisibility(View.GONE);
	            tableRow18.setVisibility(View.GONE);
	            tableRow19.setVisibility(View.GONE);
	            tableRow20.setVisibility(View.GONE); 
	            tableRow21.setVisibility(View.GONE); 
	            tableRow22.setVisibility(View.GONE); 
	            tableRow23.setVisibility(View.GONE); 
	            tableRow24.setVisibility(View.GONE); 
	            tableRow25.setVisibility(View.GONE); 

	    		
	    		// Money values use two decimals and PV uses none. For example, a TaxPercent of
	    		// 8.25 appears as 8.25 inside the taxes title string, and a TotalPV of 120.0
	    		// appears as 120.
	    		ioSubtotal.setText(formatNumber(totals.initialOrderTotals.SubtotalAmount, 2));
	    		ioTaxesTitle.setText(ctx.getResources().getString(R.string.myorder_totals_taxes, formatNumber(totals.initialOrderTotals.TaxPercent, 2)));
	    		ioTaxes.setText(formatNumber(totals.initialOrderTotals.TaxAmount, 2));
	    		ioShipping.setText(formatNumber(totals.initialOrderTotals.ShippingCost, 2));
	    		ioShippingTaxesTitle.setText(ctx.getResources().getString(R.string.enroll_totals_sh_taxes, formatNumber(totals.initialOrderTotals.ShipTaxPercent, 2)));
	    		ioShippingTaxes.setText(formatNumber(totals.initialOrderTotals.ShippingTax, 2));
	    		ioPvTotal.setText(formatNumber(totals.initialOrderTotals.TotalPV, 0));
	    		ioTotal.setText(formatNumber(totals.initialOrderTotals.TotalAmount, 2));
	    		
	    		// The flow stays ENROLL, which the OrderTotal overload does not test for. The
	    		// autoship totals therefore land in its final branch and fill the as* cells.
	    		setTotals(totals.autoshipOrderTotals, flow);
	    	} else if(flow == TotalsHelper.AUTOSHIP) {
	    		tableRow2.setVisibility(View.GONE);
	    		tableRow3.setVisibility(View.GONE);
	    		tableRow4.setVisibility(View.GONE);
	    		tableRow5.setVisibility(View.GONE);
	    		tableRow6.setVisibility(View.GONE);
	    		tableRow7.setVisibility(View.GONE);
	    		tableRow8.setVisibility(View.GONE);
	    		tableRow21.setVisibility(View.GONE);
	    		tableRow22.setVisibility(View.GONE);
	            tableRow23.setVisibility(View.GONE);
	            tableRow24.setVisibility(View.GONE);
	            tableRow25.setVisibility(View.GONE);
	    		setTotals(totals.autoshipOrderTotals, flow);
	    	} else if (flow == TotalsHelper.ORDER) {
	    		tableRow2.setVisibility(View.GONE);
	    		tableRow3.setVisibility(View.GONE);
	    		tableRow4.setVisibility(View.GONE);
	    		tableRow5.setVisibility(View.GONE);
	    		tableRow6.setVisibility(View.GONE);
                tableRow7.setVisibility(View.GONE);
                tableRow8.setVisibility(View.GONE);
                tableRow9.setVisibility(View.GONE);
                tableRow10.setVisibility(View.GONE);
                tableRow11.setVisibility(View.GONE);
                tableRow12.setVisibility(View.GONE);
                tableRow13.setVisibility(View.GONE);
                tableRow14.setVisibility(View.GONE);
                tableRow15.setVisibility(View.GONE);
	    		tableRow21.setVisibility(View.GONE); 
	    		tableRow22.setVisibility(View.GONE); 
	            tableRow23.setVisibility(View.GONE);
	            tableRow24.setVisibility(View.GONE); 
	            tableRow25.setVisibility(View.GONE);
	    		setTotals(totals.orderSendOrderTotals, flow);
	    	} else if (flow == TotalsHelper.ORDER_PUBLIC) {
	    	    tableRow2.setVisibility(View.GONE);
	            tableRow3.setVisibility(View.GONE);
	            tableRow4.setVisibility(View.GONE);
	            tableRow5.setVisibility(View.GONE);
	            tableRow6.setVisibility(View.GONE);
	            tableRow7.setVisibility(View.GONE);
	            tableRow8.setVisibility(View.GONE);
	            tableRow9.setVisibility(View.GONE);
	            tableRow10.setVisibility(View.GONE);
	            tableRow11.setVisibility(View.GONE);
	            tableRow12.setVisibility(View.GONE);
	            tableRow13.setVisibility(View.GONE);
	            tableRow14.setVisibility(View.GONE);
	            tableRow15.setVisibility(View.GONE);
                tableRow17.setVisibility(View.GONE);
	            tableRow21.setVisibility(View.GONE); 
	            tableRow22.setVisibility(View.GONE); 
	            tableRow23.setVisibility(View.GONE);
	            tableRow24.setVisibility(View.GONE); 
	            tableRow25.setVisibility(View.GONE);
	            setTotals(totals.orderSendOrderTotals, flow);
            } else if (flow == TotalsHelper.PARTIAL_PAYMENT) {
                tableRow2.setVisibility(View.GONE);
                tableRow3.setVisibility(View.GONE);
                tableRow4.setVisibility(View.GONE);
                tableRow5.setVisibility(View.GONE);
                tableRow6.setVisibility(View.GONE);
                tableRow7.setVisibility(View.GONE);
                tableRow8.setVisibility(View.GONE);
                tableRow9.setVisibility(View.GONE);
                tableRow10.setVisibility(View.GONE);
                tableRow11.setVisibility(View.GONE);
                tableRow12.setVisibility(View.GONE);
                tableRow13.setVisibility(View.GONE);
                tableRow14.setVisibility(View.GONE);
                tableRow15.setVisibility(View.GONE);
                tableRow16.setVisibility(View.GONE);
                tableRow17.setVisibility(View.GONE);
                tableRow18.setVisibility(View.GONE);
                tableRow19.setVisibility(View.GONE);
                tableRow20.setVisibility(View.GONE);
                tableRow24.setVisibility(View.GONE);
                tableRow25.setVisibility(View.GONE);
                setTotals(totals.orderSendOrderTotals, flow);
            } else if (flow == TotalsHelper.PARTY) {
                tableRow2.setVisibility(View.GONE);
                tableRow3.setVisibility(View.GONE);
                tableRow4.setVisibility(View.GONE);
                tableRow5.setVisibility(View.GONE);
                tableRow6.setVisibility(View.GONE);
                tableRow7.setVisibility(View.GONE);
                tableRow8.setVisibility(View.GONE);
                tableRow9.setVisibility(View.GONE);
                tableRow10.setVisibility(View.GONE);
                tableRow11.setVisibility(View.GONE);
                tableRow12.setVisibility(View.GONE);
                tableRow13.setVisibility(View.GONE);
                tableRow14.setVisibility(View.GONE);
                tableRow15.setVisibility(View.GONE);
                tableRow21.setVisibility(View.GONE);
                tableRow22.setVisibility(View.GONE);
                tableRow23.setVisibility(View.GONE);
                tableRow25.setVisibility(View.GONE);

                // The button is only disabled here, never re-enabled, so a listener set after this
                // call still leaves it disabled; set the listener first.
                if (mOnDonationsClickListener == null) {
                    mBtnDonations.setEnabled(false);
                }

                // The order number label appears only when partyOrderTotals has an OrderNumber,
                // for example "Order #1042". The prefix is fixed text; only the number comes from
                // the data.
                if (mLabOrderNumber != null) {
                    if (totals.partyOrderTotals.OrderNumber != null) {
                        mLabOrderNumber.setVisibility(View.VISIBLE);
                        String labOrderNumber = String.format(Locale.getDefault(), "Order #%s", totals.partyOrderTotals.OrderNumber);
                        mLabOrderNumber.setText(labOrderNumber);
                    } else {
                        mLabOrderNumber.setVisibility(View.GONE);
                    }
                }

                setTotals(totals.partyOrderTotals, flow);
            } else if (flow == TotalsHelper.PARTY_CLOSING) {
                tableRow2.setVisibility(View.GONE);
                tableRow3.setVisibility(View.GONE);
                tableRow4.setVisibility(View.GONE);
                tableRow5.setVisibility(View.GONE);
                tableRow6.setVisibility(View.GONE);
                tableRow7.setVisibility(View.GONE);
                tableRow8.setVisibility(View.GONE);
                tableRow9.setVisibility(View.GONE);
                tableRow10.setVisibility(View.GONE);
                tableRow11.setVisibility(View.GONE);
                tableRow12.setVisibility(View.GONE);
                tableRow13.setVisibility(View.GONE);
                tableRow14.setVisibility(View.GONE);
                tableRow15.setVisibility(View.GONE);
                tableRow17.setVisibility(View.GONE);
                tableRow21.setVisibility(View.GONE);
                tableRow22.setVisibility(View.GONE);
                tableRow23.setVisibility(View.GONE);

                if (mOnDonationsClickListener == null) {
                    mBtnDonations.setEnabled(false);
                }
                setTotals(totals.partyOrderTotals, flow);
            }
    	}
    } 
      
    /**
     * Lets a caller disable the donations button outside setTotals; nothing in this class enables
     * it again.
     */
    public void disableDonationsButton() {
        mBtnDonations.setEnabled(false);
    }

    /**
     * Builds a fresh formatter in the default locale on each call and pins the number of fraction
     * digits. With two places, 1234.5 gives "1,234.50" in a US locale and "1.234,50" in a German
     * one. The minimum of one integer digit turns 0.5 into "0.50" rather than ".50". With zero
     * places the value is rounded, so 12.6 shows as 13.
     */
    private String formatNumber(double d, int decimalPlaces) {
    	NumberFormat f = NumberFormat.getNumberInstance();
    	f.setMaximumFractionDigits(decimalPlaces);
    	f.setMinimumFractionDigits(decimalPlaces);
    	f.setMinimumIntegerDigits(1);
    	return f.format(d);
    }

	/**
	 * A donations tap with no listener set does nothing.
	 */
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.networkbuilder__totals_close_button) {
			// The view keeps its space until the animation ends, when the listener set in initView
			// hides it.
			startAnimation(slideOut);
		} else if (id == R.id.btn_donations) {
			if (mOnDonationsClickListener != null) {
				mOnDonationsClickListener.OnDonationsClick();
			}
		}
	}    
	
	/**
	 * Writes one OrderTotal into the cell group chosen by flow; a null totals is ignored. Any flow
	 * other than order, public order or partial payment, including enroll and autoship, falls
	 * through to the as* cells.
	 */
	public void setTotals(OrderTotal totals, int flow) {
		if (totals != null) {
			if (flow == TotalsHelper.ORDER) {
				odSubTotal.setText(formatNumber(totals.SubtotalAmount, 2));
				odTaxesTitle.setText(ctx.getResources().getString(R.string.myorder_totals_taxes, formatNumber(totals.TaxPercent, 2)));
				odTaxes.setText(formatNumber(totals.TaxAmount, 2));
				odShipping.setText(formatNumber(totals.ShippingCost, 2));
				odDiscount.setText(formatNumber(totals.Adjustment, 2));
				odTotal.setText(formatNumber(totals.TotalAmount, 2));
			
			} else if (flow == TotalsHelper.ORDER_PUBLIC) {
	            odSubTotal.setText(formatNumber(totals.SubtotalAmount, 2));
	            odTaxes.setText(formatNumber(totals.TaxAmount, 2));
	            odShipping.setText(formatNumber(totals.ShippingCost, 2));
	            odTotal.setText(formatNumber(totals.TotalAmount, 2));
	            
            } else if (flow == TotalsHelper.PARTIAL_PAYMENT) {
                // The balance is the absolute gap between credit and cash. A CreditAmount of 50
                // and a CashAmount of 80 give -30, which is flipped to 30 and shown as 30.00.
                double balance = totals.CreditAmount - totals.CashAmount;
                balance = balance < 0 ? -balance : balance;
                odCreditPartial.setText(formatNumber(totals.CreditAmount, 2));
                odPaymentPartial.setText(formatNumber(totals.CashAmount , 2));
                odBalancePartial.setText(formatNumber(balance, 2));
            } else {
				asSubtotal.setText(formatNumber(totals.SubtotalAmount, 2));
				asTaxesTitle.setText(ctx.getResources().getString(R.string.myorder_totals_taxes, formatNumber(totals.TaxPercent, 2)));
				asTaxes.setText(formatNumber(totals.TaxAmount, 2));
				asShipping.setText(formatNumber(totals.ShippingCost, 2));
				asShippingTaxes.setText(formatNumber(totals.ShippingTax, 2));
				asPvTotal.setText(formatNumber(totals.TotalPV, 0));
				asTotal.setText(formatNumber(totals.TotalAmount, 2));
			}
		}
	}

    /**
     * Handles only the two party flows; any other flow, or a null totals, leaves the cells
     * unchanged.
     */
    public void setTotals(PartyOrderTotal totals, int flow) {
	    if (totals != null) {
	        if (flow == TotalsHelper.PARTY) {
	            odSubTotal.setText(formatNumber(totals.SubtotalAmount, 2));
	            odTaxes.setText(formatNumber(totals.TaxAmount, 2));
	            odShipping.setText(formatNumber(totals.ShippingCost, 2));
	            odTotal.setText(formatNumber(totals.TotalAmount, 2));
	            odDonations.setText(formatNumber(totals.Donations, 2));
	            odDiscount.setText(formatNumber(totals.Discount, 2));
            } else if (flow == TotalsHelper.PARTY_CLOSING) {
                odSubTotal.setText(formatNumber(totals.SubtotalAmount, 2));
                odTaxes.setText(formatNumber(totals.TaxAmount, 2));
                odShipping.setText(formatNumber(totals.ShippingCost, 2));
                odTotal.setText(formatNumber(totals.TotalAmount, 2));
                odDonations.setText(formatNumber(totals.Donations, 2));
                odPartyCredit.setText(formatNumber(totals.Discount, 2));
            }
		}
	}

    /**
     * Callback for the donations button. It takes no arguments, so listeners must read any state
     * they need themselves.
     */
    public interface OnDonationsClickListener {
	    void OnDonationsClick();
	}

	public OnDonationsClickListener getOnDonationsClickListener() {
	    return mOnDonationsClickListener;
	}

	/**
	 * Must be called before setTotals with a party flow, because those calls disable the button
	 * when no listener is set yet. Passing null later leaves the button state as it is, but taps
	 * then do nothing.
	 */
	public void setOnDonationsClickListener(OnDonationsClickListener onDonationsClickListener) {
	    this.mOnDonationsClickListener = onDonationsClickListener;
	}
}
