package com.nordenia.stencil.lib.ui.interfaces;

import android.app.ActionBar;
import android.support.v4.widget.DrawerLayout;

/**
 * An activity with an action bar and a drawer menu.
 */
public interface IMenuActivity {

	ActionBar getActionBar();

	DrawerLayout getDrawerLayout();
}
