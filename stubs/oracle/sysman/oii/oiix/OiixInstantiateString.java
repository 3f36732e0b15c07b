// Stand-in for the installer's string filler; the installer itself can't be had here.
package oracle.sysman.oii.oiix;

public class OiixInstantiateString
{
  /**
   * Returns s with each keys[i] replaced by values[i].
   */
  public static String processString (String s, String[] keys, String[] values)
  {
    for (int i = 0; i < keys.length; i++) {
      s = s.replace (keys[i], values[i]);
    }
    return s;
  }
}
