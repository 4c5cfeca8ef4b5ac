/*
 * Turns a flat list of category nodes into the rows of a tree: each row is indented by its node's
 * level, labelled with the name plus the service's count for that node when above zero, bold when
 * the node asks to be painted, and given an expand button when the node has a child. Clicks on the
 * label and on the button go to the one registered listener, which does the opening and closing;
 * the adapter only reads each node's state. The button carries its row position and a "+" or "-"
 * mark as tags for the listener to read.
 */
package com.nordenia.stencil.lib.ui.resource;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.CategoryNode;

import java.util.ArrayList;
import java.util.List;

/**
 * The category tree of the right drawer: one row per open node, indented by its level, with a
 * "+"/"-" button on the nodes that have children and the count of unread resources.
 */
public class ListAdapter extends BaseAdapter {

	/** Receives the clicks on the categories and on their expand buttons. */
	public interface OnCategoryClickListener {
		void onCategoryClick(int position, String id);

		/**
		 * The view is the expand button; its tags under button_index_key and button_image_key hold
		 * the row position and "+" (closed) or "-" (open).
		 */
		void onExpandCategoryClick(View v);
	}

	private static final int INDENT_DP = 16;

	private final Activity activity;
	private final int textViewResourceId;
	private final ResourcesService service;
	private final Type type;
	private List<CategoryNode> nodes;
	private OnCategoryClickListener listener;

	public ListAdapter(Activity activity, int textViewResourceId, ResourcesService service, List<CategoryNode> nodes, Type type) {
		this.activity = activity;
		this.textViewResourceId = textViewResourceId;
		this.service = service;
		// The first list is copied, while swap keeps the list it is given as is.
		this.nodes = new ArrayList<CategoryNode>(nodes);
		this.type = type;
	}

	public void setOnCategoryClickListener(OnCategoryClickListener listener) {
		this.listener = listener;
	}

	/** Shows the given nodes (none when null). */
	public void swap(List<CategoryNode> nodes) {
		this.nodes = nodes != null ? nodes : new ArrayList<CategoryNode>();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return nodes.size();
	}

	@Override
	public CategoryNode getItem(int position) {
		return nodes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = createRow();
		}
		final CategoryNode node = getItem(position);
		float density = activity.getResources().getDisplayMetrics().density;
		// The indent is level times 16 dp, in pixels: level 2 on a screen of density 2.0 gives 64
		// px of left padding.
		convertView.setPadding((int) (node.level * INDENT_DP * density), 0, 0, 0);

		TextView text = (TextView) convertView.findViewById(textViewResourceId);
		// The count is asked of the service each time a row is bound.
		int unread = service.count(type, node.id);
		text.setText(unread > 0 ? node.name + " (" + unread + ")" : node.name);
		text.setTypeface(null, node.paint ? Typeface.BOLD : Typeface.NORMAL);
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onCategoryClick(position, node.id);
				}
			}
		});

		// The row's tag is its expand button, set in createRow, so a recycled row finds it without
		// a lookup.
		ImageButton expand = (ImageButton) convertView.getTag();
		// Invisible rather than gone, so the button keeps its space and labels at the same level
		// line up whether or not they have children.
		expand.setVisibility(node.hasChild == 1 ? View.VISIBLE : View.INVISIBLE);
		expand.setImageResource(node.isOpened ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float);
		expand.setTag(R.string.button_index_key, position);
		expand.setTag(R.string.button_image_key, node.isOpened ? "-" : "+");
		expand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onExpandCategoryClick(v);
				}
			}
		});
		return convertView;
	}

	private View createRow() {
		LinearLayout row = new LinearLayout(activity);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);

		ImageButton expand = new ImageButton(activity);
		expand.setBackgroundColor(0);
		// Not focusable, so the button does not take focus from the list.
		expand.setFocusable(false);
		row.addView(expand, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		row.setTag(expand);

		TextView text = new TextView(activity);
		// The label takes the given id so getView can find it again with findViewById.
		text.setId(textViewResourceId);
		int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
		text.setPadding(padding, padding, padding, padding);
		text.setTextColor(activity.getResources().getColor(R.color.stencil__white));
		// Zero width with weight 1 lets the label fill the rest of the row after the button.
		row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		return row;
	}
}
