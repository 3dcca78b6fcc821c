/*
 * Builds a ForumsList from a document listing forums: a list name plus one ForumEntry per
 * forumentry element. A start tag raises its flag and opens a buffer, characters appends while a
 * flag is up, and the end tag stores the text.
 */
package org.lorbevik.android.common.xml;

import org.lorbevik.android.common.data.ForumEntry;
import org.lorbevik.android.common.data.ForumsList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ForumListHandler extends DefaultHandler {

  public ForumsList getForumsList() {
    return forumsList;
  }

  @Override
  public void startDocument() throws SAXException {
    forumsList = new ForumsList();
  }

  @Override
  public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
    if (localName.equals("name")) {
      in_name = true;
      sb = new StringBuilder();
    }
    else if (localName.equals("forumentry")) {
      // title, description, link and topicid are stored on this entry, so they must appear inside
      // a forumentry, where forumEntry is non-null.
      forumEntry = new ForumEntry();
    }

    else if (localName.equals("title")) {
      in_title = true;
      sb = new StringBuilder();
    }

    else if (localName.equals("description")) {
      in_description = true;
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

  }

  @Override
  public void endElement(final String uri, final String localName, final String qName) throws SAXException {
    // A name element sets the list name wherever it appears.
    if (localName.equals("name")) {
      in_name = false;
      forumsList.setName(sb.toString());
      sb = null;
    }
    else if (localName.equals("forumentry")) {
      // Entries are added to the list as each forumentry closes.
      forumsList.addForumEntry(forumEntry);
      forumEntry = null;
    }

    else if (localName.equals("title")) {
      in_title = false;
      forumEntry.setTitle(sb.toString());
      sb = null;
    }
    else if (localName.equals("description")) {
      in_description = false;
      forumEntry.setDescription(sb.toString());
      sb = null;
    }

    else if (localName.equals("link")) {
      in_link = false;
      forumEntry.setLink(sb.toString());
      sb = null;
    }

    else if (localName.equals("topicid")) {
      in_topicid = false;
      // Non-numeric or whitespace-padded topic ids make Long.parseLong throw and end the parse.
      forumEntry.setTopicId(Long.parseLong(sb.toString()));
      sb = null;
    }
  }

  @Override
  public void characters(final char[] ch, final int start, final int length) throws SAXException {

    if (in_name || in_title || in_description || in_link || in_topicid) {
      sb.append(new String(ch, start, length));
    }
  }

  private StringBuilder sb = null;
  private ForumsList forumsList = null;
  private ForumEntry forumEntry = null;
  private boolean in_name = false;
  private boolean in_title = false;
  private boolean in_description = false;

  private boolean in_link = false;
  private boolean in_topicid = false;
}
