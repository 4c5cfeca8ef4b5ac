/*
 * Models one drawer menu row. The constructor fixes its layout and the resources for its selected
 * and unselected looks; createView inflates the row and fillView paints it for a given checked
 * state. Each subclass opens its screen in click and, between subscribe and unsubscribe, receives
 * its service's notifications in update, which sets the count and the unread flag. Each of those
 * setters asks the attached MenuAdapter to redraw, so the list only follows them once setAdapter
 * has been called.
 */
package com.nordenia.stencil.lib.ui.menu;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.messages.MessagesService;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.adapter.MenuAdapter;
import com.nordenia.stencil.lib.ui.catalogs.CatalogsFragment;
import com.nordenia.stencil.lib.ui.message.MessagesFragment;

import java.util.Observable;
import java.util.Observer;

/**
 * An entry of the drawer menu. It observes the module it opens to show its count of items and
 * whether some of them are unread.
 */
public abstract class MenuItem implements Observer {

	private final int layoutId;
	private final int countBackgroundId;
	private final int unreadedBadgeId;
	private final int selectedBackgroundId;
	private final int backgroundId;
	private final int textColorId;
	private final int selectedTextColorId;

	private int iconId;
	private int selectedIconId;
	private int titleId;
	private String ttaTitle;
	private int quantity;
	/**
	 * This is true when the observed module reports unread elements, and it shows the badge.
	 */
	private boolean unreaded;
	/**
	 * The value is only stored for callers; fillView takes its own checked argument instead.
	 */
	private boolean checked;
	private MenuAdapter adapter;

	/**
	 * @param layoutId layout of the item's row
	 * @param countBackgroundId background of the count
	 * @param unreadedBadgeId badge shown when there are unread elements
	 * @param selectedBackgroundId background of the row when it is selected
	 * @param backgroundId background of the row when it is not selected (0 for none)
	 * @param textColorId color of the title
	 * @param selectedTextColorId color of the title when the row is selected
	 */
	public MenuItem(int layoutId, int countBackgroundId, int unreadedBadgeId, int selectedBackgroundId, int backgroundId,
			int textColorId, int selectedTextColorId) {
		this.layoutId = layoutId;
		this.countBackgroundId = countBackgroundId;
		this.unreadedBadgeId = unreadedBadgeId;
		this.selectedBackgroundId = selectedBackgroundId;
		this.backgroundId = backgroundId;
		this.textColorId = textColorId;
		this.selectedTextColorId = selectedTextColorId;
	}

	/** Opens the item's screen. */
	public abstract void click(Context context);

	/** Starts observing the item's module. */
	public abstract void subscribe();

	/** Stops observing the item's module. */
	public abstract void unsubscribe();

	public void setIcons(int iconId, int selectedIconId) {
		this.iconId = iconId;
		this.selectedIconId = selectedIconId;
	}

	public void setTitle(int titleId) {
		this.titleId = titleId;
	}

	public void setTtaTitle(String ttaTitle) {
		this.ttaTitle = ttaTitle;
	}

	/**
	 * setQuantity and setUnreaded each refresh the adapter, so one update call makes two redraw
	 * requests.
	 */
	public void setQuantity(int quantity) {
		this.quantity = quantity;
		refresh();
	}

	public void setUnreaded(boolean unreaded) {
		this.unreaded = unreaded;
		refresh();
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setAdapter(MenuAdapter adapter) {
		this.adapter = adapter;
	}

	public MenuAdapter getAdapter() {
		return adapter;
	}

	public View createView(LayoutInflater inflater) {
		// The row is inflated with no parent, so the layout's own root layout attributes are
		// ignored.
		return inflater.inflate(layoutId, null);
	}

	public void fillView(View view, boolean checked) {
		Resources res = view.getResources();
		// A backgroundId of 0 clears the background, and both items below pass 0 to leave
		// unselected rows plain.
		view.setBackgroundResource(checked ? selectedBackgroundId : backgroundId);

		ImageView icon = (ImageView) view.findViewById(R.id.stencil__menuitem_icon);
		icon.setImageResource(checked ? selectedIconId : iconId);

		TextView title = (TextView) view.findViewById(R.id.stencil__menuitem_title);
		title.setText(titleId);
		title.setTextColor(res.getColor(checked ? selectedTextColorId : textColorId));

		TextView count = (TextView) view.findViewById(R.id.stencil__menuitem_count);
		// A count of zero or less hides the count view; a count of 3 shows "3" on the count
		// background.
		if (quantity > 0) {
			count.setText(String.valueOf(quantity));
			count.setBackgroundResource(countBackgroundId);
			count.setVisibility(View.VISIBLE);
		} else {
			count.setVisibility(View.GONE);
		}

		ImageView badge = (ImageView) view.findViewById(R.id.stencil__menuitem_badge);
		badge.setImageResource(unreadedBadgeId);
		// The badge image is always set, but it is visible only while unreaded is true.
		badge.setVisibility(unreaded ? View.VISIBLE : View.GONE);
	}

	protected void refresh() {
		// Before setAdapter the item only stores the new values, and the next fillView shows them.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Opens the catalogs.
	 */
	public static class CatalogMenuItem extends MenuItem {
		private final CatalogsService catalogsService;

		/**
		 * The item uses the type2 row, the home icons and white text when selected.
		 */
		public CatalogMenuItem(CatalogsService catalogsService, Context ctx) {
			super(R.layout.stencil__view_menuitem_type2, R.drawable.stencil__menu_countbgread, R.drawable.ic_badge,
					R.drawable.ic_menu_selected, 0, R.color.stencil__menu_item_text, R.color.stencil__white);
			setIcons(R.drawable.ic_home, R.drawable.ic_home_on);
			setTitle(R.string.stencil__catalog_title);
			setTtaTitle("Catalogs");
			this.catalogsService = catalogsService;
		}

		@Override
		public void click(Context context) {
			// The context must be a MainActivity; the cast fails for any other.
			MainActivity act = (MainActivity) context;
			act.replaceFragment(CatalogsFragment.createNewInstance(act.isTablet()));
			// The menu is redrawn after the fragment swap; the row's own state isn't changed here.
			refresh();
		}

		@Override
		public void subscribe() {
			// The item stays registered with the catalogs service from subscribe until
			// unsubscribe, and notifications arrive in update.
			catalogsService.registerObserver(this);
		}

		@Override
		public void unsubscribe() {
			catalogsService.unregisterObserver(this);
		}

		@Override
		public void update(Observable observable, Object data) {
			// The data must be a CatalogsService.Notification. Its count becomes the shown
			// quantity, and hasUnread sets the badge.
			CatalogsService.Notification notification = (CatalogsService.Notification) data;
			setQuantity(notification.getCount());
			setUnreaded(notification.hasUnread());
		}
	}

	/**
	 * Opens the messages.
	 */
	public static class MessageMenuItem extends MenuItem {
		private final MessagesService messagesService;

		public MessageMenuItem(MessagesService messagesService, Context ctx) {
			// The item uses the same row layout, colors and badge as the catalog item, with the
			// message icons and title.
			super(R.layout.stencil__view_menuitem_type2, R.drawable.stencil__menu_countbgread, R.drawable.ic_badge,
					R.drawable.ic_menu_selected, 0, R.color.stencil__menu_item_text, R.color.stencil__white);
			setIcons(R.drawable.ic_messages, R.drawable.ic_messages_on);
			setTitle(R.string.stencil__message_title);
			setTtaTitle("Messages");
			this.messagesService = messagesService;
		}

		@Override
		public void click(Context context) {
			((MainActivity) context).replaceFragment(new MessagesFragment());
			refresh();
		}

		@Override
		public void subscribe() {
			messagesService.registerObserver(this);
		}

		@Override
		public void unsubscribe() {
			messagesService.unregisterObserver(this);
		}

		@Override
		public void update(Observable observable, Object data) {
			// This mirrors the catalog item: a count of 5 with unread messages shows "5" and the
			// badge.
			MessagesService.Notification notification = (MessagesService.Notification) data;
			setQuantity(notification.getCount());
			setUnreaded(notification.hasUnread());
		}
	}
}
