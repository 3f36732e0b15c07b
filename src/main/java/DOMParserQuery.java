/*
 * Reads an XML file, forces its declaration to standalone="yes", parses it with Oracle's DOMParser
 * and collects strings from elements, attributes and text whose element or attribute names contain
 * a search string. The constructor reads and rewrites the whole file into memory at once.
 * performDOMQuery then parses that copy and walks the tree through queryNode, which appends every
 * match to a shared vector, and getQueryResults hands back a copy of it. Results exist only after
 * performDOMQuery has run, so calls must follow that order, as main does.
 */
import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

import oracle.xml.parser.v2.DOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DOMParserQuery {
  private String searchString = "";
  /**
   * Matches in document order with duplicates kept; filled only by queryNode.
   */
  private Vector stringVector;
  private BufferedReader br;
  private Reader r;

  /**
   * Rewrites the XML declaration so it says standalone="yes", then returns the whole file as one
   * in-memory Reader for the parser, closing b.
   */
  private Reader modifyStream(BufferedReader b) throws IOException {
    int declarationEnd = 0;
    int newPosition = 0;
    int position = 0;
    StringBuffer newValue = null;
    boolean modifyMode   = false;

    CharArrayWriter cs = new CharArrayWriter();

    try { // write header info
      String newInput = null;
      newInput = b.readLine();
      if (newInput == null) newInput = "";

      // Only the first line of the file is inspected for the declaration and its standalone
      // attribute.
      position = newInput.indexOf("standalone");

      if (newInput.indexOf("<?xml") != -1) {
        if (position == -1) {
          // Cuts at the declaration's "?>", so "<?xml version=\"1.0\"?>" becomes
          // "<?xml version=\"1.0\"" before the standalone attribute and the rest of the line are
          // appended; a declaration that goes on past this line is handed on unchanged.
          declarationEnd = newInput.indexOf("?>");
          if (declarationEnd != -1) {
            newValue = new StringBuffer(newInput.substring(0,declarationEnd));
            newValue.append(" standalone=\"yes\"");
            newValue.append(newInput.substring(declarationEnd));
            modifyMode = true;
          }
        } else {
          newPosition = newInput.indexOf("standalone=\"no\"");

          // Only the exact text standalone="no" is rewritten, so single-quoted forms pass through
          // unchanged. Here position+12 keeps up to the opening quote and newPosition+15 skips the
          // 15 characters of standalone="no". For example, <?xml version="1.0" standalone="no"?>
          // becomes <?xml version="1.0" standalone="yes"?>.
          if (newPosition != -1) {
            String tempString = newInput.substring(newPosition+7+8);
            newValue = new StringBuffer(newInput.substring(0,position+12));
            newValue.append("yes\"");
            newValue.append(tempString);
            modifyMode = true;
          }
        }
      } else {
        // just case we don't have a header
        cs.write("<?xml version=\"1.0\" standalone=\"yes\"?>");
      }

      // After an inserted declaration the first line follows with no newline between. An empty
      // file yields the declaration alone.
      if (modifyMode) {
         cs.write(newValue.toString());
      } else cs.write(newInput);

      newInput = b.readLine();
      while (newInput != null) {
        // Each later line is preceded by a newline, so the line breaks are restored without a
        // trailing one.
        cs.write("\n");
        cs.write(newInput);
        newInput = b.readLine();
      }

    } finally {
       // Runs even when a read fails, so the file handle is released either way.
       b.close();
    }

    return new CharArrayReader(cs.toCharArray());
  }

  public DOMParserQuery(String URI, String searchString) throws IOException {
    //
    // initialize
    //
    br = new BufferedReader(new InputStreamReader(new FileInputStream(URI)));
    // The file is opened, read and closed here, so a bad path fails at construction with an
    // IOException.
    r = modifyStream(br);
    this.searchString = searchString;
    this.stringVector = new Vector();
  }

  public void queryNode(Node node) {
    int type = node.getNodeType();

    switch(type) {
      case Node.ELEMENT_NODE:
        Node tempNode = null;
        String name = node.getNodeName();
        NamedNodeMap nn = node.getAttributes();
        // An empty search string matches every name, since indexOf("") is 0. With "port", <listen
        // port="7777"> adds "7777", while <port a="1" b="2"> adds "1" and "2".
        if (name.indexOf(searchString) >= 0) {

          for (int i = 0; i < nn.getLength(); i++) {
            tempNode = nn.item(i);
            stringVector.addElement(tempNode.getNodeValue());
          }
        } else {
          for (int i = 0; i < nn.getLength(); i++) {
            tempNode = nn.item(i);
            if (tempNode.getNodeName().indexOf(searchString) >= 0) {
              stringVector.addElement(tempNode.getNodeValue());
            }
          }
        }

        // Children are visited after the element's own attributes, which keeps the results in
        // document order.
        NodeList nl = node.getChildNodes();
        if (nl != null) {
          for (int i = 0; i < nl.getLength(); i++) {
            //
            // recurse to check children
            //
            queryNode(nl.item(i));
          }
        }
      break;
      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE:
        Node currentNode = null;
        currentNode = node.getParentNode();
        String testString = null;

        if (currentNode != null) {
          testString = currentNode.getNodeName();
          // Text keeps its raw value, whitespace included: <port> 7777 </port> adds " 7777 ".
          if (testString.indexOf(searchString) >= 0) {
            stringVector.addElement(node.getNodeValue());
          }
        }
      break;
      // The document hands off to its root element. Node types without a case, such as comments,
      // add nothing, and their children are not visited.
      case Node.DOCUMENT_NODE:
        queryNode(((Document) node).getDocumentElement());
      break;
    }
  }

  public Vector getQueryResults() {
    // A shallow copy, so callers cannot alter the collected list.
    return (Vector) stringVector.clone();
  }

  public void performDOMQuery() {
    DOMParser dp = null;
    try{
      dp = new DOMParser();
      dp.parse(r);
      Document d = dp.getDocument();
      queryNode(d);
    } catch(Exception e) {
      System.err.println(e.getMessage());
    }
  }

  /**
   * Takes two arguments, a file path and a search string.
   */
  public static void main(String[] args) throws IOException {
    // Prints the usage line and exits with status 0.
    if (args.length != 2) {
      System.out.println("Usage: java DOMParserQuery [XML URI] [search string]");
      System.exit(0);
    }
    DOMParserQuery query;
    Vector theVect = null;
    String theURI = args[0];
    String searchString = args[1];
    query = new DOMParserQuery(theURI,searchString);
    query.performDOMQuery();
    theVect = query.getQueryResults();

    System.out.println("And now the results: "+theVect.toString());
  } // end of main ()
}
