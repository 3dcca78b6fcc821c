/*
 * Collects the url attribute of every host element found inside a supported-filehosts element.
 * Hosts outside it, and empty or missing urls, are skipped.
 */
package org.lorbevik.android.common.xml;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FileHostHandler extends DefaultHandler {

  public List<String> getFileHosts() {
    // Returns the live list; the handler never clears it, so parsing a second document with the
    // same handler appends to it.
    return filehosts;
  }

  @Override
  public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
    if (localName.equals(FILEHOSTS)) {
      in_filehosts = true;
    }
    else if (localName.equals(HOST) && in_filehosts) {
      final String url = attributes.getValue(URL);
      if (url != null && url.length() > 0) {
        filehosts.add(url);
      }
    }
  }

  @Override
  public void endElement(final String uri, final String localName, final String qName) throws SAXException {
    if (localName.equals(FILEHOSTS)) {
      in_filehosts = false;
    }
  }

  private final List<String> filehosts = new ArrayList<String>();
  private boolean in_filehosts = false;

  private final static String FILEHOSTS = "supported-filehosts";
  private final static String HOST = "host";
  private final static String URL = "url";
}
