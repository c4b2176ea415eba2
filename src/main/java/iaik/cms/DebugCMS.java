package iaik.cms;

public class DebugCMS {

  /**
   * Version of the CMS/SMIME library.
   */
  public static final double LIBRARY_VERSION = 5.0;
  
  /**
   * Version of the CMS/SMIME library as string.
   */
  public static final String LIBRARY_VERSION_STRING = "5.0";


  private static boolean debugEnabled = false;



  private DebugCMS() {}


  /**
   * Gets the current debug mode.
   * @return <tt>true</tt> if debug mode is set,
   *         <tt>false</tt> otherwise.
   */
  public static boolean getDebugMode() {
    return false;
  }


  /**
   * Gets the version number of this library.
   * @return the version number.
   */
  public static double getVersion() {
    return LIBRARY_VERSION;
  }


  /**
   * Gets the version number of this library as string.
   * @return this library's version number.
   */
  public static String getVersionAsString() {
    return LIBRARY_VERSION_STRING;
  }

}
