import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.sysman.oii.oiil.OiilActionInputElement;
import oracle.sysman.oii.oiil.OiilQuery;
import oracle.sysman.oii.oiil.OiilQueryException;
import oracle.sysman.oii.oiix.OiixInstantiateString;
import oracle.sysman.oii.oiix.OiixVectorOps;

/**
 * Picks the first port in a range that is not listed in services files, in other homes'
 * configuration files or in earlier results from this JVM, and that can still be bound.
 */
public class getFreePort implements OiilQuery
{
//*****************************************************************************
// Private attributes
//*****************************************************************************

  private boolean firstInstall;              // is this first iteration thru query
  private String propertyID;                 // identifier of property list
  private String storedValues;               // current list of open ports
  private boolean isUnix = false;            // is this a Unix system

//*****************************************************************************
// Constructors
//*****************************************************************************

  public getFreePort()
  {
    // The system property under this key carries already handed-out ports between queries in the
    // same JVM, separated by newlines.
    this.propertyID = "getFreePort_portlist";
    storedValues = "";

    if (System.getProperty (propertyID) == null) {
      firstInstall = true;
    } else {
      firstInstall = false;
    }

    // Every OS name not starting with "Windows" counts as Unix, which turns on the
    // ports-below-1024 path.
    if (! System.getProperty("os.name").startsWith ("Windows")) {
      isUnix = true;
    }
  }

//*****************************************************************************
// Private Methods
//*****************************************************************************

  private boolean isPortFree (int port)
  { // check to ensure we can open port on all interfaces, otherwise the
    // port is already in use somewhere on the machine...
    InetAddress localInetAddr = null;
    InetAddress allInterfaces[] = null;
    ServerSocket portSocket = null;
    boolean anyFree = false;
    boolean localFree = false;
    boolean allFree = false;

    try {
      // loopback address
      localInetAddr = InetAddress.getByName("127.0.0.1");

      // all addresses
      allInterfaces = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
    } catch (UnknownHostException he) {
      System.err.println ("Caught UnknownHostException: " + he.getMessage());
    }

    try {
      if (allInterfaces != null) {
        // try for each interface
        for (int i = 0; i < allInterfaces.length; i++) {
          portSocket = new ServerSocket(port, 0, allInterfaces[i]);
          // Stays false when the address lookup failed, so the port is then never reported free.
          allFree = true;
          portSocket.close();
          portSocket = null;
          System.gc();
        }
      }

      if (localInetAddr != null) {
        // local loopback
        portSocket = new ServerSocket(port, 0, localInetAddr);
        localFree = true;
        portSocket.close();
        portSocket = null;
        System.gc();
      }

      // default interface
      portSocket = new ServerSocket(port);
      anyFree = true;
      portSocket.close();
      portSocket = null;
      System.gc();
    } catch (IOException ie) {
      // drop out of here
    }

    portSocket = null;

    if (anyFree && localFree && allFree) {
      return true;
    }
    return false;
  }

  /**
   * Treats the port as free when nothing accepts a connection on it, since binding below 1024
   * normally needs root.
   */
  private boolean isRootPortFree(int port) {
    // returns true if port is free otherwise an exception will occur
    boolean portFree = false;
    try {
      InetAddress  host = InetAddress.getLocalHost();
      Socket socket = new Socket(host, port);
      socket.close();
    } catch (Exception e) {
      portFree = true;
    }
    return portFree;
  }


  // search the configuration file and load values associated with
  // every usage of attributeName (ie../listening_address=0.0.0.0:7777)
  // will store all results in theVect, no real validation is done

  private void parseConfigFile(
    String currentPath,  // path of file to search
    String attributeName, // string attribute to search for in file
    Vector theVect  // the vector to store the results in
  ) throws IOException {
    boolean lastDigit   = false;
    int counter = -1;
    StringBuffer buff = null;
    BufferedReader bufReader = null;
    attributeName = attributeName.toLowerCase();

    try {
      String value = null;
      bufReader = new BufferedReader (new InputStreamReader(new FileInputStream(currentPath)));
      do {
        value = bufReader.readLine();
        if (value != null) {
          value = value.toLowerCase();
          counter = value.indexOf(attributeName);
          if (counter != -1) {
            buff = new StringBuffer("");
            // Counts the characters after the attribute name; the extra slot in the array stays
            // '\0' so a number that ends the line is still stored.
            counter = value.length() - attributeName.length() - counter;

            char[] tempChar = new char[counter+1];
            // Searches again for the first match on the line; later occurrences on the same line
            // are ignored.
            StringReader sread = new StringReader (value.substring(value.indexOf (attributeName)+attributeName.length()));
            sread.read(tempChar,0,tempChar.length-1);
            sread.close();
            sread = null;
            for (int i = 0; i < tempChar.length; i++) {
              if (Character.isDigit(tempChar[i])) {
                lastDigit = true;
                buff.append(tempChar[i]);
              } else {
                // end of a run of digits: store the number
                if (lastDigit) {
                  if (! theVect.contains(buff.toString())) {
                    theVect.addElement(buff.toString());
                  }
                  buff = new StringBuffer("");
                  lastDigit = false;
                }
              }
            }
          }
        }
      } while (value != null);
      bufReader.close();
      bufReader = null;
    } catch (FileNotFoundException fe) {
      // drop out of here
    }
  }

//*****************************************************************************
// Public Methods
//*****************************************************************************

  public Object performQuery (Vector args) throws OiilQueryException {
    String tempString = "";
    int servicePort = 0;
    String newPort = null;
    boolean multiHome = false;
    boolean portSiblings = true;
    Vector portVector = new Vector();

    String lowPortString = (String) retItem (args, "lowerPortNumber");
    String highPortString = (String) retItem (args, "upperPortNumber");
    String thisOracleHome = (String) retItem (args, "currentOracleHome");
    String oracleHomes[] = (String[]) retItem (args, "oracleHomes");
    String currentPath = (String) retItem (args, "configurationPath");
    String attributeName = (String) retItem(args, "attributeName");

    // A missing or non-numeric bound makes Integer.parseInt throw NumberFormatException.
    int beginPort = Integer.parseInt (lowPortString);
    int endPort = Integer.parseInt (highPortString);

    if ((thisOracleHome != null) && (oracleHomes != null) && (currentPath != null) && (attributeName != null)) {
      // isolate relative configuration information
      tempString = currentPath.substring (currentPath.indexOf (thisOracleHome)+thisOracleHome.length());
      multiHome = true;
    }

    // validate input
    int errorType = 0; // determines handling of exception and tells OIT what to do with it
    String errorString = ""; // error string text if applicable
    String[] key = new String[1];
    String[] value = new String [1];
    String usageString = null;

    try {
      if (beginPort > endPort) {
        errorString = "Begin port must be less than end port.";
        throw new Exception();
      }
      // beginPort <= endPort here, so checking beginPort low and endPort high covers both.
      if ((beginPort < 1) || (endPort > 65535)) {
        errorString = "Port numbers must be within range 1-65535";
        throw new Exception();
      }
    } catch (Exception e2) {
      errorType = 2; // error, validated error below set to fatal
      key[0] = "%1%";
      value[0] = "";
      usageString = "Usage Exception";
      errorString = OiixInstantiateString.processString(errorString, key, value);
      throw new OiilQueryException (usageString, errorString, errorType);
    }

    try {
      String oiiTempString = null;
      String testString = null;

      try {
        File file = new File("/etc/services");
        if (file.exists() && file.canRead()) {
          BufferedReader bufReader = null;
          bufReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
          StreamTokenizer st = null;
          st = new StreamTokenizer(bufReader);
          st.parseNumbers(); // allow for parsing of numerics
          // Any number in the file is taken as a taken port, including numbers in comments and the
          // leading numbers of "80/tcp".
          while (StreamTokenizer.TT_EOF != st.nextToken()) {
            if (StreamTokenizer.TT_NUMBER == st.ttype) {
              servicePort = (int) st.nval;
              if (! portVector.contains(Integer.toString(servicePort))) {
                portVector.addElement(Integer.toString(servicePort));
              }
            }
          }
          bufReader.close();
          bufReader = null;
        }

        file = new File("c:\\winnt\\system32\\drivers\\etc\\Services");
        if (file.exists() && file.canRead()) {
          BufferedReader bufReader = null;
          bufReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
          StreamTokenizer st = null;
          st = new StreamTokenizer(bufReader);
          st.parseNumbers(); // allow for parsing of numerics
          while (StreamTokenizer.TT_EOF != st.nextToken()) {
            if (StreamTokenizer.TT_NUMBER == st.ttype) {
              servicePort = (int) st.nval;
              if (! portVector.contains(Integer.toString(servicePort))) {
                portVector.addElement(Integer.toString(servicePort));
              }
            }
          }
          bufReader.close();
          bufReader = null;
        }

        if (multiHome && (oracleHomes.length != 0)) {
          // build the configuration file path in every other Oracle Home
          // and collect the ports used there

          for (int i = 0; i < oracleHomes.length; i++) {
            if (oracleHomes[i].endsWith(",")) {
              // Drops one trailing comma left from a comma-separated home list.
              oracleHomes[i] = oracleHomes[i].substring(0,oracleHomes[i].length()-1);
            }
            // do not get same port twice
            if (! thisOracleHome.equals(oracleHomes[i])) {
              // attempt to open each and parse conents
              oiiTempString = new StringBuffer (oracleHomes[i]).append(tempString).toString().trim();
              file = new File (oiiTempString);
              if (file.exists() && file.canRead()) {
                // Files ending in "xml" are searched through the DOM query; any other file is
                // scanned line by line.
                if (currentPath.endsWith ("xml")) {
                  DOMParserQuery domQuery = new DOMParserQuery(oiiTempString, attributeName);
                  domQuery.performDOMQuery();
                  Vector queryVector = domQuery.getQueryResults();
                  if (queryVector.size() != 0) {
                    for (int j = 0; j < queryVector.size(); j++) {
                      testString = ((String) queryVector.elementAt(j)).trim();
                      // Only values starting with a digit are kept, so names and empty attributes
                      // are not taken as ports.
                      if (testString.length() > 0 && Character.isDigit(testString.charAt(0))) {
                        if (! portVector.contains(testString)) {
                          portVector.addElement(testString);
                        }
                      }
                    }
                  }
                } else {
                   parseConfigFile (oiiTempString, attributeName, portVector);
                }
              }
            }
          }
        }

        // check values retrieved from property first, assume unique
        if (! firstInstall) {
          // Ports handed out earlier in this JVM are excluded too, so repeated calls return
          // different ports.
          storedValues = System.getProperty (propertyID);
          StringTokenizer st = new StringTokenizer(storedValues);
          while (st.hasMoreTokens()) {
            tempString = st.nextToken();
            if (! portVector.contains(tempString)) {
              portVector.addElement(tempString);
            }
          }
        }

        // iterate through all ports between high and low
        for (int i = beginPort; i <= endPort; i++) {
            // not already allocated somewhere
          if (! portVector.contains(Integer.toString(i))){
            if (i < 1024 && isUnix) {
              if (isRootPortFree(i)) {
                portVector.addElement(Integer.toString(i));
                newPort = Integer.toString(i);
                storedValues = storedValues + Integer.toString(i) + "\n";
                break;
              }
            } else if (isPortFree (i)) {
              portVector.addElement(Integer.toString(i));
              newPort = Integer.toString(i);
              storedValues = storedValues + Integer.toString(i) + "\n";
              break;
            } else if (! isPortFree(i)) {
              // Marks the port as used; it is unreachable in practice because the preceding
              // isPortFree(i) has already returned false.
              portVector.addElement(Integer.toString(i));
            }
          }
        }

        // store any new values in property
        if (portSiblings) {
          System.setProperty (propertyID, storedValues);
        }
        // null when every port in the range is taken.
        return newPort;
      } catch (FileNotFoundException fe2) {
         errorType = 2; // error, non-fatal, validated error below set to fatal
         key[0] = "%1%";
         value[0] = "";
         usageString = "FileNotFoundException";
         errorString = OiixInstantiateString.processString (OiGeneralPortQueryRes.getString ("FileNotFoundException_desc"), key, value);
         throw new OiilQueryException (usageString, errorString, errorType);
          }
    } catch (IOException ie) {
         errorType = 2; // error, non-fatal, validated error below set to fatal
         key[0] = "%1%";
         value[0] = "";
         usageString = "IOException";
         errorString = OiixInstantiateString.processString (OiGeneralPortQueryRes.getString ("IOException_desc"), key, value);
         throw new OiilQueryException (usageString, errorString, errorType);
        }
  }

  /**
   * Returns the object stored under id, or null when id is not in the vector.
   */
  Object retItem (Vector v, String id) {
    int i = OiixVectorOps.vectIndexOf (v, id);

    // id does not exist in input vector
    if (i == -1) {
      return null;
    }

    return ( (OiilActionInputElement) v.elementAt (i)).getObject ();
  }

  public static void main(String args[]) {
    getFreePort getter = new getFreePort();
    Vector input = new Vector();
    int homeCount = 0;
    String tempString = "";
    StringTokenizer st = null;
    String low, high, currentHome, homesList;
    String oracleHomes[] = null;
    String attributeName, currentPath;

    low = args[0];
    high = args[1];

    // With six arguments the multi-home search is enabled; otherwise only the range is used, and
    // fewer than two arguments throws ArrayIndexOutOfBoundsException.
    if (args.length == 6) {
      currentHome = args[2];
      homesList   = args[3];
      currentPath = args[4];
      attributeName = args[5];

      // Homes are split on commas, so a home path that itself contains a comma is broken apart.
      st = new StringTokenizer(homesList, ",");
      homeCount = st.countTokens();
      oracleHomes = new String[homeCount];

      for (int i = 0; i < homeCount; i++) {
        tempString = st.nextToken();
        oracleHomes[i] = tempString;
      }

      input.addElement (new OiilActionInputElement ("oracleHomes", oracleHomes));
      input.addElement (new OiilActionInputElement ("configurationPath", currentPath));
      input.addElement (new OiilActionInputElement ("attributeName", attributeName));
      input.addElement (new OiilActionInputElement ("currentOracleHome", currentHome));
    }
    input.addElement (new OiilActionInputElement ("lowerPortNumber", low));
    input.addElement (new OiilActionInputElement ("upperPortNumber", high));

    try {
      String test = (String) getter.performQuery(input);
      System.out.println("That port is: "+test);
    } catch (OiilQueryException qe) {
      System.err.println(qe.getMessage());
    }
  }
}
