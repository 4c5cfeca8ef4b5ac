/*
 * Checks the Shopfactor main activity's drawer screens by reading the class of the fragment in the
 * content frame. Home opens a catalog. The second Videos entry lists a video, and My account shows
 * Ann's first name. Logging out from the menu returns to the login activity.
 */
package com.nordenia.shopping;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.nordenia.shopfactor.ui.WSHMainActivity;
import com.nordenia.shopfactor.vcatalogs.VerticalCatalogsFragment;
import com.nordenia.shopfactor.vvideos.VideosFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.authenticator.LoginActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogActivity;
import com.nordenia.stencil.lib.ui.myaccount.MyAccountFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Shopfactor's main activity with its vertical catalogs and videos, the account screen, logging out */
public class ShopfactorJobTest extends ShoppingTest {

	@Test
	public void shopfactorMainOpensItsScreens() throws Exception {
		login();
		assertTrue("the main activity", app.top() instanceof WSHMainActivity);

		openMenu("Home", 0);
		assertEquals(VerticalCatalogsFragment.class, screen());
		openCover(0);
		app.waitFor(DynamicCatalogActivity.class);
		app.waitForText("Rose Lipstick");
		app.back();
		app.waitFor(WSHMainActivity.class);

		// The drawer has more than one Videos item, so the second is taken.
		openMenu("Videos", 1);
		assertEquals(VideosFragment.class, screen());
		app.waitForText("Product intro");

		openMenu("My account", 0);
		assertEquals(MyAccountFragment.class, screen());
		assertEquals("Ann", ((android.widget.TextView) app.find("stencil__myaccount_first_name_edit")).getText().toString());

		// Logging out needs a confirmation before the login activity appears.
		app.menu();
		app.press("stencil__menu_login_button");
		app.press("OK");
		app.waitFor(LoginActivity.class);
	}

	/**
	 * Returns null when the content frame holds no fragment.
	 */
	private Class<?> screen() {
		Fragment f = ((FragmentActivity) app.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
		return f == null ? null : f.getClass();
	}
}
