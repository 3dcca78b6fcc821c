/*
 * Checks Util's two list filters. filterTopics drops topics typed announcement, sticky, locked or
 * global announcement. filterEntries drops sub-forums whose title or description mentions
 * discussion, requests, talk, news, jailbreak or Cydia. Both return the kept items in input order.
 */
package org.lorbevik.android.common;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorbevik.android.common.data.ForumEntry;
import org.lorbevik.android.common.data.Topic;
import org.robolectric.RobolectricTestRunner;

/** Rules: which topics and sub-forums the lists drop. */
@RunWith(RobolectricTestRunner.class)
public class FilterTest {
	@Test
	public void topicsDropAnnouncementsStickiesAndLocked() {
		// "Sticky" with a capital S is dropped too, so the type match ignores case at least for
		// this type.
		String[] types = { "normal", "announcement", "Sticky", "locked", "global announcement", "normal" };
		Topic[] topics = new Topic[types.length];
		for (int i = 0; i < types.length; i++) {
			topics[i] = new Topic();
			topics[i].setType(types[i]);
			topics[i].setTitle("t" + i);
		}
		List<String> kept = new ArrayList<String>();
		for (Topic t : Util.filterTopics(topics)) {
			kept.add(t.getTitle());
		}
		assertEquals(List.of("t0", "t5"), kept);
	}

	@Test
	public void forumsDropDiscussionRequestTalkNewsJailbreakAndCydiaByTitleOrDescription() {
		// Games is dropped only through its description. Tweaks is dropped through "CYDIA" in
		// upper case. Android Discussion is dropped through its title.
		String[][] forums = { { "Applications", "Apps" }, { "Android Discussion", "Q and A" }, { "Games", "Requests here" },
				{ "Talk", "" }, { "News", "" }, { "Jailbreak", "" }, { "Tweaks", "For CYDIA" }, { "Themes", "Skins" } };
		ForumEntry[] entries = new ForumEntry[forums.length];
		for (int i = 0; i < forums.length; i++) {
			entries[i] = new ForumEntry();
			entries[i].setTitle(forums[i][0]);
			entries[i].setDescription(forums[i][1]);
		}
		List<String> kept = new ArrayList<String>();
		for (ForumEntry e : Util.filterEntries(entries)) {
			kept.add(e.getTitle());
		}
		assertEquals(List.of("Applications", "Themes"), kept);
	}
}
