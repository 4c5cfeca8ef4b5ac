/*
 * A TextView that reads report menu settings from its XML attributes into a ReportMenuItem when
 * constructed and, when tapped, opens either FolderActivity or DocumentActivity with that item
 * attached. initView fills the item from the ReportsMenuItem styleable and installs the internal
 * click listener through the superclass, because this class's own setter rejects listeners. On
 * click, getTargetIntent picks the activity from the target attribute and adds the optional layout
 * resource id. The view's context must be an Activity, since the click handler casts it to start
 * the activity and set the transition.
 */
package com.nordenia.stencil.lib.ui.reports.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.reports.entity.ReportMenuItem;
import com.nordenia.stencil.lib.ui.reports.DocumentActivity;
import com.nordenia.stencil.lib.ui.reports.FolderActivity;

public class ReportMenuView extends TextView {

	/**
	 * Accepted values of the target attribute; any other value, including the -1 default when the
	 * attribute is absent, makes getTargetIntent throw on click.
	 */
	public static final int FOLDER = 0;
	public static final int DOCUMENT = 1;

	public static final String EXTRA_REPORT_MENU_ITEM = "MenuItem_REPORT_MENU_ITEM";
	public static final String EXTRA_LAYOUT_ID = "MenuItem_LAYOUT_ID";

	private ReportMenuItem mReportMenuItem;
	private int targer_res_id;
	
	public ReportMenuView(Context context) {
		this(context, null);
	}

	public ReportMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs, 0);
	}

	public ReportMenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs, defStyle);
	}

	private void initView(Context context, AttributeSet attrs, int defStyle) {
		mReportMenuItem = new ReportMenuItem();
		// Missing attributes fall back to -1 for integers, null for strings and false for
		// booleans; the layout id falls back to 0, which getTargetIntent reads as "no layout".
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ReportsMenuItem);
		mReportMenuItem.mTarget = a.getInt(
				R.styleable.ReportsMenuItem_target, -1);
		targer_res_id = a.getResourceId(
				R.styleable.ReportsMenuItem_target_layout_id, 0);
		mReportMenuItem.sortColumnNumber = a.getInt(
			R.styleable.ReportsMenuItem_SortColumnNumber, -1);
		mReportMenuItem.groupColumnNumber = a.getInt(
			R.styleable.ReportsMenuItem_GroupColumnNumber, -1);
		mReportMenuItem.reportPosition = a.getInt(
			R.styleable.ReportsMenuItem_ReportPosition, -1);
		mReportMenuItem.expiresIn = a.getInt(
			R.styleable.ReportsMenuItem_ExpiresIn, -1);
		mReportMenuItem.identifier = a.getString(
			R.styleable.ReportsMenuItem_Identifier);
		mReportMenuItem.messageType = a.getString(
			R.styleable.ReportsMenuItem_MessageType);
		mReportMenuItem.kind = a.getString(
				R.styleable.ReportsMenuItem_Kind);
		mReportMenuItem.reportName = a.getString(
				R.styleable.ReportsMenuItem_ReportName);
		mReportMenuItem.ascendingSort = a.getBoolean(
				R.styleable.ReportsMenuItem_AscendingSort, false);
		mReportMenuItem.groupEnabled = a.getBoolean(
				R.styleable.ReportsMenuItem_GroupEnabled, false);
		mReportMenuItem.presentModal = a.getBoolean(
				R.styleable.ReportsMenuItem_PresentModal, false);
		// Recycled only after every value has been copied out, since the TypedArray must not be
		// read once recycled.
		a.recycle();
		
		Log.v("View", "Target:"+mReportMenuItem.mTarget);
		Log.v("View", "targer_res_id:"+targer_res_id);
		Log.v("View", "sortColumnNumber:"+mReportMenuItem.sortColumnNumber);
		Log.v("View", "groupColumnNumber:"+mReportMenuItem.groupColumnNumber);
		Log.v("View", "reportPosition:"+mReportMenuItem.reportPosition);
		Log.v("View", "expiresIn:"+mReportMenuItem.expiresIn);
		Log.v("View", "identifier:"+mReportMenuItem.identifier);
		Log.v("View", "messageType:"+mReportMenuItem.messageType);
		Log.v("View", "reportName:"+mReportMenuItem.reportName);
		
		// Goes straight to the superclass setter because this class's override throws for every
		// listener.
		super.setOnClickListener(mOnClickListener);
	}

	

	/**
	 * Throws for any caller, so the built-in navigation on click cannot be replaced from outside.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		throw new RuntimeException(
				"MenuItem has an internal ClickListener that can't be overriden");
	}

	private OnClickListener mOnClickListener = new OnClickListener() {
		public void onClick(View v) {
			// Fails with a ClassCastException if the view was inflated with any context that is
			// not an Activity.
			Activity act = (Activity) getContext();
			act.startActivity(getTargetIntent());
			act.overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.fade_out);
		}

	};

	private Intent getTargetIntent() {
		Intent intent = null;

		if (mReportMenuItem.mTarget == FOLDER) {
			intent = new Intent(getContext(), FolderActivity.class);
		} else if (mReportMenuItem.mTarget == DOCUMENT) {

			intent = new Intent(getContext(), DocumentActivity.class);
		} else {
			throw new RuntimeException("Invalid target");
		}
		// Only a positive resource id is added, so with the 0 default the receiving activity gets
		// no layout extra.
		if(targer_res_id > 0)
			intent.putExtra(EXTRA_LAYOUT_ID, targer_res_id);
		// The whole item is passed along; putExtra accepts it only because ReportMenuItem is
		// Parcelable or Serializable.
		intent.putExtra(EXTRA_REPORT_MENU_ITEM, mReportMenuItem);
		return intent;
	}

	
}
