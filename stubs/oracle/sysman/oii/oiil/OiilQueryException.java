// Stand-in for the installer's query exception; the installer itself can't be had here.
package oracle.sysman.oii.oiil;

public class OiilQueryException extends Exception
{
  public OiilQueryException (String usage, String message, int errorType)
  {
    super (message);
  }
}
