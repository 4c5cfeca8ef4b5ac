package com.nordenia.stencil.lib.ui.menu;

import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * Builds the application's drawer menu: its header, its items and the item shown first.
 */
public interface FactoryMenu {

	/** Size of the thumbnails aperture for the given screen density. */
	int getApertureSize(int density);

	/** Position (in {@link #getItems(Context)}) of the item shown after login. */
	int getInitialItem();

	View getHeader(Context context);

	List<MenuItem> getItems(Context context);
}
