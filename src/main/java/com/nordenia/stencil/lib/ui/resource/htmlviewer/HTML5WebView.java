package com.nordenia.stencil.lib.ui.resource.htmlviewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * A web view for the HTML5 contents unzipped on the device: JavaScript, DOM storage and local
 * files are allowed, links open in the view itself, and a video asking for full screen is shown
 * over the page. Put {@link #getLayout()} (which holds the view) on screen.
 */
public class HTML5WebView extends WebView {

	private static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

	private final FrameLayout layout;
	private View customView;
	private WebChromeClient.CustomViewCallback customViewCallback;

	@SuppressLint("SetJavaScriptEnabled")
	public HTML5WebView(Context context) {
		super(context);
		layout = new FrameLayout(context);
		layout.addView(this, FILL);

		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);

		setWebViewClient(new WebViewClient());
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				if (customView != null) {
					callback.onCustomViewHidden();
					return;
				}
				customView = view;
				customViewCallback = callback;
				layout.addView(view, FILL);
				setVisibility(View.GONE);
			}

			@Override
			public void onHideCustomView() {
				if (customView != null) {
					layout.removeView(customView);
					customView = null;
					customViewCallback.onCustomViewHidden();
					setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/** The view to put on screen: it holds this web view and, when playing full screen, the video. */
	public FrameLayout getLayout() {
		return layout;
	}
}
