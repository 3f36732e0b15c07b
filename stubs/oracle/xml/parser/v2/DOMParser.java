// Stand-in for the maker's XML DOM parser, which can't be had here: it hands on to the JDK's own
// DOM parser.
package oracle.xml.parser.v2;

import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class DOMParser {
  private Document document;

  public void parse(Reader r) throws Exception {
    document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(r));
  }

  public Document getDocument() {
    return document;
  }
}
