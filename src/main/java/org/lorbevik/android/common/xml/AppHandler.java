/*
 * Builds an Application from an app description document, one SAX event at a time. startDocument
 * creates a fresh Application, and each start tag of interest raises a flag and opens a new text
 * buffer. characters appends to that buffer while any flag is up, and the end tag stores the
 * collected text. Download elements build a separate Download object whose name and link are read
 * only inside them; it is added when the download element closes.
 */
package org.lorbevik.android.common.xml;

import org.lorbevik.android.common.data.Application;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AppHandler extends DefaultHandler {

  /**
   * Returns null until a document has started, and the next parse replaces the object.
   */
  public Application getApplication() {
    return app;
  }

  @Override
  public void startDocument() throws SAXException {
    app = new Application();
  }

  @Override
  public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
    // Each captured element replaces the shared buffer, so text collected for an earlier element
    // is never carried over.
    if (localName.equals("app")) {
      in_app = true;
      sb = new StringBuilder();
    }
    else if (localName.equals("author")) {
      in_author = true;
      sb = new StringBuilder();
    }
    else if (localName.equals("require")) {
      in_require = true;
      sb = new StringBuilder();
    }
    else if (localName.equals("overview")) {
      in_overview = true;
      sb = new StringBuilder();
    }
    else if (localName.equals("image")) {
      in_image = true;
      sb = new StringBuilder();
    }
    else if (localName.equals("info")) {
      in_info = true;
      sb = new StringBuilder();
    }
    else if (localName.equals("download")) {
      in_download = true;
      // No buffer is opened here: only the nested name and link elements give text to the
      // download.
      download = new Application.Download();
    }
    else if (localName.equals("name")) {
      // A name outside a download is ignored both here and at its end tag.
      if (in_download) {
        in_name = true;
        sb = new StringBuilder();
      }
    }
    else if (localName.equals("link")) {
      if (in_download) {
        in_link = true;
        sb = new StringBuilder();
      }
    }
    else if (localName.equals("downloadDescription")) {
      in_download_desc = true;
      sb = new StringBuilder();
    }
  }

  @Override
  public void endElement(final String uri, final String localName, final String qName) throws SAXException {
    if (localName.equals("app")) {
      in_app = false;
      app.setName(sb.toString());
      sb = null;
    }
    else if (localName.equals("author")) {
      in_author = false;
      app.setAuthor(sb.toString());
      sb = null;
    }
    else if (localName.equals("require")) {
      in_require = false;
      app.setRequirement(sb.toString());
      sb = null;
    }
    else if (localName.equals("overview")) {
      in_overview = false;
      app.setOverview(sb.toString());
      sb = null;
    }
    else if (localName.equals("image")) {
      in_image = false;
      // Each image element adds another URL rather than setting a single value.
      app.addImageURL(sb.toString());
      sb = null;
    }
    else if (localName.equals("info")) {
      in_info = false;
      app.setInfo(sb.toString());
      sb = null;
    }
    else if (localName.equals("download")) {
      in_download = false;
      app.addDownload(download);
      download = null;
    }
    else if (localName.equals("name")) {
      if (in_download) {
        in_name = false;
        download.name = sb.toString();
        sb = null;
      }
    }
    else if (localName.equals("link")) {
      if (in_download) {
        in_link = false;
        download.link = sb.toString();
        sb = null;
      }
    }
    else if (localName.equals("downloadDescription")) {
      in_download_desc = false;
      app.setDownloadDescription(sb.toString());
      sb = null;
    }
  }

  @Override
  public void characters(final char[] ch, final int start, final int length) throws SAXException {
    // One element's text can arrive in several characters calls, so it is appended rather than
    // assigned.
    if (in_app || in_author || in_require || in_overview || in_image || in_info || in_download_desc || in_name || in_link) {
      sb.append(new String(ch, start, length));
    }
  }

  private Application app = null;
  private Application.Download download = null;
  private boolean in_app = false;
  private boolean in_author = false;
  private boolean in_require = false;
  private boolean in_overview = false;
  private boolean in_image = false;
  private boolean in_info = false;
  private boolean in_download = false;
  private boolean in_name = false;
  private boolean in_link = false;
  private boolean in_download_desc = false;
  private StringBuilder sb = null;
}
