package com.nordenia.stencil.lib.ui.reports;

import android.os.Bundle;

import com.nordenia.stencil.lib.core.reports.entity.ReportMenuItem;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.reports.widget.ReportMenuView;

/**
 * A folder of reports: shows the layout the menu entry names, which holds further
 * {@link ReportMenuView} entries.
 */
public class FolderActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ReportMenuItem item = getIntent().getParcelableExtra(ReportMenuView.EXTRA_REPORT_MENU_ITEM);
		int layoutId = getIntent().getIntExtra(ReportMenuView.EXTRA_LAYOUT_ID, 0);
		if (layoutId == 0) {
			finish();
			return;
		}
		if (item != null && item.reportName != null) {
			setTitle(item.reportName);
		}
		setContentView(layoutId);
	}
}
