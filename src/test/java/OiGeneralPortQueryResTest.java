/*
 * Checks that keys look up the library's strings, leaving the %1% placeholder unfilled.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class OiGeneralPortQueryResTest {
  @Test
  void readsStringsFromLibRes() {
    assertEquals("Port Verification Library", OiGeneralPortQueryRes.getString("Name"));
    assertEquals("Error reading file %1%", OiGeneralPortQueryRes.getString("IOException_desc"));
  }
}
