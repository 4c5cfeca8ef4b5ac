package com.nordenia.stencil.app;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;

import com.google.inject.Inject;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.Utils;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.messages.MessagesService;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.menu.FactoryMenu;
import com.nordenia.stencil.lib.ui.menu.MenuItem;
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
		return 0;
	}

	@Override
	public View getHeader(Context mContext) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.stencil__menu_logo, null, false);
		return view;
	}

	@Override
	public List<MenuItem> getItems(Context mContext) {
		final List<MenuItem> result = new ArrayList<MenuItem>();

		result.add(new MenuItem.CatalogMenuItem(catalogsService, mContext));
		result.add(new MenuItem.MessageMenuItem(messagesService, mContext));
		result.add(new VideoMenuItem(resourcesService, mContext));
		result.add(new SeassonsMenuItem(resourcesService, mContext));
		return result;
	}

	public static class VideoMenuItem extends MenuItem {
		private final ResourcesService resourcesService;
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
