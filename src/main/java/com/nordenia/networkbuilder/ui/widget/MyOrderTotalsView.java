/*
 * Shows order totals in a vertical LinearLayout inflated from a layout. initView looks up the
 * close button and the eight total text views. setTotals then fills those views from a Totals
 * object, formatting each value through formatNumber. A click on the close button hides the whole
 * view. The view lookups are skipped in the layout editor preview, so setTotals relies on running
 * in the app after construction.
 */
package com.nordenia.networkbuilder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.stencil.lib.R;

import java.text.NumberFormat;

public class MyOrderTotalsView extends LinearLayout implements
    View.OnClickListener {

  private TextView tvSubtotalTotal;
  private TextView tvTaxTitle;
  private TextView tvTax;
  private TextView tvShipping;
  private TextView tvShTaxTitle;
  private TextView tvShTax;
  private TextView tvTotal;
  private TextView tvPv;
  private Context ctx;

  public MyOrderTotalsView(Context context) {
    // ctx is not assigned here, but initView assigns it, so setTotals can read resources whichever
    // constructor was used.
    super(context);
    initView(context);
  }

  public MyOrderTotalsView(Context context, AttributeSet attrs) {
    super(context, attrs);
    ctx = context;
    initView(context);
  }

  public MyOrderTotalsView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    ctx = context;
    initView(context);
  }

  private void initView(Context context) {
    inflate(context, R.layout.myorder_totals_view, this);
    ctx = context;
    this.setOrientation(LinearLayout.VERTICAL);

    // In the editor preview the text views are not looked up and their fields stay null.
    if (!this.isInEditMode()) {
      Button closeBtn = (Button) this
          .findViewById(R.id.networkbuilder__totals_close_button);
      closeBtn.setOnClickListener(this);

      // totals
      tvSubtotalTotal = (TextView) findViewById(R.id.networkbuilder__myorder_totals_subtotal);
      tvTaxTitle = (TextView) findViewById(R.id.networkbuilder__myorder_totals_taxes_title);
      tvTax = (TextView) findViewById(R.id.networkbuilder__myorder_totals_taxes);
      tvShipping = (TextView) findViewById(R.id.networkbuilder__myorder_totals_shipping);
      tvShTaxTitle = (TextView) findViewById(R.id.networkbuilder__myorder_totals_sh_taxes_title);
      tvShTax = (TextView) findViewById(R.id.networkbuilder__myorder_totals_sh_taxes);
      tvTotal = (TextView) findViewById(R.id.networkbuilder__myorder_totals_total);
      tvPv = (TextView) findViewById(R.id.networkbuilder__myorder_totals_pv);
    }
    // The view also listens to its own clicks, which makes the panel clickable. onClick ignores
    // every id except the close button, so a tap on the panel itself changes nothing.
    this.setOnClickListener(this);
  }

  public void setTotals(Totals mTotals) {
    // The subtotal comes from Totals directly, and every other value comes from
    // initialOrderTotals, which must be non-null.
    tvSubtotalTotal.setText(formatNumber(mTotals.subtotal, 2));
    // The tax title is a formatted string resource with the tax percent filled in at one decimal.
    tvTaxTitle
        .setText(ctx.getResources().getString(R.string.myorder_totals_taxes,
            formatNumber(mTotals.initialOrderTotals.TaxPercent, 1)));
    tvTax.setText(formatNumber(mTotals.initialOrderTotals.TaxAmount, 2));
    tvShipping.setText(formatNumber(mTotals.initialOrderTotals.ShippingCost, 2));
    tvShTaxTitle.setText(ctx.getResources().getString(
        R.string.enroll_totals_sh_taxes,
        formatNumber(mTotals.initialOrderTotals.ShipTaxPercent, 1)));
    tvShTax.setText(formatNumber(mTotals.initialOrderTotals.ShippingTax, 2));
    // PV is shown with zero decimals, so 12.6 displays as "13".
    tvPv.setText(formatNumber(mTotals.initialOrderTotals.TotalPV, 0));
    tvTotal.setText(formatNumber(mTotals.initialOrderTotals.TotalAmount, 2));
  }

  /**
   * Uses the default locale with a fixed number of decimals and at least one integer digit, so 0.5
   * shows as "0.50" rather than ".50". In an English locale, 1234.5 with 2 decimals becomes
   * "1,234.50". The default half-even rounding turns 0.25 with 1 decimal into "0.2".
   */
  private String formatNumber(double number, int decimals) {
    NumberFormat formatter = NumberFormat.getNumberInstance();
    formatter.setMaximumFractionDigits(decimals);
    formatter.setMinimumFractionDigits(decimals);
    formatter.setMinimumIntegerDigits(1);
    return formatter.format(number);
  }

  @Override
  public void onClick(View v) {
    int clickedId = v.getId();

    if (clickedId == R.id.networkbuilder__totals_close_button) {
      this.setVisibility(View.GONE);
    }
  }
}
