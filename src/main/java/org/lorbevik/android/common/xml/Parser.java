/*
 * Turns XML bytes into the app's data objects, one public entry point per document kind. Each
 * entry point makes a fresh SAX handler, hands it to the shared parse routine, and then reads back
 * the object the handler built. The handler's result is only complete after parse returns, and a
 * handler is used for one document only. Parser setup and parse failures are not caught here; they
 * reach the caller as the declared exceptions.
 */
package org.lorbevik.android.common.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.lorbevik.android.common.data.Application;
import org.lorbevik.android.common.data.ForumPage;
import org.lorbevik.android.common.data.ForumsList;
import org.lorbevik.android.common.data.LoginResponse;
import org.lorbevik.android.common.data.ReplyPage;
import org.lorbevik.android.common.data.Version;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.helpers.DefaultHandler;

public class Parser {

  /**
   * Builds the Application through AppHandler; the other entry points follow the same create,
   * parse, read-back steps with their own handler.
   */
  public static Application parseApplication(byte[] data) throws ParserConfigurationException, SAXException, IOException {
    AppHandler handler = new AppHandler();
    parse(data, handler);
    return handler.getApplication();
  }

  public static ForumPage parseForumPage(byte[] data) throws ParserConfigurationException, SAXException, IOException {
    ForumHandler handler = new ForumHandler();
    parse(data, handler);
    return handler.getForumPage();
  }

  public static ForumsList parseForumsList(byte[] data) throws ParserConfigurationException, SAXException, IOException {
    ForumListHandler handler = new ForumListHandler();
    parse(data, handler);
    return handler.getForumsList();
  }

  public static ReplyPage parseReplyPage(byte[] data) throws ParserConfigurationException, SAXException, IOException {
    ReplyHandler handler = new ReplyHandler();
    parse(data, handler);
    return handler.getReplyPage();
  }

  public static LoginResponse parseLoginResponse(byte[] data) throws ParserConfigurationException, SAXException, IOException {
    LoginHandler handler = new LoginHandler();
    parse(data, handler);
    return handler.getResponse();
  }

  public static Version parseVersion(byte[] data) throws ParserConfigurationException, SAXException, IOException {
    VersionHandler handler = new VersionHandler();
    parse(data, handler);
    return handler.getVersion();
  }

  public static List<String> parseFileHosts(byte[] data) throws ParserConfigurationException, SAXException, IOException {
    FileHostHandler handler = new FileHostHandler();
    parse(data, handler);
    return handler.getFileHosts();
  }

  /**
   * Makes a new factory and parser on every call, so no parser state carries over between
   * documents.
   */
  private static void parse(byte[] data, DefaultHandler handler) throws ParserConfigurationException, SAXException, IOException {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    // The handlers compare localName, which a parser reports only when it is namespace aware.
    factory.setNamespaceAware(true);
    // Turning off external general and parameter entities keeps the parser from reading entity
    // content from outside the given bytes.
    try {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (SAXNotRecognizedException | SAXNotSupportedException e) {
      // the platform parser does not offer these features
    }
    // The configured factory settings apply only to parsers it creates after they are set, so this
    // call must come last.
    SAXParser parser = factory.newSAXParser();
    // The whole document is read from memory, and each SAX event goes to the handler in document
    // order.
    parser.parse(new ByteArrayInputStream(data), handler);
  }

}
