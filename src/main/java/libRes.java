/*
 * Supplies the key-to-text table that ResourceBundle.getBundle("libRes") loads for
 * OiGeneralPortQueryRes. Most keys pair a _name and _desc entry for one input that getFreePort
 * reads from its argument vector, such as lowerPortNumber or attributeName.
 */
import java.util.ListResourceBundle;

/* resource bundle for the port verification library
 */
public class libRes extends ListResourceBundle {
  public Object[][] getContents() {
    return contents;
  }

  /**
   * getFreePort's catch blocks read only the two exception _desc entries. They pass each through
   * OiixInstantiateString.processString with the key "%1%", the placeholder in those messages.
   */
  static final Object[][] contents = {
    { "Name",         "Port Verification Library" },
    { "Description",  "Query for checking port number" },
    { "isPortInUse_desc", "Verify whether a specified port if free for use" },
    { "portNumber_name", "port" },
    { "portNumber_desc", "Integer string for port number above 1024" },
    { "getFreePort_desc", "Get first available port within port range" },
    { "lowerPortNumber_name", "Begin port" },
    { "lowerPortNumber_desc", "Start of port range" },
    { "upperPortNumber_name", "End port" },
    { "upperPortNumber_desc", "End of port range" },
    { "currentOracleHome_name", "Current Oracle Home" },
    { "currentOracleHome_desc", "Current Oracle Home" },
    { "oracleHomes_name", "Oracle Homes" },
    { "oracleHomes_desc", "String list of all Oracle Homes" },
    { "configurationPath_name", "Configuration path" },
    { "configurationPath_desc", "Path to configuration file" },
    { "attributeName_name", "Attribute name" },
    { "attributeName_desc", "String representing TCP port attribute in configuration file" },
    { "IOException_name", "IOException" },
    { "IOException_desc", "Error reading file %1%" },
    { "FileNotFoundException_name", "FileNotFoundException" },
    { "FileNotFoundException_desc", "Error finding file %1%" }

};

}
