/*
 * Starts the application named in the manifest under Robolectric and checks that it is an
 * ApplicationBack. It also checks that leaplibrary's R constants point at the right resources: one
 * id yields its English text, and another equals the id found by looking its name up in the app's
 * package.
 */
package com.nordenia.leaplibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;

import com.nordenia.stencil.lib.ApplicationBack;

/**
 * leaplibrary's R.java keeps fixed ids: the resource table built by aapt must hold its texts under them.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceTableTest {

	@Test
	public void applicationFromManifestReadsLibraryTextsThroughFixedIds() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof ApplicationBack);
		assertEquals("Account code required.", app.getString(R.string.LFDK_ERROR__ACCOUNTCODE_REQUIRED));
		assertEquals(R.string.LFDK_ERROR__AUTHENTICATION_CREDENTIALS_NOT_VALID,
				app.getResources().getIdentifier("LFDK_ERROR__AUTHENTICATION_CREDENTIALS_NOT_VALID", "string", app.getPackageName()));
	}
}
