/*
 * Tests the free-port query in 41000..41200. A port bound by another socket, or named in another
 * home's text or XML config, is skipped, and a second query in the same JVM gets a different port.
 * Reversed or out-of-range bounds throw OiilQueryException with fixed messages. Ports already
 * handed out are remembered in the system property getFreePort_portlist, which is cleared before
 * each test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import oracle.sysman.oii.oiil.OiilActionInputElement;
import oracle.sysman.oii.oiil.OiilQueryException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class getFreePortTest {
  static final String LOW = "41000", HIGH = "41200";

  @TempDir Path dir;

  @BeforeEach
  void clearPortList() {
    System.clearProperty("getFreePort_portlist");
  }

  static Vector range(String low, String high) {
    // performQuery finds its bounds by these element names, so the names must match exactly.
    Vector input = new Vector();
    input.addElement(new OiilActionInputElement("lowerPortNumber", low));
    input.addElement(new OiilActionInputElement("upperPortNumber", high));
    return input;
  }

  /** The port a fresh query picks in LOW..HIGH, with the handed-out list cleared again. */
  static int firstFree() throws Exception {
    String port = (String) new getFreePort().performQuery(range(LOW, HIGH));
    // Clearing the property again means the probed port is not remembered as handed out, so a
    // later query skips it only for the reason under test.
    System.clearProperty("getFreePort_portlist");
    return Integer.parseInt(port);
  }

  static int mainPort(String... args) {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf));
    try {
      getFreePort.main(args);
    } finally {
      System.setOut(out);
    }
    String printed = buf.toString().trim();
    // main reports "That port is: N"; the number after that prefix is parsed, and on a mismatch
    // the printed text shows in the failure.
    assertTrue(printed.startsWith("That port is: "), printed);
    return Integer.parseInt(printed.substring("That port is: ".length()));
  }

  @Test
  void skipsPortBoundByAnotherSocket() throws Exception {
    int taken = firstFree();
    // The lowest free port is kept bound while main runs, so the answer must lie above it and
    // within the inclusive upper bound.
    try (ServerSocket held = new ServerSocket(taken)) {
      int port = mainPort(LOW, HIGH);
      assertTrue(port > taken && port <= 41200, "got " + port + ", held " + taken);
    }
  }

  int multiHomePort(String file, String content, String attribute) throws Exception {
    // Only home2 holds the config. main gets the range, the current home, a comma-separated list
    // of all homes, the config path under the current home and the name to look for.
    Path current = Files.createDirectories(dir.resolve("home1/conf"));
    Path other = Files.createDirectories(dir.resolve("home2/conf"));
    Files.writeString(other.resolve(file), content);
    String homes = dir.resolve("home1") + "," + dir.resolve("home2");
    return mainPort(LOW, HIGH, dir.resolve("home1").toString(), homes, current.resolve(file).toString(), attribute);
  }

  @Test
  void skipsPortNamedInOtherHomesTextConfig() throws Exception {
    int taken = firstFree();
    // The file writes Listen_Port while LISTEN_PORT is searched, so the name must match regardless
    // of case; the comment line and trailing semicolon must not hide the value.
    int port = multiHomePort("app.conf", "# ports\nListen_Port = " + taken + ";\n", "LISTEN_PORT");
    assertTrue(port > taken, "got " + port + ", config names " + taken);
  }

  @Test
  void skipsPortNamedInOtherHomesXmlConfig() throws Exception {
    int taken = firstFree();
    int port = multiHomePort("app.xml", "<?xml version=\"1.0\"?>\n<config>\n  <server name=\"web\" port=\"" + taken + "\"/>\n</config>\n", "port");
    assertTrue(port > taken, "got " + port + ", config names " + taken);
  }

  @Test
  void laterQueryInSameJvmGetsAnotherPort() throws Exception {
    String first = (String) new getFreePort().performQuery(range(LOW, HIGH));
    // The first result is not cleared from the property, so the second query must pick another
    // port.
    String second = (String) new getFreePort().performQuery(range(LOW, HIGH));
    assertNotNull(first);
    assertNotNull(second);
    assertNotEquals(first, second);
  }

  @Test
  void rejectsBadRange() {
    OiilQueryException reversed = assertThrows(OiilQueryException.class,
      () -> new getFreePort().performQuery(range("5000", "4000")));
    assertEquals("Begin port must be less than end port.", reversed.getMessage());
    OiilQueryException outside = assertThrows(OiilQueryException.class,
      () -> new getFreePort().performQuery(range("-1", "4000")));
    assertEquals("Port numbers must be within range 1-65535", outside.getMessage());
  }
}
