/*
 * Feeds small hand-written XML documents to each Parser entry point and checks the data objects
 * that come back. The cases cover which elements are read, that repeated elements become arrays in
 * document order, that entities are decoded, and what comes back for an error or an unknown
 * document. The class has no runner, so Parser is used as plain Java on byte arrays.
 */
package org.lorbevik.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.lorbevik.android.common.data.Application;
import org.lorbevik.android.common.data.ForumEntry;
import org.lorbevik.android.common.data.ForumPage;
import org.lorbevik.android.common.data.LoginResponse;
import org.lorbevik.android.common.data.Reply;
import org.lorbevik.android.common.data.ReplyPage;
import org.lorbevik.android.common.data.Topic;
import org.lorbevik.android.common.data.Version;
import org.lorbevik.android.common.xml.Parser;

/** Rules: the XML handlers behind every screen that reads the forum (common.xml.Parser). */
public class ParserTest {
	private static byte[] xml(String s) {
		// Encodes as UTF-8 because every parse method here takes raw bytes.
		return s.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	public void application() throws Exception {
		// The top-level name element is not taken as the application name; inside a download
		// block, name is the mirror's name. Images split by another element still collect into one
		// array, in order.
		Application app = Parser.parseApplication(xml("<topic><app>Foo</app><name>not a download</name>"
				+ "<author>alice</author><require>R</require><overview>O &amp; more</overview><image>i1</image>"
				+ "<info>I</info><image>i2</image><downloadDescription>D</downloadDescription>"
				+ "<download><name>Mirror 1</name><link>L1</link></download><download><name>Mirror 2</name>"
				+ "<link>L2</link></download></topic>"));
		assertEquals("Foo", app.getName());
		assertEquals("alice", app.getAuthor());
		assertEquals("R", app.getRequirement());
		// &amp; comes back decoded, so the fields hold unescaped character data.
		assertEquals("O & more", app.getOverview());
		assertEquals("I", app.getInfo());
		assertEquals("D", app.getDownloadDescription());
		assertArrayEquals(new String[] { "i1", "i2" }, app.getImageURLs());
		assertEquals(2, app.getDownloads().length);
		assertEquals("Mirror 2", app.getDownloads()[1].name);
		assertEquals("L2", app.getDownloads()[1].link);
	}

	@Test
	public void fileHosts() throws Exception {
		// Only host elements inside supported-filehosts are kept. One with an empty url and one
		// with no url attribute are both skipped, and the order of the rest is kept.
		assertEquals(Arrays.asList("a.example", "b.example"), Parser.parseFileHosts(xml("<root><host url=\"outside\"/>"
				+ "<supported-filehosts><host url=\"a.example\"/><host url=\"\"/><host/><host url=\"b.example\"/>"
				+ "</supported-filehosts><host url=\"after\"/></root>")));
	}

	@Test
	public void forumPageAndForumsList() throws Exception {
		ForumPage page = Parser.parseForumPage(xml("<forum><name>Apps</name><page>2</page><maxpage>3</maxpage>"
				+ "<nextpagestart>50</nextpagestart><topiccount>60</topiccount><entry><type>normal</type>"
				+ "<posttime>Mon Jan 05, 2026 9:00 AM</posttime><title>T1</title><link>./viewtopic.php?f=4&amp;t=9</link>"
				+ "<topicid>9</topicid><author>bob</author><views>12</views></entry><entry><title>T2</title></entry></forum>"));
		assertEquals("Apps", page.getName());
		assertEquals(2, page.getPage());
		assertEquals(3, page.getMaxPage());
		assertEquals(50, page.getNextPageStart());
		assertEquals(60, page.getTopicCount());
		Topic t = page.getTopics()[0];
		assertEquals("normal", t.getType());
		assertEquals("Mon Jan 05, 2026 9:00 AM", t.getTime());
		// The link comes back with its escaped ampersand decoded, while topicid and views are
		// parsed as ints.
		assertEquals("./viewtopic.php?f=4&t=9", t.getLink());
		assertEquals(9, t.getTopicId());
		assertEquals("bob", t.getAuthor());
		assertEquals(12, t.getViews());
		// An entry with only a title still becomes a Topic, so missing fields never drop an entry.
		assertEquals("T2", page.getTopics()[1].getTitle());

		ForumEntry[] entries = Parser.parseForumsList(xml("<forums><name>Android</name><forumentry><title>Apps</title>"
				+ "<description>For apps</description><link>./viewforum.php?f=400</link><topicid>400</topicid>"
				+ "</forumentry><forumentry><title>Games</title></forumentry></forums>")).getForumEntries();
		// Forum entries follow the same rule: the second, which has only a title, is still
		// counted.
		assertEquals(2, entries.length);
		assertEquals("For apps", entries[0].getDescription());
		assertEquals("./viewforum.php?f=400", entries[0].getLink());
		assertEquals(400, entries[0].getTopicId());
		assertEquals("Games", entries[1].getTitle());
	}

	@Test
	public void replies() throws Exception {
		// A reply page carries the same paging fields as a forum page, plus replycount. A message
		// keeps a link inside it as plain text.
		ReplyPage page = Parser.parseReplyPage(xml("<replies><page>1</page><maxpage>2</maxpage><nextpagestart>15"
				+ "</nextpagestart><replycount>17</replycount><reply><author>carol</author><message>see http://x.example"
				+ "</message></reply><reply><author>dan</author><message>ok</message></reply></replies>"));
		assertEquals(1, page.getPage());
		assertEquals(2, page.getMaxPage());
		assertEquals(15, page.getNextPageStart());
		assertEquals(17, page.getReplyCount());
		Reply[] r = page.getReplies();
		assertEquals(2, r.length);
		assertEquals("carol", r[0].getAuthor());
		assertEquals("see http://x.example", r[0].getMessage());
		assertEquals("dan", r[1].getAuthor());
	}

	@Test
	public void login() throws Exception {
		LoginResponse ok = Parser.parseLoginResponse(xml("<login><success>1</success><session>abc</session>"
				+ "<user>7</user></login>"));
		// A success value of 1 reads as true, and user is parsed as an int.
		assertTrue(ok.isSuccess());
		assertEquals("abc", ok.getSession());
		assertEquals(7, ok.getUser());
		LoginResponse wrong = Parser.parseLoginResponse(xml("<login><success>0</success><error>Invalid</error></login>"));
		assertFalse(wrong.isSuccess());
		assertEquals("Invalid", wrong.getError());
		// A document without a login element gives null rather than an empty response.
		assertNull(Parser.parseLoginResponse(xml("<other/>")));
	}

	@Test
	public void version() throws Exception {
		// The nested version element's text wins, so the outer element's own text is not kept.
		Version v = Parser.parseVersion(xml("<version>outer<version>1.1</version><url>http://u/x.apk</url></version>"));
		assertEquals("1.1", v.getVersion());
		assertEquals("http://u/x.apk", v.getUrl());
		assertNull(v.getError());
		Version none = Parser.parseVersion(xml("<version><error>No version available</error></version>"));
		// Without a version element, the version stays null and only the error is set.
		assertNull(none.getVersion());
		assertEquals("No version available", none.getError());
	}
}
