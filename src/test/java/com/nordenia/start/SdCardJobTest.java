/*
 * Removes external storage before loading and logs in. The main screen must then give way to the
 * card-missing screen, with the library left uninitialised, and that screen's Close must end the
 * app.
 */
package com.nordenia.start;

import android.os.Environment;

import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.stencil.lib.ui.activity.SDCardUnmountedActivity;
import com.nordenia.testing.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The SD-card-missing screen */
public class SdCardJobTest extends AppTest {

	@Test
	public void withoutTheCardTheMainScreenGivesWayToTheCardScreen() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		app.load("start/data.json");
		app.login("ann@example.com", "135792").press("Close");
		app.waitFor(SDCardUnmountedActivity.class);
		assertFalse(MobileLibraryFactory.getInstance().isInitialized());
		app.press("Close");
		assertTrue(app.closed());
	}
}
