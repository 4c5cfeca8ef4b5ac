/*
 * Stand-in for com.inqbarna.tablefixheaders.adapters.BaseTableAdapter (the TableFixHeaders
 * library, which no registry serves), written from its callers in this app.
 */
package com.inqbarna.tablefixheaders.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * Cells of a TableFixHeaders. Row -1 is the header row and column -1 the first column;
 * the body rows and columns count from 0.
 */
public abstract class BaseTableAdapter {

	/** Number of body rows (the header row not counted). */
	public abstract int getRowCount();

	/** Number of body columns (the first column not counted). */
	public abstract int getColumnCount();

	public abstract View getView(int row, int column, View convertView, ViewGroup parent);

	/** Width of a column in pixels, from column -1. */
	public abstract int getWidth(int column);

	/** Height of a row in pixels, from row -1. */
	public abstract float getHeight(int row);

	public abstract int getItemViewType(int row, int column);

	public abstract int getViewTypeCount();
}
