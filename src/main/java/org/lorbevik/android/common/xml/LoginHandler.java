/*
 * Reads a login reply into a LoginResponse: a success flag, a session string, a user number and an
 * error text. The response is created when the login element opens, so getResponse returns null
 * for a document without one.
 */
package org.lorbevik.android.common.xml;

import org.lorbevik.android.common.data.LoginResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LoginHandler extends DefaultHandler {

  public LoginResponse getResponse() {
    return response;
  }

  @Override
  public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
    if (localName.equals("login")) {
      response = new LoginResponse();
    }
    else if (localName.equals("success")) {
      in_success = true;
      sb = new StringBuilder();
    }
    else if (localName.equals("session")) {
      in_session = true;
      sb = new StringBuilder();
    }
    else if (localName.equals("user")) {
      in_user = true;
      sb = new StringBuilder();
    }
    else if (localName.equals("error")) {
      in_error = true;
      sb = new StringBuilder();
    }
  }

  @Override
  public void endElement(final String uri, final String localName, final String qName) throws SAXException {
    if (localName.equals("success")) {
      in_success = false;
      // Only the value 1 counts as success; any other integer gives false, and non-numeric text
      // throws.
      response.setSuccess((Integer.parseInt(sb.toString()) == 1) ? true : false);
    }
    else if (localName.equals("session")) {
      in_session = false;
      response.setSession(sb.toString());
    }
    else if (localName.equals("user")) {
      in_user = false;
      // The user is parsed as an int, so values outside the int range throw.
      response.setUser(Integer.parseInt(sb.toString()));
    }
    else if (localName.equals("error")) {
      in_error = false;
      response.setError(sb.toString());
    }
  }

  @Override
  public void characters(final char[] ch, final int start, final int length) throws SAXException {
    // Each field's flag is cleared at its end tag, so text between fields is not appended even
    // though the buffer is kept.
    if (in_success || in_session || in_user || in_error) {
      sb.append(new String(ch, start, length));
    }
  }

  private LoginResponse response;
  private boolean in_success = false;
  private boolean in_session = false;
  private boolean in_user = false;
  private boolean in_error = false;
  private StringBuilder sb;
}
