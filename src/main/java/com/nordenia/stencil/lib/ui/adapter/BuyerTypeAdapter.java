/*
 * Lists buyer type strings as rows with an icon and title and keeps one row highlighted as the
 * current choice. getView binds each row through a ViewHolder stored as the view's tag and
 * attaches a click handler. A click on a row other than viewSelected un-highlights the old row,
 * highlights the new one and reports position and type to the OnBuyerTypeClickListener. With
 * defaultType true, the first bind of position 0 selects it and notifies the listener once, so the
 * listener must be set before the list is shown.
 */
package com.nordenia.stencil.lib.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.CustomerTypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * BuyerTypeAdapter
 * 
 * Description: This class is responsible to adapt the available buyer types
 * (discriminators) to a list of selectable items.
 * 
 */
public class BuyerTypeAdapter extends BaseAdapter {

	/**
	 * Own copy filled by addAll, so later changes to the caller's list do not reach the adapter.
	 */
	private List<String> types = new ArrayList<String>();

	private Context ctx;
	private final LayoutInflater inflater;
	private BuyerTypeAdapter.OnBuyerTypeClickListener onBuyerTypeClickListener;
	/**
	 * Row currently highlighted, or null before any selection; compared by identity in the click
	 * handler.
	 */
	private View viewSelected;
	/**
	 * One-shot flag, cleared the first time position 0 is bound, so scrolling back to the top
	 * neither reselects it nor notifies again.
	 */
	private boolean selectDefaultType =false;

	/**
	 * Creates the adapter for the given buyer types.
	 * 
	 * @param context
	 * @param discriminator
	 * @param defaultType whether the first item is selected when shown
	 */
	public BuyerTypeAdapter(Context context, List<String> discriminator, boolean defaultType) {
		ctx = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		types.addAll(discriminator);
		this.selectDefaultType = defaultType;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return types.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return types.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View view, ViewGroup parent) {

		ViewHolder viewHolder;

		if (view == null) {
			view = inflater.inflate(R.layout.stencil__view_catalog_buyer_type_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.title = (TextView) view.findViewById(R.id.stencil__catalog_buyer_type_text);
			viewHolder.label = (TextView) view.findViewById(R.id.stencil__catalog_buyer_type_label);
			viewHolder.imgType = (ImageButton) view.findViewById(R.id.stencil__catalog_buyer_type_icon);
			view.setTag(viewHolder);
		}
		else viewHolder = (ViewHolder) view.getTag();

		final String type = (String) getItem(position);
		// Gives each icon a distinct positive id: position 0 becomes 1, position 1 becomes 2.
		viewHolder.imgType.setId(position+1);
		viewHolder.imgType.setBackground(CustomerTypes.getDrawableForCustomerType(ctx, type));
		viewHolder.title.setText(ctx.getResources().getString(R.string.stencil__catalog_buyer_type,type));
        viewHolder.imgType.setTag(type);
		try {
		    // The title colour comes from a colour-state selector parsed from XML; a parse failure
		    // is only logged and leaves the row's previous colour.
		    XmlResourceParser xrp = ctx.getResources().getXml(R.color.rbtn_textcolor_selector);
		    ColorStateList csl = ColorStateList.createFromXml(ctx.getResources(),xrp);
		    viewHolder.title.setTextColor(csl);
		} catch (XmlPullParserException e) {
		    e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
		}
		
		// Runs inside getView, so the listener gets the default choice as soon as the first row is
		// drawn.
		if (this.selectDefaultType && position == 0) {
			this.selectDefaultType = false;
			setHighlightItemPress(view, type);
			onBuyerTypeClickListener.OnBuyerTypeClick(position,type);
		}
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clicking the row that is already highlighted does nothing; a click cannot clear
				// the selection.
				if (v != viewSelected) {
					if (viewSelected!=null) setHighlightItemRelase(viewSelected);
					setHighlightItemPress(v, type);
					onBuyerTypeClickListener.OnBuyerTypeClick(position,type);
				}
			}
		});
		return view;
	}
	
	/**
	 * Marks a row selected: blue title, the type's first character in the label ("Retail" shows
	 * "R") and the icon in selected state. It also records the row as viewSelected. The view must
	 * carry a ViewHolder tag, so only rows built by getView qualify.
	 */
	public void setHighlightItemPress(View v,String type){
		ViewHolder holder = (ViewHolder) v.getTag();
		holder.title.setTextColor(ctx.getResources().getColor(R.color.stencil__blue));
		holder.label.setText(type.substring(0, 1));
		holder.imgType.setSelected(true);
		viewSelected=v;
		
        
	}
	
	/**
	 * Reverses setHighlightItemPress with a white title and empty label; it leaves viewSelected
	 * unchanged, so the caller sets the new selection afterwards.
	 */
	public void setHighlightItemRelase(View v){
		ViewHolder holder=(ViewHolder) v.getTag();
		holder.title.setTextColor(ctx.getResources().getColor(R.color.stencil__white));
		holder.label.setText("");
		holder.imgType.setSelected(false);
	}

	public BuyerTypeAdapter.OnBuyerTypeClickListener getOnBuyerTypeClickListener() {
		return onBuyerTypeClickListener;
	}

	public void setOnBuyerTypeClickListener(BuyerTypeAdapter.OnBuyerTypeClickListener onBuyerTypeClickListener) {
		this.onBuyerTypeClickListener = onBuyerTypeClickListener;
	}

	/**
	 * OnBuyerTypeClickListener interface created to be implemented in other classes in order
	 * to manage the click event.
	 */
	public interface OnBuyerTypeClickListener {
		/**
		 * Receives the position and type string of the newly selected row, from a click or from
		 * the default selection.
		 */
		public void OnBuyerTypeClick(int position,String type);
	}

	/**
	 * ViewHolder Class
	 */
	static class ViewHolder {
		ImageButton imgType;
		TextView title;
		TextView label;
	}

}
