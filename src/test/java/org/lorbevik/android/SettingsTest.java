/*
 * Checks Settings on its own: the defaults of a fresh store, and that values written through one
 * instance are read back by another made on the same Context.
 */
package org.lorbevik.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorbevik.android.common.Constants;
import org.lorbevik.android.common.Settings;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules: the settings store (common.Settings) the screens read and write. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void defaults() {
		Settings s = new Settings(context);
		assertTrue(s.isCheckUpdates());
		assertFalse(s.isUnpackZipAutomatically());
		assertFalse(s.isManuallyUnmarkItems());
		// Until a browser is chosen, the id is VALUE_SYSTEM_DEFAULT and the name is the localized
		// system_default string.
		assertEquals(Settings.VALUE_SYSTEM_DEFAULT, s.getDefaultBrowser());
		assertEquals(context.getString(R.string.system_default), s.getDefaultBrowserName());
		assertEquals(Constants.LORBEVIK_DIR.getAbsolutePath(), s.getDownloadsLocation());
		// Timestamps that were never set read as -1, and the file-host list reads as empty.
		assertEquals(-1, s.getFileHostLastChecked());
		assertEquals(-1, s.getLatest("aapp"));
		assertEquals(0, s.getSupportedFileHosts().length);
	}

	@Test
	public void storedValuesAreReadByANewInstance() {
		Settings s = new Settings(context);
		s.setCheckUpdates(false);
		s.setUnpackZipAutomatically(true);
		s.setManuallyUnmarkItems(true);
		s.setDefaultBrowser("org.example.browser", "Example");
		s.setDownloadsLocation("/elsewhere");
		// Each pair of writes shows the rule for its key. A later location or host list replaces
		// the earlier one. setLatest keeps 2000 over the later 1000, so a lower value does not
		// overwrite a stored higher one.
		s.setDownloadsLocation("/there");
		s.setFileHostLastChecked(1234L);
		s.setLatest("aapp", 2000L);
		s.setLatest("aapp", 1000L);
		s.setSupportedFileHosts("old.example");
		s.setSupportedFileHosts("a.example", "b.example");
		Settings t = new Settings(context);
		assertFalse(t.isCheckUpdates());
		assertTrue(t.isUnpackZipAutomatically());
		assertTrue(t.isManuallyUnmarkItems());
		assertEquals("org.example.browser", t.getDefaultBrowser());
		assertEquals("Example", t.getDefaultBrowserName());
		assertEquals("/there", t.getDownloadsLocation());
		assertEquals(1234L, t.getFileHostLastChecked());
		assertEquals(2000L, t.getLatest("aapp"));
		// A key that was never set still reads -1, even when another key has a value.
		assertEquals(-1, t.getLatest("agame"));
		assertArrayEquals(new String[] { "a.example", "b.example" }, t.getSupportedFileHosts());
	}
}
