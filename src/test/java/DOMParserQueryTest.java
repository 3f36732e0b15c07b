/*
 * Tests the XML query from outside. When given a file and a search string, main prints, in
 * document order, every attribute value or element text whose name contains the string, and it
 * throws FileNotFoundException for a missing file. With one argument, a separate JVM prints a
 * usage line. When an element's own name matches, all of that element's attributes are returned.
 * The text passed to the parser always begins with a standalone="yes" declaration. Each test
 * writes its XML into a JUnit temporary directory.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DOMParserQueryTest {
  /**
   * Three names here contain "port": the attribute port, the element listen_port and the attribute
   * myport, so a "port" search yields 7777, 8888 and 9 in that order. A "server" search hits the
   * element whose attributes are name and port.
   */
  static final String BODY = "<config><server name=\"web\" port=\"7777\"><listen_port>8888</listen_port></server><client myport=\"9\"/></config>";

  @TempDir Path dir;

  Path write(String content) throws Exception {
    // Each call makes a new uniquely named file under dir, so several files in one test never
    // overwrite each other.
    return Files.writeString(Files.createTempFile(dir, "q", ".xml"), content);
  }

  @Test
  void mainPrintsValuesForSearch() throws Exception {
    Path file = write("<?xml version=\"1.0\"?>\n" + BODY + "\n");
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Output is captured in a buffer, and the finally restores the real stream even if main
    // throws; otherwise later tests would print into this buffer.
    System.setOut(new PrintStream(buf));
    try {
      DOMParserQuery.main(new String[] { file.toString(), "port" });
    } finally {
      System.setOut(out);
    }
    assertEquals("And now the results: [7777, 8888, 9]", buf.toString().trim());
    assertThrows(FileNotFoundException.class, () -> DOMParserQuery.main(new String[] { dir.resolve("missing.xml").toString(), "port" }));
  }

  @Test
  void usageNamesBothArguments() throws Exception {
    // Stderr is merged into stdout so the usage line is caught whichever stream main prints it on;
    // the child loads classes from target/classes, so they must be compiled there.
    Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", "target/classes", "DOMParserQuery", "only-one")
      .redirectErrorStream(true).start();
    // All output is drained before waitFor so the child cannot stall on a full pipe.
    String printed = new String(p.getInputStream().readAllBytes()).trim();
    p.waitFor();
    assertEquals("Usage: java DOMParserQuery [XML URI] [search string]", printed);
  }

  @Test
  void elementNameMatchTakesAllItsAttributes() throws Exception {
    DOMParserQuery query = new DOMParserQuery(write(BODY).toString(), "server");
    query.performDOMQuery();
    assertEquals(Arrays.asList("web", "7777"), query.getQueryResults());
  }

  @Test
  void declarationIsRewrittenToStandaloneAndTheRestKept() throws Exception {
    String expected = "<?xml version=\"1.0\" standalone=\"yes\"?>";
    // A bare body gets a declaration prepended, and an existing declaration, with or without
    // standalone, is replaced while a following newline is kept. A line break inside a tag is
    // untouched, and a declaration that itself spans a line break comes back unchanged.
    assertEquals(expected + BODY, rewritten(BODY));
    assertEquals(expected + BODY, rewritten("<?xml version=\"1.0\"?>" + BODY));
    assertEquals(expected + "\n" + BODY, rewritten("<?xml version=\"1.0\"?>\n" + BODY));
    assertEquals(expected + "\n" + BODY, rewritten("<?xml version=\"1.0\" standalone=\"no\"?>\n" + BODY));
    assertEquals(expected + "<config><client\nport=\"9\"/></config>", rewritten("<config><client\nport=\"9\"/></config>"));
    assertEquals("<?xml version=\"1.0\"\n?>" + BODY, rewritten("<?xml version=\"1.0\"\n?>" + BODY));
  }

  /** What the query hands to the parser for a file with this content. */
  String rewritten(String content) throws Exception {
    DOMParserQuery query = new DOMParserQuery(write(content).toString(), "port");
    // The reader is held in the private field "r", so reflection with setAccessible is needed; it
    // is read one char at a time until -1.
    Field field = DOMParserQuery.class.getDeclaredField("r");
    field.setAccessible(true);
    Reader r = (Reader) field.get(query);
    StringBuilder text = new StringBuilder();
    for (int c = r.read(); c != -1; c = r.read()) {
      text.append((char) c);
    }
    return text.toString();
  }
}
