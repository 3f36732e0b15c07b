/*
 * Looks up text by key in the libRes resource bundle.
 */
import java.util.ResourceBundle;

public class OiGeneralPortQueryRes {
  public static String getString(String id) {
    return rb.getString(id);
  }

  static ResourceBundle rb = ResourceBundle.getBundle("libRes");
}
