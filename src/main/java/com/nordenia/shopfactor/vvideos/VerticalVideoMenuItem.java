/*
 * Drawer entry that keeps the inherited video item's counts and observer but, on click, shows this
 * package's VideosFragment list instead of category screens.
 */
package com.nordenia.shopfactor.vvideos;

import android.content.Context;

import com.nordenia.shopfactor.ui.WSHMainActivity;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.app.FactoryMenuImpl;

public class VerticalVideoMenuItem extends FactoryMenuImpl.VideoMenuItem {

	public VerticalVideoMenuItem(ResourcesService resourcesService, Context ctx) {
		super(resourcesService, ctx);
	}

	public void click(Context context) {
		// The context must be a WSHMainActivity, or this cast throws ClassCastException.
		WSHMainActivity act = (WSHMainActivity) context;

		act.replaceFragment(new VideosFragment());

		getAdapter().notifyDataSetChanged();
	}
}
