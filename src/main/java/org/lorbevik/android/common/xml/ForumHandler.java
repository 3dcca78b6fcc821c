/*
 * Builds a ForumPage from a forum page document: page counters, the forum name and a list of
 * topics. startDocument creates a fresh ForumPage, and each field element raises its flag and
 * opens a new buffer. characters appends while a flag is up, and the end tag converts the text and
 * stores it. Each entry element creates a Topic that collects the topic fields and is added to the
 * page when the entry closes.
 */
package org.lorbevik.android.common.xml;

import org.lorbevik.android.common.data.ForumPage;
import org.lorbevik.android.common.data.Topic;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ForumHandler extends DefaultHandler {

  public ForumPage getForumPage() {
    return forumPage;
  }

  @Override
  public void startDocument() throws SAXException {
    forumPage = new ForumPage();
  }

  @Override
  public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
    if (localName.equals("page")) {
      in_page = true;
      sb = new StringBuilder();
    }
    else if (localName.equals("maxpage")) {
      in_maxpage = true;
      sb = new StringBuilder();
    }
    else if (localName.equals("nextpagestart")) {
      in_nextpagestart = true;
      sb = new StringBuilder();
    }
    else if (localName.equals("topiccount")) {
      in_topiccount = true;
      sb = new StringBuilder();
    }
    else if (localName.equals("name")) {
      in_name = true;
      sb = new StringBuilder();
    }
    else if (localName.equals("entry")) {
      // Topic fields are valid only between entry tags; outside an entry, topic is null.
      topic = new Topic();
    }
    else if (localName.equals("type")) {
      in_type = true;
      sb = new StringBuilder();
    }
    else if (localName.equals("posttime")) {
      in_posttime = true;
      sb = new StringBuilder();
    }
    else if (localName.equals("title")) {
      in_title = true;
      sb = new StringBuilder();
    }
    else if (localName.equals("link")) {
      in_link = true;
      sb = new StringBuilder();
    }
    else if (localName.equals("topicid")) {
      in_topicid = true;
      sb = new StringBuilder();
    }
    else if (localName.equals("author")) {
      in_author = true;
      sb = new StringBuilder();
    }
    else if (localName.equals("views")) {
      in_views = true;
      sb = new StringBuilder();
    }
  }

  @Override
  public void endElement(final String uri, final String localName, final String qName) throws SAXException {
    if (localName.equals("page")) {
      in_page = false;
      // Integer.parseInt rejects anything but an optionally signed integer, including surrounding
      // whitespace, and the NumberFormatException ends the parse; the other counters follow the
      // same rule.
      forumPage.setPage(Integer.parseInt(sb.toString()));
      sb = null;
    }
    else if (localName.equals("maxpage")) {
      in_maxpage = false;
      forumPage.setMaxPage(Integer.parseInt(sb.toString()));
      sb = null;
    }
    else if (localName.equals("nextpagestart")) {
      in_nextpagestart = false;
      forumPage.setNextPageStart(Integer.parseInt(sb.toString()));
      sb = null;
    }
    else if (localName.equals("topiccount")) {
      in_topiccount = false;
      forumPage.setTopicCount(Integer.parseInt(sb.toString()));
      sb = null;
    }
    else if (localName.equals("name")) {
      in_name = false;
      forumPage.setName(sb.toString());
      sb = null;
    }
    else if (localName.equals("entry")) {
      // Topics are added as their entries close, so they arrive in document order.
      forumPage.addTopic(topic);
      topic = null;
    }
    else if (localName.equals("type")) {
      in_type = false;
      topic.setType(sb.toString());
      sb = null;
    }
    else if (localName.equals("posttime")) {
      in_posttime = false;
      topic.setTime(sb.toString());
      sb = null;
    }
    else if (localName.equals("title")) {
      in_title = false;
      topic.setTitle(sb.toString());
      sb = null;
    }
    else if (localName.equals("link")) {
      in_link = false;
      topic.setLink(sb.toString());
      sb = null;
    }
    else if (localName.equals("topicid")) {
      in_topicid = false;
      // Topic ids and view counts go through Long.parseLong, so they may exceed the int range;
      // non-numeric text throws.
      topic.setTopicId(Long.parseLong(sb.toString()));
      sb = null;
    }
    else if (localName.equals("author")) {
      in_author = false;
      topic.setAuthor(sb.toString());
      sb = null;
    }
    else if (localName.equals("views")) {
      in_views = false;
      topic.setViews(Long.parseLong(sb.toString()));
      sb = null;
    }
  }

  @Override
  public void characters(final char[] ch, final int start, final int length) throws SAXException {
    // Appends because one element's text can arrive in several characters calls.
    if (in_page || in_maxpage || in_nextpagestart || in_topiccount || in_name || in_type || in_posttime || in_title || in_link || in_topicid || in_author || in_views) {
      sb.append(new String(ch, start, length));
    }
  }

  /**
   * Shared buffer for whichever field element is open; null between fields.
   */
  private StringBuilder sb = null;
  private Topic topic = null;
  private ForumPage forumPage = null;
  private boolean in_page = false;
  private boolean in_maxpage = false;
  private boolean in_nextpagestart = false;
  private boolean in_topiccount = false;
  private boolean in_name = false;
  private boolean in_type = false;
  private boolean in_posttime = false;
  private boolean in_title = false;
  private boolean in_link = false;
  private boolean in_topicid = false;
  private boolean in_author = false;
  private boolean in_views = false;
}
