/*
 * Builds a ReplyPage from SAX events. A start tag for a text element creates a new buffer and
 * raises that element's flag. While any flag is up, characters() appends to the buffer, and the
 * matching end tag writes the text into the page or the current Reply. A reply end tag adds the
 * current Reply to the page. Numeric fields go through Integer.parseInt, so text that is not a
 * plain integer makes the parse fail with a NumberFormatException.
 */
package org.lorbevik.android.common.xml;

import org.lorbevik.android.common.data.Reply;
import org.lorbevik.android.common.data.ReplyPage;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ReplyHandler extends DefaultHandler {
  private ReplyPage page;
  private Reply reply;
  private boolean in_page = false;
  private boolean in_maxpage = false;
  private boolean in_nextpagestart = false;
  private boolean in_replycount = false;
  private boolean in_author = false;
  private boolean in_message = false;
  /**
   * Collects the text of the element now open; it is null between elements, and only one is filled
   * at a time.
   */
  private StringBuilder sb;

  public ReplyPage getReplyPage() {
    return page;
  }

  /**
   * A fresh page for each document, so page numbers and replies from an earlier parse never leak
   * in.
   */
  @Override
  public void startDocument() throws SAXException {
    page = new ReplyPage();
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    if (localName.equals("page")) {
      sb = new StringBuilder();
      in_page = true;
    } else if (localName.equals("maxpage")) {
      sb = new StringBuilder();
      in_maxpage = true;
    } else if (localName.equals("nextpagestart")) {
      sb = new StringBuilder();
      in_nextpagestart = true;
    } else if (localName.equals("replycount")) {
      sb = new StringBuilder();
      in_replycount = true;
    } else if (localName.equals("reply")) {
      reply = new Reply();
    } else if (localName.equals("author")) {
      reply = new Reply();
      sb = new StringBuilder();
      in_author = true;
    } else if (localName.equals("message")) {
      sb = new StringBuilder();
      in_message = true;
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    if (localName.equals("page")) {
      // For example, text "3" inside the page element gives setPage(3).
      page.setPage(Integer.parseInt(sb.toString())); // FIXME - error-checking
      in_page = false;
      sb = null;
    } else if (localName.equals("maxpage")) {
      in_maxpage = false;
      page.setMaxPage(Integer.parseInt(sb.toString())); // FIXME - error-checking
      sb = null;
    } else if (localName.equals("nextpagestart")) {
      page.setNextPageStart(Integer.parseInt(sb.toString())); // FIXME - error-checking
      in_nextpagestart = false;
      sb = null;
    } else if (localName.equals("replycount")) {
      page.setReplyCount(Integer.parseInt(sb.toString())); // FIXME - error-checking
      in_replycount = false;
      sb = null;
    } else if (localName.equals("reply")) {
      // The finished reply is added to the page and then dropped here, so author and message text
      // must come between a reply start tag and its end tag.
      page.addReply(reply);
      reply = null;
    } else if (localName.equals("author")) {
      reply.setAuthor(sb.toString());
      in_author = false;
      sb = null;
    } else if (localName.equals("message")) {
      reply.setMessage(sb.toString());
      in_message = false;
      sb = null;
    }
  }

  /**
   * SAX may split one element's text over several calls, so the pieces are appended rather than
   * assigned.
   */
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (in_page || in_maxpage || in_nextpagestart || in_replycount || in_author || in_message) {
      sb.append(new String(ch, start, length));
    }
  }

}
