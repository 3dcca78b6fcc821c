/*
 * Plain JUnit checks, run without Robolectric, of Util's version comparison and date formatting,
 * and of the Favorites store kept in a temporary folder.
 */
package org.lorbevik.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lorbevik.android.common.Util;
import org.lorbevik.android.common.data.Application;
import org.lorbevik.android.common.data.Favorites;

/** Rules: version comparison and the favorites store. */
public class RulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void compareVersions() {
		// Results are exactly 1, -1 or 0. Parts compare as numbers, so 1.10 beats 1.9; a missing
		// part counts like 0, and 1.beta ties with 1.0.
		assertEquals(1, Util.compareVersions("1.1", "1.0"));
		assertEquals(-1, Util.compareVersions("1.0", "1.1"));
		assertEquals(1, Util.compareVersions("1.10", "1.9"));
		assertEquals(-1, Util.compareVersions("1.9.9", "2"));
		assertEquals(0, Util.compareVersions("1.0", "1.0.0"));
		assertEquals(0, Util.compareVersions("1.beta", "1.0"));
	}

	@Test
	public void pubDateReadsTheForumsEnglishDateInAnyLocale() throws Exception {
		Locale locale = Locale.getDefault();
		// With the default locale set to Germany, the English month and weekday names must still
		// be read. The finally block restores the locale so later tests keep theirs.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals("2026.12.14", Util.formatPubDate("Mon Dec 14, 2026 10:05 am"));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void favoritesStoreFindAndRemove() throws Exception {
		File dir = tmp.newFolder();
		Favorites.setDir(dir);
		// A stray file in the folder is not counted as a favorite: list() still returns only the
		// two entries added.
		new File(dir, "other").createNewFile();
		String url = "http://app2.example/topicapp.php?f=400&t=1010";
		Application app = app("Foo", "alice");
		assertFalse(Favorites.isFavorite(url));
		Favorites.add(app, url);
		Favorites.add(app("Bar", "bob"), "http://app2.example/topicapp.php?t=2");
		assertTrue(Favorites.isFavorite(url));
		assertEquals(2, Favorites.list().length);
		assertEquals(url, Favorites.getURL(app("Foo", "alice")));
		// Lookup needs the whole entry to match, so the same name with another author finds
		// nothing.
		assertNull(Favorites.getURL(app("Foo", "mallory")));

		Application changed = app("Foo", "alice");
		changed.setOverview("new");
		// update replaces the entry rather than adding one. The count stays 2, and the old object,
		// which lacks the new overview, no longer finds the URL.
		Favorites.update(changed, url);
		assertEquals(2, Favorites.list().length);
		assertEquals(url, Favorites.getURL(changed));
		assertNull(Favorites.getURL(app));

		Favorites.remove(url);
		assertFalse(Favorites.isFavorite(url));
		// Removing by URL leaves only Bar, compared by value against a freshly built Application.
		assertArrayEquals(new Application[] { app("Bar", "bob") }, Favorites.list());
	}

	private static Application app(String name, String author) {
		Application a = new Application();
		a.setName(name);
		a.setAuthor(author);
		return a;
	}
}
