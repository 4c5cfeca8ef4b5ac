/*
 * Builds the navigation drawer: its header, the index of its first item, and the list of
 * MenuItems. Boolean resources decide whether the network builder, cash and carry, party planning
 * and shop factor items are included. In click, each item subclass chooses the fragment
 * MainActivity shows, picking a tablet or phone screen through Utils.isTablet, and then tells the
 * menu adapter to redraw. Video and Seassons items observe ResourcesService for Type.VIDEO changes
 * to refresh their count and unread badge, while screen and flow items keep no counts. Guice
 * injects the service fields, and getItems passes them to the items.
 */
package com.nordenia.stencil.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;

import com.google.inject.Inject;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.networkbuilder.ui.myorder.ProductsFragment;
import com.nordenia.networkbuilder.ui.order.OrderTableFragment;
import com.nordenia.networkbuilder.ui.order.OrdersFragment;
import com.nordenia.networkbuilder.ui.shopfactor.SponsorFragment;
import com.nordenia.partyplanning.ui.PartyMyOrdersFragment;
import com.nordenia.partyplanning.ui.PartyMyPartiesFragment;
import com.nordenia.partyplanning.ui.PartyPartiesOrdersFragment;
import com.nordenia.partyplanning.ui.PartySingleOrdersFragment;
import com.nordenia.shopfactor.vcatalogs.VerticalCatalogMenuItem;
import com.nordenia.shopfactor.vvideos.VerticalVideoMenuItem;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.Utils;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.messages.MessagesService;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.OrderFragment;
import com.nordenia.stencil.lib.ui.menu.FactoryMenu;
import com.nordenia.stencil.lib.ui.menu.MenuItem;
import com.nordenia.stencil.lib.ui.myaccount.MyAccountFragment;
import com.nordenia.stencil.lib.ui.resource.CategoryTreeFragment;
import com.nordenia.stencil.lib.ui.resource.ResourceType;
import com.nordenia.stencil.lib.ui.videos.VideosFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class FactoryMenuImpl implements FactoryMenu {
	@Inject
	private CatalogsService catalogsService;

	@Inject
	private MessagesService messagesService;

	@Inject
	private ResourcesService resourcesService;

	/**
	 * Maps a screen density to a size. For example, DENSITY_HIGH gives 400, and any density not
	 * listed, such as low, gives 0.
	 */
	@Override
	public int getApertureSize(int density) {
		int size = 0;
		switch (density) {
		case DisplayMetrics.DENSITY_MEDIUM:
			size = 300;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			size = 400;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			size = 600;
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			size = 800;
			break;
		default:
			break;
		}
		return size;
	}

	@Override
	public int getInitialItem() {
		// Index 0 is the catalog item, the first one getItems adds.
		return 0;
	}

	@Override
	public View getHeader(Context mContext) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so it takes no layout params from a container. The drawer
		// listener treats list row 0 as this header.
		View view = inflater.inflate(R.layout.stencil__menu_logo, null, false);
		return view;
	}

	@Override
	public List<MenuItem> getItems(Context mContext) {
		// The order of the adds is the order in the drawer, and the drawer listener and
		// getInitialItem rely on these indices.
		final List<MenuItem> result = new ArrayList<MenuItem>();

		result.add(new MenuItem.CatalogMenuItem(catalogsService, mContext));
		result.add(new MenuItem.MessageMenuItem(messagesService, mContext));
		result.add(new VideoMenuItem(resourcesService, mContext));
		result.add(new SeassonsMenuItem(resourcesService, mContext));
		// Every network builder item gets the member type read from the MEMBER_PRICE string.
		if (mContext.getResources().getBoolean(R.bool.hasNetworkbuilder)) {
			String member = mContext.getString(R.string.MEMBER_PRICE);
			result.add(new MyOrderMenuItem(member));
			result.add(new FlowMenuItem(R.string.networkbuilder__menu_enroll, com.nordenia.networkbuilder.ui.enroll.PersonalInformationFragment.class, null, member));
			result.add(new FlowMenuItem(R.string.networkbuilder__menu_autoship, com.nordenia.networkbuilder.ui.autoship.InfoFragment.class, null, member));
			// Orders opens OrdersFragment on phones and OrderTableFragment on tablets.
			result.add(new FlowMenuItem(R.string.networkbuilder__menu_orders, OrdersFragment.class, OrderTableFragment.class, member));
			result.add(new FlowMenuItem(R.string.networkbuilder__menu_join, SponsorFragment.class, null, member));
		}
		if (mContext.getResources().getBoolean(R.bool.cashCarry)) {
			// Cash and carry items pass the literal member type "Customer".
			result.add(new FlowMenuItem(R.string.networkbuilder__menu_cashcarry_enroll, com.nordenia.networkbuilder.ui.cashcarry.InfoFragment.class, null, "Customer"));
			result.add(new FlowMenuItem(R.string.networkbuilder__menu_cashcarry_orders, OrdersFragment.class, com.nordenia.networkbuilder.ui.cashcarry.order.MyOrdersFragment.class, "Customer"));
		}
		if (mContext.getResources().getBoolean(R.bool.partyPlanning)) {
			result.add(new ScreenMenuItem(R.string.party_planning__orders_my_parties, PartyPartiesOrdersFragment.class, PartyMyPartiesFragment.class));
			result.add(new ScreenMenuItem(R.string.party_planning__orders_single, PartySingleOrdersFragment.class, PartyMyOrdersFragment.class));
		}
		// Saved orders uses the same fragment on both phones and tablets.
		result.add(new ScreenMenuItem(R.string.stencil__item_saved_orders, OrderFragment.class, OrderFragment.class));
		// The shop factor catalog and video items are added only when hasShopFactos is true.
		if (mContext.getResources().getBoolean(R.bool.hasShopFactos)) {
			result.add(new VerticalCatalogMenuItem(catalogsService, mContext));
			result.add(new VerticalVideoMenuItem(resourcesService, mContext));
		}
		result.add(new ScreenMenuItem(R.string.stencil__item_myaccount, MyAccountFragment.class, MyAccountFragment.class));
		return result;
	}

	/** Opens a screen that has no count to show: its phone fragment, or its tablet one */
	public static class ScreenMenuItem extends MenuItem {
		/**
		 * Fragment classes instantiated afresh on every click through their no-argument
		 * constructors.
		 */
		private final Class<? extends Fragment> phone, tablet;

		public ScreenMenuItem(int titleId, Class<? extends Fragment> phone, Class<? extends Fragment> tablet) {
			super(R.layout.stencil__view_menuitem_type2, R.drawable.stencil__menu_countbgread, R.drawable.ic_badge,
					R.drawable.ic_menu_selected, 0, R.color.stencil__menu_item_text, R.color.stencil__white);
			setIcons(R.drawable.ic_play, R.drawable.ic_play);
			setTitle(titleId);
			// The tracking title is the phone class's simple name, for example
			// "MyAccountFragment".
			setTtaTitle(phone.getSimpleName());
			this.phone = phone;
			this.tablet = tablet;
		}

		public void click(Context context) {
			try {
				((MainActivity) context).replaceFragment((Utils.isTablet(context) ? tablet : phone).newInstance());
			} catch (Exception e) {
				// Any failure inside the try is wrapped: an unusable constructor, or a context
				// that is not a MainActivity.
				throw new IllegalStateException(e);
			}
			// Redraws the menu after the switch so the checked state shows.
			getAdapter().notifyDataSetChanged();
		}

		/**
		 * Nothing to observe: these items show no count.
		 */
		public void subscribe() {
		}

		public void unsubscribe() {
		}

		public void update(Observable observable, Object data) {
		}
	}

	/** Opens the first screen of a network builder flow for a member type (phone screen, or the tablet one if given) */
	public static class FlowMenuItem extends ScreenMenuItem {
		private final Class<? extends Fragment> phone, tablet;
		private final String memberType;

		public FlowMenuItem(int titleId, Class<? extends Fragment> phone, Class<? extends Fragment> tablet, String memberType) {
			// A null tablet class falls back to the phone class in both the superclass and this
			// class. For example, enroll passes null, so tablets also open
			// PersonalInformationFragment.
			super(titleId, phone, tablet != null ? tablet : phone);
			this.phone = phone;
			this.tablet = tablet != null ? tablet : phone;
			this.memberType = memberType;
		}

		public void click(Context context) {
			try {
				Fragment fragment = (Utils.isTablet(context) ? tablet : phone).newInstance();
				Bundle args = new Bundle();
				// The target fragment receives the member type under the key "MemberType".
				args.putString("MemberType", memberType);
				fragment.setArguments(args);
				((MainActivity) context).replaceFragment(fragment);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			getAdapter().notifyDataSetChanged();
		}
	}

	/** My order: its products, with the cart handed over from a catalog (Session TO_NB_DATA) when there is one */
	public static class MyOrderMenuItem extends FlowMenuItem {
		public MyOrderMenuItem(String memberType) {
			super(R.string.networkbuilder__menu_myorder, ProductsFragment.class, null, memberType);
		}

		public void click(Context context) {
			SharedPreferences session = context.getSharedPreferences("Session", 0);
			// Reads the "Session" preferences in private mode (0). If TO_NB is true, TO_NB_DATA is
			// used, or "{}" if it is absent. Otherwise "{}" is used. The data is set before
			// super.click creates the fragment.
			new MyOrderNavegationManager(context).setJsonData(session.getBoolean("TO_NB", false) ? session.getString("TO_NB_DATA", "{}") : "{}");
			super.click(context);
		}
	}

	/**
	 * Drawer item for videos. Its resources come from a separate R class.
	 */
	public static class VideoMenuItem extends MenuItem {
		private final ResourcesService resourcesService;
		/**
		 * Used both as the category id and as the key for counts and unread checks.
		 */
		private static final String hierarchyName = "010";
		private final String ttaTitle;

		public VideoMenuItem(ResourcesService resourcesService, Context ctx) {
			super(com.nordenia.jangilmore.phone.salesfactor.R.layout.stencil__view_menuitem_type2,
					com.nordenia.jangilmore.phone.salesfactor.R.drawable.stencil__menu_countbgread,
					com.nordenia.jangilmore.phone.salesfactor.R.drawable.ic_badge,
					com.nordenia.jangilmore.phone.salesfactor.R.drawable.ic_menu_selected, 0,
					com.nordenia.jangilmore.phone.salesfactor.R.color.stencil__menu_item_text,
					com.nordenia.jangilmore.phone.salesfactor.R.color.stencil__white);
			this.ttaTitle = "Videos";
			setIcons(com.nordenia.jangilmore.phone.salesfactor.R.drawable.ic_video,
					com.nordenia.jangilmore.phone.salesfactor.R.drawable.ic_video_on);
			setTitle(com.nordenia.jangilmore.phone.salesfactor.R.string.stencil__item_video);
			setTtaTitle(ttaTitle);
			this.resourcesService = resourcesService;
		}

		public void click(Context context) {
			MainActivity act = (MainActivity) context;

			Category category = Category.create(hierarchyName,
					act.getString(com.nordenia.jangilmore.phone.salesfactor.R.string.stencil__item_video), hierarchyName);

			// Tablets open CategoryTreeFragment. Phones open the imported library VideosFragment,
			// not the shop factor one.
			if (Utils.isTablet(context))
				act.replaceFragment(CategoryTreeFragment.newInstance(ResourceType.DOCUMENT_AND_VIDEO, category, true));
			else
				act.replaceFragment(VideosFragment.newInstance(ResourceType.DOCUMENT_AND_VIDEO, category, true));
			getAdapter().notifyDataSetChanged();
		}

		public void subscribe() {
			// Registers this item as the Observer. unsubscribe must pass the same instance to
			// remove it.
			resourcesService.registerObserver(Type.VIDEO, this);
		}

		public void unsubscribe() {
			resourcesService.unregisterObserver(Type.VIDEO, this);
		}

		public void update(Observable observable, Object data) {
			// Ignores the notification's arguments and asks the service again for the count and
			// the unread flag under hierarchyName.
			setQuantity(resourcesService.count(ResourceType.DOCUMENT_AND_VIDEO.type, hierarchyName));
			setUnreaded(resourcesService.hasUnreaded(ResourceType.DOCUMENT_AND_VIDEO.type, hierarchyName));
		}
	}

	/**
	 * Works like VideoMenuItem, but with hierarchy "020" and the document title. It also observes
	 * Type.VIDEO changes.
	 */
	public static class SeassonsMenuItem extends MenuItem {
		private final ResourcesService resourcesService;
		private static final String hierarchyName = "020";
		private final String ttaTitle;

		public SeassonsMenuItem(ResourcesService resourcesService, Context ctx) {
			super(com.nordenia.jangilmore.phone.salesfactor.R.layout.stencil__view_menuitem_type2,
					com.nordenia.jangilmore.phone.salesfactor.R.drawable.stencil__menu_countbgread,
					com.nordenia.jangilmore.phone.salesfactor.R.drawable.ic_badge,
					com.nordenia.jangilmore.phone.salesfactor.R.drawable.ic_menu_selected, 0,
					com.nordenia.jangilmore.phone.salesfactor.R.color.stencil__menu_item_text,
					com.nordenia.jangilmore.phone.salesfactor.R.color.stencil__white);
			this.ttaTitle = "Seassons";
			setIcons(com.nordenia.jangilmore.phone.salesfactor.R.drawable.ic_video,
					com.nordenia.jangilmore.phone.salesfactor.R.drawable.ic_video_on);
			setTitle(com.nordenia.jangilmore.phone.salesfactor.R.string.stencil__item_document);
			setTtaTitle(ttaTitle);
			this.resourcesService = resourcesService;
		}

		public void click(Context context) {
			MainActivity act = (MainActivity) context;

			// The literal "020" here equals hierarchyName, so the screen and the badge refer to
			// the same key.
			Category category = Category.create("020",
					act.getString(com.nordenia.jangilmore.phone.salesfactor.R.string.stencil__item_document), "020");

			if (Utils.isTablet(context))
				act.replaceFragment(CategoryTreeFragment.newInstance(ResourceType.DOCUMENT_AND_VIDEO, category, true));
			else
				act.replaceFragment(VideosFragment.newInstance(ResourceType.DOCUMENT_AND_VIDEO, category, true));
			getAdapter().notifyDataSetChanged();
		}

		public void subscribe() {
			resourcesService.registerObserver(Type.VIDEO, this);
		}

		public void unsubscribe() {
			resourcesService.unregisterObserver(Type.VIDEO, this);
		}

		public void update(Observable observable, Object data) {
			setQuantity(resourcesService.count(ResourceType.DOCUMENT_AND_VIDEO.type, hierarchyName));
			setUnreaded(resourcesService.hasUnreaded(ResourceType.DOCUMENT_AND_VIDEO.type, hierarchyName));
		}
	}
}
