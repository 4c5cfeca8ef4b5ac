/*
 * Builds the legend in code, a title and then one row per status pairing an icon with its text,
 * and places the dialog at the top right, pushed down by heightButton pixels. setHeightButton must
 * be called before showing, since onStart reads the value every time the dialog starts.
 * STATUS_ICONS and STATUS_TEXTS must keep the same length and order: the loop runs over the icons
 * and reads the texts at the same index.
 */
package com.nordenia.partyplanning.ui;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseDialogFragment;

/**
 * Legend of the party status icons of the parties list, shown under its help button.
 */
public class StatusPartyDialogFragment extends BaseDialogFragment {

	public static final String TAG = "StatusPartyDialogFragment";

	/* Icon and text of each status, in the order of the PartyPartiesOrdersFragment STATUS_ values */
	private static final int[] STATUS_ICONS = { R.drawable.ic_status_unsynchronized, R.drawable.ic_status_synchronized,
			R.drawable.ic_status_ready, R.drawable.ic_status_closed };
	private static final int[] STATUS_TEXTS = { R.string.party_planning__status_unsynchronized,
			R.string.party_planning__status_synchronized, R.string.party_planning__status_ready,
			R.string.party_planning__status_closed };

	/**
	 * Stays 0 unless set, which puts the legend at the window's top edge.
	 */
	private int heightButton;

	public static StatusPartyDialogFragment newInstance() {
		return new StatusPartyDialogFragment();
	}

	/**
	 * Height of the help button: the legend opens below it
	 */
	public void setHeightButton(int heightButton) {
		this.heightButton = heightButton;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Window features must be requested before the dialog gets its content, which is set only
		// after onCreateView returns.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(true);

		// 12dp in pixels, e.g. 24 at density 2; rows use half of it, 12, as their top gap.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		LinearLayout legend = new LinearLayout(getActivity());
		legend.setOrientation(LinearLayout.VERTICAL);
		legend.setPadding(padding, padding, padding, padding);

		TextView title = new TextView(getActivity());
		title.setText(R.string.party_planning__myparties_status);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		legend.addView(title);

		for (int i = 0; i < STATUS_ICONS.length; i++) {
			LinearLayout row = new LinearLayout(getActivity());
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			// Only the top is padded, spacing the rows apart.
			row.setPadding(0, padding / 2, 0, 0);

			ImageView icon = new ImageView(getActivity());
			icon.setImageResource(STATUS_ICONS[i]);
			row.addView(icon);

			TextView text = new TextView(getActivity());
			text.setText(STATUS_TEXTS[i]);
			text.setPadding(padding, 0, 0, 0);
			row.addView(text);

			legend.addView(row);
		}
		return legend;
	}

	@Override
	public void onStart() {
		super.onStart();
		Window window = getDialog().getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.gravity = Gravity.TOP | Gravity.RIGHT;
		// With TOP gravity, y counts down from the top edge, so the legend starts just below the
		// button.
		params.y = heightButton;
		window.setAttributes(params);
	}
}
