/*
 * Checks the query string that Search.toURL builds on the fixed searchapp.php base. It does this
 * once with every setter used and once with defaults, and also checks that an untouched Search
 * sorts by time, descending.
 */
package org.lorbevik.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rule: the query a Search builds. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private static final String BASE = "http://app2.lorbevik.org/searchapp.php?";

	@Test
	public void toUrlSendsEveryFieldAndEachForumId() {
		Search s = new Search();
		s.setKeyWord("foo bar&baz");
		s.setTerms(Search.TERMS_ANY);
		s.setAuthor("Al Ice");
		s.setSubForums(0);
		s.setWithin("msgonly");
		s.setSortBy("a");
		s.setSort("a");
		s.setDays(7);
		s.setStart(50);
		s.setForum("1216", "1246", "1217");
		// Form encoding turns the space into + and & into %26. Each id passed to setForum becomes
		// its own fid%5B%5D pair, in the order given.
		assertEquals(BASE + "keywords=foo+bar%26baz&terms=any&author=Al+Ice&sc=0&sf=msgonly&sk=a&sd=a&sr=topics&t=7"
				+ "&start=50&fid%5B%5D=1216&fid%5B%5D=1246&fid%5B%5D=1217", s.toURL());

		Search basic = new Search();
		basic.setSort("d");
		// Fields that were not set show their defaults, author and start are left out, and two
		// forum ids appear without any call to setForum.
		assertEquals(BASE + "keywords=&terms=all&sc=1&sf=titleonly&sk=t&sd=d&sr=topics&t=0&fid%5B%5D=400&fid%5B%5D=409",
				basic.toURL());
	}

	@Test
	public void defaultSearchSortsDescending() {
		assertTrue(new Search().toURL().contains("&sk=t&sd=d&"));
	}
}
