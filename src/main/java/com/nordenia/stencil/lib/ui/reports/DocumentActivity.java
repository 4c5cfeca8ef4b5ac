/*
 * Reads the report menu entry from the launching intent, sends its identifier, kind and name to
 * the back end under the entry's message type, and fills a plain one-line-per-row list with the
 * reply. The reply reaches onResponse because this activity is the TaskListener; its rows are
 * copied, sorted as text on the entry's sort column when one is set, and each row is joined into
 * one line. Dialogs the task asks to show or dismiss are handed to the base activity's helpers.
 */
package com.nordenia.stencil.lib.ui.reports;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.stencil.lib.core.reports.entity.ReportMenuItem;
import com.nordenia.stencil.lib.core.reports.entity.Response;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.reports.widget.ReportMenuView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A report: asks the back end for it with the menu entry's message type, and lists its rows,
 * sorted on the entry's sort column.
 */
public class DocumentActivity extends BaseFragmentActivity implements TaskListener {

	private ReportMenuItem item;
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		item = getIntent().getParcelableExtra(ReportMenuView.EXTRA_REPORT_MENU_ITEM);
		if (item.reportName != null) {
			setTitle(item.reportName);
		}
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = new ListView(this);
		list.setAdapter(adapter);
		setContentView(list);

		JSONObject request = new JSONObject();
		try {
			request.put("Identifier", item.identifier);
			request.put("Kind", item.kind);
			request.put("ReportName", item.reportName);
		} catch (JSONException e) {
			// the keys are constant, nothing can fail
		}
		// The activity is passed both as context and as listener, so the reply comes back through
		// onResponse and onError.
		MessengerTask.execute(this, this, request, item.messageType);
	}

	@Override
	public void onResponse(String messageType, String msg) {
		Response response = new Gson().fromJson(msg, Response.class);
		// The rows are copied, so sorting leaves the parsed response's own list in its original
		// order.
		List<List<String>> rows = new ArrayList<List<String>>(response.data);
		final int column = item.sortColumnNumber;
		// A negative sort column keeps the order the back end sent.
		if (column >= 0) {
			Collections.sort(rows, new Comparator<List<String>>() {
				@Override
				public int compare(List<String> a, List<String> b) {
					// A row shorter than the sort column sorts as the empty string, so with column
					// 2 the row ["a","b"] comes before any row with a non-empty third cell when
					// ascending; a null cell becomes the text "null".
					String left = column < a.size() ? String.valueOf(a.get(column)) : "";
					String right = column < b.size() ? String.valueOf(b.get(column)) : "";
					// Cells compare as text, not numbers: ascending puts "10" before "9".
					return item.ascendingSort ? left.compareTo(right) : right.compareTo(left);
				}
			});
		}
		for (List<String> row : rows) {
			adapter.add(TextUtils.join("  |  ", row));
		}
	}

	@Override
	public void onError(String messageType, Exception e) {
	}

	@Override
	public void onDialogShow(DialogFragment dialog) {
		showDialogOnTop(dialog);
	}

	@Override
	public void onDialogDismis(DialogFragment dialog) {
		dismissDialogOnTop(dialog);
	}
}
