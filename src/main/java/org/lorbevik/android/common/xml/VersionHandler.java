/*
 * Reads a version reply with a nested layout: an outer version element holds an inner version, a
 * url and an error. Text is kept only for the inner version, url and error; the outer element only
 * marks that the parser is inside the reply. Each collected string is stored on the Version object
 * when its end tag arrives.
 */
package org.lorbevik.android.common.xml;

import org.lorbevik.android.common.data.Version;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VersionHandler extends DefaultHandler {
  private Version version = null;
  private StringBuilder sb = null;
  private boolean in_version = false;
  private boolean in_inner_version = false;
  private boolean in_url = false;
  private boolean in_error = false;

  public Version getVersion() {
    return version;
  }

  @Override
  public void startDocument() throws SAXException {
    version = new Version();
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    // The first version tag only raises in_version. A version tag met while in_version is already
    // set is the inner one, and its text is collected.
    if (localName.equals("version")) {
      if (in_version) {
        in_inner_version = true;
        sb = new StringBuilder();
      }

      in_version = true;
    } else if (localName.equals("url")) {
      in_url = true;
      sb = new StringBuilder();
    } else if (localName.equals("error")) {
      in_error = true;
      sb = new StringBuilder();
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    if (localName.equals("version")) {
      // Closing the inner element clears only in_inner_version. The next version end tag then closes
      // the outer one.
      if (in_inner_version) {
        // For example, the input version, version 1.2, /version, /version stores "1.2"; the second
        // end tag then takes the else branch.
        version.setVersion(sb.toString());
        sb = null;
        in_inner_version = false;
      } else {
        in_version = false;
      }
    } else if (localName.equals("url")) {
      in_url = false;
      version.setUrl(sb.toString());
      sb = null;
    } else if (localName.equals("error")) {
      in_error = false;
      version.setError(sb.toString());
      sb = null;
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // Text outside the three collected elements, such as whitespace directly inside the outer
    // version, is ignored.
    if (in_inner_version || in_url || in_error) {
      sb.append(new String(ch, start, length));
    }
  }
}
