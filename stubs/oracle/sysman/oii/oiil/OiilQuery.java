// Stand-in for the installer's query interface; the installer itself can't be had here.
package oracle.sysman.oii.oiil;

import java.util.Vector;

public interface OiilQuery
{
  Object performQuery (Vector args) throws OiilQueryException;
}
