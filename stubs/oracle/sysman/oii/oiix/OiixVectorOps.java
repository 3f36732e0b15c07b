// Stand-in for the installer's vector helper; the installer itself can't be had here.
package oracle.sysman.oii.oiix;

import java.util.Vector;

import oracle.sysman.oii.oiil.OiilActionInputElement;

public class OiixVectorOps
{
  /**
   * Returns the index of the input element named id, or -1 when there is none.
   */
  public static int vectIndexOf (Vector v, String id)
  {
    for (int i = 0; i < v.size(); i++) {
      Object o = v.elementAt (i);
      if ((o instanceof OiilActionInputElement) && id.equals (((OiilActionInputElement) o).getName ())) {
        return i;
      }
    }
    return -1;
  }
}
