/*
 * Builds the activity's action bar from a custom layout. Each public entry point gets an
 * IMenuActivity, switches the bar to custom-view-only mode, inflates a layout, and fills in its
 * left button, title, logo, one or two right buttons and optional extras. The make* methods only
 * cast an Activity and forward their arguments to a matching show method. The show methods that
 * inflate a layout share one order: setupActionBar, setCustomView, container background, left
 * button, title, logo; they differ in what goes on the right. The button helpers set icon, text,
 * listener and visibility, then end with setWord, which has to run after setText.
 */
package com.nordenia.stencil.lib.ui.util;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.interfaces.IMenuActivity;

public class ActionBarCustomizationUtil {
	
	/**
	 * Left button in drawer mode: with a drawer it becomes a menu toggle; with a null drawer it is
	 * set to GONE, so unlike INVISIBLE it takes no space in the bar's layout.
	 */
	private static void bindMenuButton(View actionBarView, final DrawerLayout drawerLayout) {
		Button leftButton = (Button) actionBarView.findViewById(R.id.actionbar_left);
		if (drawerLayout != null) {
			leftButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// isDrawerVisible is true even while the drawer is only partly slid out, so a
					// tap during the slide closes it rather than opening it.
					if (drawerLayout.isDrawerVisible(Gravity.LEFT)) {
						drawerLayout.closeDrawer(Gravity.LEFT);
					} else {
						drawerLayout.openDrawer(Gravity.LEFT);
					}
				}
			});
			leftButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_menu, 0, 0, 0);
			clearBackground(leftButton);
			// The text is cleared before setWord runs, because setWord only writes a label into a
			// button whose text is empty; here it adds the menu word next to the menu icon.
			leftButton.setText(null);
			setWord(leftButton, R.drawable.ic_menu_menu);
		} else {
			leftButton.setVisibility(View.GONE);
		}
	}

	/**
	 * setBackground exists only from API 16, so older devices use the deprecated
	 * setBackgroundDrawable; TargetApi keeps lint from flagging the newer call, which is only
	 * reached at runtime on 16 and up.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static void clearBackground(Button button) {
		if (Build.VERSION.SDK_INT < 16)
			//noinspection deprecation
			button.setBackgroundDrawable( null );
		else
			button.setBackground( null );
	}
	
	/**
	 * Text-only right button: no icon is set and setWord is not called, so the label is exactly
	 * nextText. A null nextText leaves the button empty, because TextView stores null text as an
	 * empty string.
	 */
	private static void bindNextButton(View actionBarView, String nextText, OnClickListener nextListener) {
		Button rightButton = (Button) actionBarView.findViewById(R.id.actionbar_right);
		rightButton.setOnClickListener(nextListener);
		rightButton.setTextColor(actionBarView.getResources().getColor(R.color.stencil__bar_next_color));

		clearBackground(rightButton);
		rightButton.setText(nextText);
		rightButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Icon-only right button. When it is available it gets the next icon on its right side, and
	 * setWord then gives it the next word. When it is not available it is made INVISIBLE, which
	 * keeps its space in the layout, and its listener is left as it was.
	 */
	private static void bindNextButton(View actionBarView, boolean isAvailable, OnClickListener nextListener) {
		Button rightButton = (Button) actionBarView.findViewById(R.id.actionbar_right);	
		if(isAvailable){
			rightButton.setOnClickListener(nextListener);
			rightButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_menu_next, 0);
			
			clearBackground(rightButton);
			rightButton.setText(null);
			setWord(rightButton, R.drawable.ic_menu_next);
		}else{			
			rightButton.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Right button with an optional icon and text. It is hidden only when both are absent.
	 * nextText is read only when nextResourceId is 0, so it must be non-null in that case or
	 * equals throws.
	 */
	private static void bindNextButton(View actionBarView, int nextResourceId, String nextText, OnClickListener nextListener) {
		Button rightButton = (Button) actionBarView.findViewById(R.id.actionbar_right);
		if(nextResourceId == 0 && nextText.equals("")){
			rightButton.setVisibility(View.INVISIBLE);
		}else{
			rightButton.setVisibility(View.VISIBLE);
		}
		
		rightButton.setOnClickListener(nextListener);
		// A resource id of 0 puts no drawable on that side, so a text-only call shows no icon.
		rightButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, nextResourceId, 0);
		// A background resource of 0 removes the button's background entirely.
		rightButton.setBackgroundResource(0x00000000);
		rightButton.setTextColor(actionBarView.getResources().getColor(R.color.stencil__bar_next_color));

		rightButton.setText(nextText);
		// setWord runs after setText, so it labels the icon only when nextText was empty. Example:
		// nextResourceId ic_menu_next with nextText "" gives the label stencil__next; with
		// nextText "Go" the label stays "Go".
		setWord(rightButton, nextResourceId);
	}
	
	/**
	 * Binds two right-side buttons, actionbar_right and actionbar_right_send, using the same rules
	 * as the single-button version. Each button is hidden independently when it has neither an
	 * icon nor text, and each text must be non-null whenever its icon id is 0.
	 */
	private static void bindNextButtons(View actionBarView, int detailResourceId, String detalText, OnClickListener detailListener, 
			int sendResourceId, String sendText, OnClickListener sendListener) {
		Button detailtButton = (Button) actionBarView.findViewById(R.id.actionbar_right);
		Button sendButton = (Button) actionBarView.findViewById(R.id.actionbar_right_send);
		
		if(detailResourceId == 0 && detalText.equals("")){
			detailtButton.setVisibility(View.INVISIBLE);
		}else{
			detailtButton.setVisibility(View.VISIBLE);
		}
		
		detailtButton.setOnClickListener(detailListener);
		detailtButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, detailResourceId, 0);
		detailtButton.setBackgroundResource(0x00000000);
		detailtButton.setTextColor(actionBarView.getResources().getColor(R.color.stencil__bar_next_color));
		detailtButton.setText(detalText);
		setWord(detailtButton, detailResourceId);
		
		
		if(sendResourceId == 0 && sendText.equals("")){
			sendButton.setVisibility(View.INVISIBLE);
		}else{
			sendButton.setVisibility(View.VISIBLE);
		}
		sendButton.setOnClickListener(sendListener);
		sendButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, sendResourceId, 0);
		sendButton.setBackgroundResource(0x00000000);
		sendButton.setTextColor(actionBarView.getResources().getColor(R.color.stencil__bar_next_color));
		sendButton.setText(sendText);
		setWord(sendButton, sendResourceId);
	}
	
	/**
	 * Hides the home icon and the built-in title and turns on the custom view, so the inflated
	 * layout is all the bar shows.
	 */
	private static void setupActionBar(ActionBar actionBar) {
		actionBar.show();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
	}
	
	/**
	 * Menu-and-title bar with no right action: the last step makes the right button INVISIBLE
	 * through the boolean overload.
	 */
	private static void showMenuAndTitle(IMenuActivity activity, String title) {
		ActionBar actionBar = activity.getActionBar();
		DrawerLayout drawerLayout = activity.getDrawerLayout();
		
		setupActionBar(actionBar);
		// Setting the custom view by layout id inflates a new view on every call, so every make*
		// call rebuilds the bar and drops the listeners set by the previous one.
		actionBar.setCustomView(R.layout.view_actionbar);
		View actionBarView = actionBar.getCustomView();
		View containerLayout = actionBarView.findViewById(R.id.actionbar_container);
		containerLayout.setBackgroundResource(R.drawable.title_bar_border);
		bindMenuButton(actionBarView, drawerLayout);
		TextView textTitle = (TextView) actionBarView.findViewById(R.id.actionbar_title);
		textTitle.setText(title);
		ImageView logoImage = (ImageView) actionBarView.findViewById(R.id.logo_iv);
		// The logo shows only when the title is empty, so the logo and a text title never appear
		// together. title must be non-null here.
		if(title.equals(""))
			logoImage.setVisibility(View.VISIBLE);
		else
			logoImage.setVisibility(View.GONE);
		bindNextButton(actionBarView, false, null);
	}

	
	/**
	 * The same bar as showMenuAndTitle, except the right button shows the next icon, labelled by
	 * setWord, and calls nextListener.
	 */
	public static void showMenuTitleAndNext(IMenuActivity activity, String title, OnClickListener nextListener) {
		ActionBar actionBar = activity.getActionBar();
		DrawerLayout drawerLayout = activity.getDrawerLayout();
		
		setupActionBar(actionBar);
		actionBar.setCustomView(R.layout.view_actionbar);
		View actionBarView = actionBar.getCustomView();
		View containerLayout = actionBarView.findViewById(R.id.actionbar_container);
		containerLayout.setBackgroundResource(R.drawable.title_bar_border);
		bindMenuButton(actionBarView, drawerLayout);
		TextView textTitle = (TextView) actionBarView.findViewById(R.id.actionbar_title);
		textTitle.setText(title);
		ImageView logoImage = (ImageView) actionBarView.findViewById(R.id.logo_iv);
		if(title.equals(""))
			logoImage.setVisibility(View.VISIBLE);
		else
			logoImage.setVisibility(View.GONE);
		bindNextButton(actionBarView, true,  nextListener);
	}
	
	/**
	 * The same as the icon variant, but the right button shows nextText in the bar's next colour
	 * and no icon.
	 */
	public static void showMenuTitleAndNext(IMenuActivity activity, String title, String nextText, OnClickListener nextListener) {
		ActionBar actionBar = activity.getActionBar();
		DrawerLayout drawerLayout = activity.getDrawerLayout();
		
		setupActionBar(actionBar);
		actionBar.setCustomView(R.layout.view_actionbar);
		View actionBarView = actionBar.getCustomView();
		View containerLayout = actionBarView.findViewById(R.id.actionbar_container);
		containerLayout.setBackgroundResource(R.drawable.title_bar_border);
		bindMenuButton(actionBarView, drawerLayout);
		TextView textTitle = (TextView) actionBarView.findViewById(R.id.actionbar_title);
		textTitle.setText(title);
		ImageView logoImage = (ImageView) actionBarView.findViewById(R.id.logo_iv);
		if(title.equals(""))
			logoImage.setVisibility(View.VISIBLE);
		else
			logoImage.setVisibility(View.GONE);
		bindNextButton(actionBarView, nextText, nextListener);
	}
	
	/**
	 * Right button with both an icon id and text. If the id is 0 and the text is empty, the button
	 * is made INVISIBLE but is still given the listener.
	 */
	public static void showMenuTitleAndNext(IMenuActivity activity, String title, int nextResourceId, String nextText, OnClickListener nextListener) {
		ActionBar actionBar = activity.getActionBar();
		DrawerLayout drawerLayout = activity.getDrawerLayout();
		
		setupActionBar(actionBar);
		actionBar.setCustomView(R.layout.view_actionbar);
		View actionBarView = actionBar.getCustomView();
		View containerLayout = actionBarView.findViewById(R.id.actionbar_container);
		containerLayout.setBackgroundResource(R.drawable.title_bar_border);
		bindMenuButton(actionBarView, drawerLayout);
		TextView textTitle = (TextView) actionBarView.findViewById(R.id.actionbar_title);
		textTitle.setText(title);
		ImageView logoImage = (ImageView) actionBarView.findViewById(R.id.logo_iv);
		if(title.equals(""))
			logoImage.setVisibility(View.VISIBLE);
		else
			logoImage.setVisibility(View.GONE);
		bindNextButton(actionBarView, nextResourceId, nextText, nextListener);
	}
	
	/**
	 * ctx must implement IMenuActivity, or the cast throws ClassCastException; every makeActionBar
	 * overload relies on this.
	 */
	public static void makeActionBar(String title, Activity ctx) {
		IMenuActivity activity = (IMenuActivity)ctx;
		showMenuAndTitle(activity, title);
	}

	public static void makeActionBar(String title, OnClickListener nextListener, Activity ctx) {
		IMenuActivity activity = (IMenuActivity)ctx;
		showMenuTitleAndNext(activity, title, nextListener);
	}
	
	public static void makeActionBar(String title, String nextText, OnClickListener nextListener, Activity ctx) {
		IMenuActivity activity = (IMenuActivity)ctx;
		showMenuTitleAndNext(activity, title, nextText, nextListener);
	}
	
	public static void makeActionBar(String title, String nextText, int res, OnClickListener nextListener, Activity ctx) {
		IMenuActivity activity = (IMenuActivity)ctx;
		showMenuTitleAndNext(activity, title, res, nextText, nextListener);
	}
	
	/**
	 * Left side is a back-style button built from prevText and resPrev instead of the drawer
	 * toggle.
	 */
	public static void makeActionBar(String title, String nextText, int resNext, OnClickListener nextListener, String prevText, int resPrev, OnClickListener prevListener, Activity ctx) {
		IMenuActivity activity = (IMenuActivity)ctx;
		showMenuTitleAndNext(activity, title, resNext, nextText, nextListener, resPrev, prevText, prevListener);
	}
	
	/**
	 * The parameters are regrouped in order for showMenuTitleAndDetail: status, then each button's
	 * icon id, text and listener, for detail, send and prev in turn.
	 */
	public static void makeActionBar(String title, int status, String detail, int resDetail, OnClickListener detailListener, String send, int resSend, OnClickListener sendListener, String prevText, int resPrev, OnClickListener prevListener, Activity ctx) {
		IMenuActivity activity = (IMenuActivity)ctx;
		showMenuTitleAndDetail(activity, title, status, resDetail, detail, detailListener, resSend, send, sendListener, resPrev, prevText, prevListener);
	}
	
	public static void makeActionBar(String title, String nextText, int resNext, OnClickListener nextListener, String prevText, int resPrev, OnClickListener prevListener,
	boolean showItemsCount, Activity ctx) {
		IMenuActivity activity = (IMenuActivity)ctx;
		showMenuTitleAndNext(activity, title, resNext, nextText, nextListener, resPrev, prevText, prevListener, showItemsCount);
	}
	
	/**
	 * The same as the showItemsCount variant, except it inflates the dynamic-catalog layout.
	 */
	public static void makeDynamicCatalogActionBar(String title, String nextText, int resNext, OnClickListener nextListener, String prevText, int resPrev, OnClickListener prevListener,
			boolean showItemsCount, Activity ctx) {
		IMenuActivity activity = (IMenuActivity)ctx;
		showDynamicMenuTitleAndNext(activity, title, resNext, nextText, nextListener, resPrev, prevText, prevListener, showItemsCount);
	}
	
	public static void makeActionBar(String title, String nextText, int resNext, OnClickListener nextListener, String prevText, int resPrev, OnClickListener prevListener, 
	OnClickListener switchListener, boolean showItemsCount, Activity ctx) {
		IMenuActivity activity = (IMenuActivity)ctx;
		showMenuTitleAndNext(activity, title, resNext, nextText, nextListener, resPrev, prevText, prevListener, switchListener, showItemsCount);
	}
	
	/**
	 * deleteListener moves to the second position in the forwarded call, and the send and next
	 * triples are passed as icon id, text, listener.
	 */
	public static void makeActionBar(String title, OnClickListener deleteListener, String send, int resSend, OnClickListener sendListener, String next, int resNext, OnClickListener nextListener, String prevText, int resPrev, OnClickListener prevListener, Activity ctx) {
		IMenuActivity activity = (IMenuActivity)ctx;
		showMenuTitleAndCheckout(activity, deleteListener, title, resSend, send, sendListener, resNext, next, nextListener, resPrev, prevText, prevListener);
	}
	
	public static void makeActionBar(String title, OnClickListener deleteListener, String nextText, int resNext, OnClickListener nextListener, String prevText, int resPrev, OnClickListener prevListener, Activity ctx) {
		IMenuActivity activity = (IMenuActivity)ctx;
		showMenuTitleAndNext(activity, deleteListener, title, resNext, nextText, nextListener, resPrev, prevText, prevListener);
	}
	
	/**
	 * In these variants the left button comes from prevResourceId, prevText and prevListener, and
	 * the drawer is not used.
	 */
	public static void showMenuTitleAndNext(IMenuActivity activity, String title, int nextResourceId, String nextText, OnClickListener nextListener, int prevResourceId, String prevText, OnClickListener prevListener) {
		ActionBar actionBar = activity.getActionBar();
		
		setupActionBar(actionBar);
		actionBar.setCustomView(R.layout.view_actionbar);
		View actionBarView = actionBar.getCustomView();
		View containerLayout = actionBarView.findViewById(R.id.actionbar_container);
		containerLayout.setBackgroundResource(R.drawable.title_bar_border);
		bindMenuButton(actionBarView, prevResourceId,  prevText, prevListener);
		TextView textTitle = (TextView) actionBarView.findViewById(R.id.actionbar_title);
		textTitle.setText(title);
		ImageView logoImage = (ImageView) actionBarView.findViewById(R.id.logo_iv);
		if(title.equals("")){
			// The null check lets this run against a layout that has no logo_iv view.
			if(logoImage != null)
				logoImage.setVisibility(View.VISIBLE);
		}
		else{
			if(logoImage != null)
				logoImage.setVisibility(View.GONE);
		}
		// The right button is bound only when an icon or a listener is given; if neither is, it
		// keeps the state the freshly inflated layout gave it, and nextText is never read.
		if(nextResourceId != 0 || nextListener != null){
			bindNextButton(actionBarView, nextResourceId, nextText, nextListener);
		}
		
	}
	
	public static void showMenuTitleAndDetail(IMenuActivity activity, String title, int status, int detailResourceId, String detailText, OnClickListener detailListener, 
			int sendResourceId, String sendText, OnClickListener sendListener, int prevResourceId, String prevText, OnClickListener prevListener) {
		ActionBar actionBar = activity.getActionBar();
		
		setupActionBar(actionBar);
		actionBar.setCustomView(R.layout.view_actionbar);
		View actionBarView = actionBar.getCustomView();
		View containerLayout = actionBarView.findViewById(R.id.actionbar_container);
		containerLayout.setBackgroundResource(R.drawable.title_bar_border);
		bindMenuButton(actionBarView, prevResourceId,  prevText, prevListener);
		TextView textTitle = (TextView) actionBarView.findViewById(R.id.actionbar_title);
		textTitle.setText(title);
		// status picks the title's leading icon: 0 unsynchronized, 1 synchronized, 2 ready, 3
		// closed. Any other value sets no icon here, but the padding below is still applied.
		switch(status){
			case 0://not synchronized
				textTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_unsynchronized, 0, 0, 0);
				break;
			case 1:
				textTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_synchronized, 0, 0, 0);
				break;
			case 2://ready
				textTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_ready, 0, 0, 0);
				break;
			case 3:
				textTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_closed, 0, 0, 0);
				break;
		}
		// Compound drawable padding is in pixels, so the gap between the status icon and the title
		// text is 10 pixels at any density.
		textTitle.setCompoundDrawablePadding(10);
		ImageView logoImage = (ImageView) actionBarView.findViewById(R.id.logo_iv);
		if(title.equals("")){
			if(logoImage != null)
				logoImage.setVisibility(View.VISIBLE);
		}
		else{
			if(logoImage != null)
				logoImage.setVisibility(View.GONE);
		}
		
		// Both right buttons are bound only when the detail button has an icon or a listener; a
		// send button supplied on its own is not bound.
		if(detailResourceId != 0 || detailListener != null){
			bindNextButtons(actionBarView, detailResourceId, detailText, detailListener, sendResourceId, sendText, sendListener);
		}
		
	}
	
	public static void showMenuTitleAndNext(IMenuActivity activity, String title, int nextResourceId, String nextText, OnClickListener nextListener, int prevResourceId, String prevText, OnClickListener prevListener, boolean showItemsCount) {
		ActionBar actionBar = activity.getActionBar();

		setupActionBar(actionBar);
		actionBar.setCustomView(R.layout.view_actionbar);
		View actionBarView = actionBar.getCustomView();
		View containerLayout = actionBarView.findViewById(R.id.actionbar_container);
		containerLayout.setBackgroundResource(R.drawable.title_bar_border);
		bindMenuButton(actionBarView, prevResourceId,  prevText, prevListener);
		TextView textTitle = (TextView) actionBarView.findViewById(R.id.actionbar_title);
		textTitle.setText(title);
		TextView textItemsCount = (TextView) actionBarView.findViewById(R.id.actionbar_items_count);
		// The count view is only ever made VISIBLE here. Because the layout is inflated fresh on
		// each call, passing false leaves it at the layout's own visibility.
		if(showItemsCount){
			textItemsCount.setVisibility(View.VISIBLE);
		}
		ImageView logoImage = (ImageView) actionBarView.findViewById(R.id.logo_iv);
		if(title.equals("")){
			if(logoImage != null)
				logoImage.setVisibility(View.VISIBLE);
		}
		else{
			if(logoImage != null)
				logoImage.setVisibility(View.GONE);
		}
		if(nextResourceId != 0 || nextListener != null){
			bindNextButton(actionBarView, nextResourceId, nextText, nextListener);
		}

	}
	
	public static void showDynamicMenuTitleAndNext(IMenuActivity activity, String title, int nextResourceId, String nextText, OnClickListener nextListener, int prevResourceId, String prevText, OnClickListener prevListener, boolean showItemsCount) {
		ActionBar actionBar = activity.getActionBar();
		
		setupActionBar(actionBar);
		// This is the only show method that inflates the dynamic-catalog layout; the rest of its
		// steps match the showItemsCount variant.
		actionBar.setCustomView(R.layout.view_actionbar_dynamic_catalog);
		View actionBarView = actionBar.getCustomView();
		View containerLayout = actionBarView.findViewById(R.id.actionbar_container);
		containerLayout.setBackgroundResource(R.drawable.title_bar_border);
		bindMenuButton(actionBarView, prevResourceId,  prevText, prevListener);
		TextView textTitle = (TextView) actionBarView.findViewById(R.id.actionbar_title);
		textTitle.setText(title);
		TextView textItemsCount = (TextView) actionBarView.findViewById(R.id.actionbar_items_count);
		if(showItemsCount){
			textItemsCount.setVisibility(View.VISIBLE);
		}
		ImageView logoImage = (ImageView) actionBarView.findViewById(R.id.logo_iv);
		if(title.equals("")){
			if(logoImage != null)
				logoImage.setVisibility(View.VISIBLE);
		}
		else{
			if(logoImage != null)
				logoImage.setVisibility(View.GONE);
		}
		if(nextResourceId != 0 || nextListener != null){
			bindNextButton(actionBarView, nextResourceId, nextText, nextListener);
		}
		
	}
	
	public static void showMenuTitleAndNext(IMenuActivity activity, String title, int nextResourceId, String nextText, OnClickListener nextListener, int prevResourceId, String prevText, OnClickListener prevListener, 
	OnClickListener switchListener, boolean showItemsCount) {
		ActionBar actionBar = activity.getActionBar();
		
		setupActionBar(actionBar);
		actionBar.setCustomView(R.layout.view_actionbar);
		View actionBarView = actionBar.getCustomView();
		View containerLayout = actionBarView.findViewById(R.id.actionbar_container);
		containerLayout.setBackgroundResource(R.drawable.title_bar_border);
		bindMenuButton(actionBarView, prevResourceId,  prevText, prevListener);
		TextView textTitle = (TextView) actionBarView.findViewById(R.id.actionbar_title);
		textTitle.setText(title);
		TextView textItemsCount = (TextView) actionBarView.findViewById(R.id.actionbar_items_count);
		if(showItemsCount){
			textItemsCount.setVisibility(View.VISIBLE);
		}
		ImageView logoImage = (ImageView) actionBarView.findViewById(R.id.logo_iv);
		if(title.equals(""))
			logoImage.setVisibility(View.VISIBLE);
		else
			logoImage.setVisibility(View.GONE);
		if(nextResourceId != 0 || nextListener != null){
			bindNextButton(actionBarView, nextResourceId, nextText, nextListener);
		}
		
		// The switch image becomes visible and clickable only when switchListener is non-null;
		// otherwise it keeps the layout's default.
		ImageView imgSwitch = (ImageView)actionBarView.findViewById(R.id.stencil__switch);
		
		if(switchListener != null){
			imgSwitch.setVisibility(View.VISIBLE);
			imgSwitch.setOnClickListener(switchListener);
		}
		
	}
	
	public static void showMenuTitleAndCheckout(IMenuActivity activity, OnClickListener deleteListener, String title, int sendResourceId, String sendText, OnClickListener sendListener, int nextResourceId, String nextText, OnClickListener nextListener, int prevResourceId, String prevText, OnClickListener prevListener) {
		ActionBar actionBar = activity.getActionBar();
		
		setupActionBar(actionBar);
		actionBar.setCustomView(R.layout.view_actionbar);
		View actionBarView = actionBar.getCustomView();
		View containerLayout = actionBarView.findViewById(R.id.actionbar_container);
		containerLayout.setBackgroundResource(R.drawable.title_bar_border);
		bindMenuButton(actionBarView, prevResourceId,  prevText, prevListener);
		TextView textTitle = (TextView) actionBarView.findViewById(R.id.actionbar_title);
		textTitle.setText(title);
		ImageView logoImage = (ImageView) actionBarView.findViewById(R.id.logo_iv);
		if(title.equals("")){
			if(logoImage != null)
				logoImage.setVisibility(View.VISIBLE);
		}
		else{
			if(logoImage != null)
				logoImage.setVisibility(View.GONE);
		}
		if(sendResourceId != 0 || sendListener != null){
			// Send goes into the actionbar_right view and next into actionbar_right_send. Both are
			// bound only when send has an icon or a listener.
			bindNextButtons(actionBarView, sendResourceId, sendText, sendListener, nextResourceId, nextText, nextListener);
		}
		ImageView imgDelete = (ImageView)actionBarView.findViewById(R.id.actionbar__delete);
		if(deleteListener != null){
			imgDelete.setVisibility(View.VISIBLE);
			imgDelete.setOnClickListener(deleteListener);
			// The rule is added to the title's existing RelativeLayout params, so the title is
			// placed to the right of the delete icon only when that icon is shown. This cast needs
			// the title's parent to be a RelativeLayout.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)textTitle.getLayoutParams();
			params.addRule(RelativeLayout.RIGHT_OF, R.id.actionbar__delete);
		}
	}
	
	/**
	 * The same as the basic prev/next bar, plus a delete icon that is shown and wired only for a
	 * non-null deleteListener. Unlike the checkout variant, the title's position is left
	 * unchanged.
	 */
	public static void showMenuTitleAndNext(IMenuActivity activity, OnClickListener deleteListener, String title, int nextResourceId, String nextText, OnClickListener nextListener, int prevResourceId, String prevText, OnClickListener prevListener) {
		ActionBar actionBar = activity.getActionBar();
		
		setupActionBar(actionBar);
		actionBar.setCustomView(R.layout.view_actionbar);
		View actionBarView = actionBar.getCustomView();
		View containerLayout = actionBarView.findViewById(R.id.actionbar_container);
		containerLayout.setBackgroundResource(R.drawable.title_bar_border);
		bindMenuButton(actionBarView, prevResourceId, prevText, prevListener);
		TextView textTitle = (TextView) actionBarView.findViewById(R.id.actionbar_title);
		textTitle.setText(title);
		ImageView logoImage = (ImageView) actionBarView.findViewById(R.id.logo_iv);
		if(title.equals(""))
			logoImage.setVisibility(View.VISIBLE);
		else
			logoImage.setVisibility(View.GONE);
		if(nextResourceId != 0 || nextListener != null){
			bindNextButton(actionBarView, nextResourceId, nextText, nextListener);
		}
		
		ImageView imgDelete = (ImageView)actionBarView.findViewById(R.id.actionbar__delete);
		if(deleteListener != null){
			imgDelete.setVisibility(View.VISIBLE);
			imgDelete.setOnClickListener(deleteListener);
		}
	}

	/**
	 * Left button with an icon id and listener but no text parameter; the text is cleared so that
	 * setWord can label a known icon.
	 */
	private static void bindMenuButton(View actionBarView, int resId, OnClickListener prevListener) {
		Button leftButton = (Button) actionBarView.findViewById(R.id.actionbar_left);
		leftButton.setOnClickListener(prevListener);
		leftButton.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
		clearBackground(leftButton);
		leftButton.setText(null);
		setWord(leftButton, resId);
	}

	/**
	 * Left-button counterpart of the icon-and-text next binder. It is INVISIBLE only when resId is
	 * 0 and prevText is empty, and prevText must then be non-null. Example: resId back_big with
	 * prevText "" shows the back icon, and setWord adds the stencil__back word.
	 */
	private static void bindMenuButton(View actionBarView, int resId, String prevText, OnClickListener prevListener) {
		Button leftButton = (Button) actionBarView.findViewById(R.id.actionbar_left);
		if(resId == 0 && prevText.equals("")){
			leftButton.setVisibility(View.INVISIBLE);
		}else{
			leftButton.setVisibility(View.VISIBLE);
		}
		leftButton.setOnClickListener(prevListener);
		leftButton.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
		leftButton.setBackgroundResource(0x00000000);
		leftButton.setTextColor(actionBarView.getResources().getColor(R.color.stencil__bar_next_color));
		leftButton.setText(prevText);
		setWord(leftButton, resId);
	}

	/** A button that would show by its icon alone also shows the icon's word */
	private static void setWord(Button button, int resId) {
		// Each row pairs a drawable id with the string id of its word; resource ids not in the
		// table are never labelled.
		int[][] words = { { R.drawable.ic_menu_menu, R.string.stencil__menu }, { R.drawable.ic_menu_next, R.string.stencil__next },
				{ R.drawable.back_big, R.string.stencil__back }, { R.drawable.ic_filters, R.string.stencil__filters },
				{ R.drawable.ic_mail, R.string.stencil__label_send } };
		for (int[] word : words) {
			// The loop does not stop at a match; once a word is set the text is no longer empty,
			// so any later row cannot overwrite it.
			if (word[0] == resId && button.getText().length() == 0) {
				button.setText(word[1]);
			}
		}
	}
	
	/**
	 * Returns whatever custom view the last call installed, for callers that need to reach views
	 * inside it; ctx must implement IMenuActivity.
	 */
	public static View getCustomActionBarView(Activity ctx) {
		IMenuActivity activity = (IMenuActivity)ctx;
		ActionBar actionBar = activity.getActionBar();
		return actionBar.getCustomView();
	}
	
	/**
	 * Installs a caller-built view instead of inflating one, and only styles its container.
	 * customView must contain an actionbar_container view, or the background call fails on null.
	 */
	public static void showCustomActionBar(Activity ctx, View customView) {
		IMenuActivity activity = (IMenuActivity)ctx;
		ActionBar actionBar = activity.getActionBar();
		setupActionBar(actionBar);
		actionBar.setCustomView(customView);
		View containerLayout = customView.findViewById(R.id.actionbar_container);
		containerLayout.setBackgroundResource(R.drawable.title_bar_border);
	}
}
