package iaik.smime;

import iaik.cms.DebugCMS;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.MailcapCommandMap;

/**
 * This class is used to access different parameters in the S/MIME package.
 * <br>
 * The values can be set at program runtime using the different utility methods,
 * hence changing the current values.
 * <br>
 * The underlying performance or functionality may thus be affected during program 
 * execution.
 * <br>
 * For more information on each parameter used here, review the 
 * JavaDoc comments of the different setXXX methods of this class.
 */
public class SMimeParameters 
{
  /**
   * Contains the command map, that was handed over to this S/MIME implementation.
   */
  private static CommandMap commandMap = null;

  /**
   * The temp directory as set by the user.
   */ 
  private static String tempDirectory = null;

    
  /**
   * The subdirectory of the temp directory where temp files are created.
   */ 
  private static String tempSubdirectory = null;
    
  private static boolean debugMode = false;

  private static boolean newContentTypes = true;
    
  /**
   * Matched as a substring of lowercased content types. So "pkcs7-mime" also matches
   * "application/x-pkcs7-mime", while "x-pkcs7-mime" does not match "application/pkcs7-mime".
   */
  static String mimeType = "pkcs7-mime";

  static String signatureMimeType = "application/pkcs7-signature";


  static String pkcs10MimeType = "pkcs10";
    
  /**
   * One instance shared by all callers, replaced only through setCanonicalizer.
   */
  private static Canonicalizer canonicalizer = new DefaultCanonicalizer();
    
  /**
   * Contains the informations, whether SMimeMultiparts should check for SMimeBodyPart 
   * instances if a BodyPart was added to the part.
   */
  private static boolean checkForSMimeParts = true;

  /**
   * Counter for temporary files
   */
  private static int tempFileCounter = 0;


  /**
   * The maximum buffer size for buffering binary content, if it is immediately
   * encoded (e.g. via encoder objects).
   */
  private static int maxBufSize = 65536;
    
    
  static
  {
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }
    
  /**
   * The package private constructor.
   */
  SMimeParameters()
  {
  }



  /**
   * Gets the S/MIME content from the data handler by calling the
   * getContent method.
   *
   * @param dataHandler the JavaMail data handler that should contain the S/MIME
   *                    content.
   * @return the extracted S/MIME content, or null if no S/MIME content was found.
   */
  static CryptoContent extractCryptoContent(DataHandler dataHandler)
  {
    CryptoContent cryptoContent = null;

    // A null handler gives null without any lookup.
    if (dataHandler != null)
    {
      String contentType = dataHandler.getContentType().toLowerCase();
      Object content = null;
      // Content is fetched only for S/MIME or multipart/signed types, so other handlers are never
      // parsed here.
      if (contentType.indexOf(mimeType) != -1 || // S/MIME content
          contentType.indexOf("multipart/signed") != -1)
      {
        try
        {
          // Any Throwable from parsing, errors included, becomes a null result instead of
          // propagating.
          content = dataHandler.getContent();
          if (content instanceof CryptoContent)
          {
            cryptoContent = (CryptoContent)content;
          }
        }
        catch (Throwable ex)
        {
          cryptoContent = null;
        }

        // A stream returned for non-crypto content is closed so it does not stay open after the
        // lookup. A failure to close is ignored.
        if (content != null && content instanceof InputStream)
        {
          try
          {
            ((InputStream)content).close();
          }
          catch (IOException ex)
          {
          }
        }
        content = null;
      } // if (contentType.indexOf(mimeType) != -1)
    } // if (dataHandler != null)

    return cryptoContent;
  } // extractCryptoContent()



  /**
   * Try to create a new temp file.
   *
   * @return the new temp file, or null if no temp directory is set.
   * @exception IOException if the temp directory cannot be created
   */
  static synchronized File createTempFile() throws IOException
  {
    // Returns null when no temp directory is set. Names are "msg" + current millis + counter +
    // ".dat", so counter 3 gives msg<millis>3.dat. Only a path is returned; nothing is created on
    // disk. Synchronized so concurrent callers get distinct counter values.
    if (tempSubdirectory != null)
    {

      // make sure that the temp dir exists
      File tempDirectoryFile = new File(tempSubdirectory);
      if (!tempDirectoryFile.exists())
      {
        // mkdir creates only the last level, so the directory passed to setTempDirectory must
        // already exist.
        if (!tempDirectoryFile.mkdir())
        {
          throw new IOException("Cannot create temp directory " + tempDirectory);
        }
      }

      // create new temp file
      return new File(tempDirectoryFile,
                      "msg"  +
                      System.currentTimeMillis() +
                      Integer.toString(++tempFileCounter)  + ".dat");
    }
    else
    {
      return null;
    }

  }



  /**
   * Checks, if a temp dir is specified.
   *
   * @return true, if a temp dir is specified.
   */
  static boolean hasTempDirectory()
  {
    // tempDirectory and tempSubdirectory are set together in setTempDirectory, so this also tells
    // whether createTempFile can return a file.
    return tempDirectory != null;
  }



  /**
   * delete the iaiksmime directory in the temp dir, if it exists.
   *
   * @return true, if the directory was successfully deleted.
   */
  public static boolean deleteTempDirectory()
  {
    // delete the iaiksmime directory in the temp dir
    boolean success = false;
    // Returns false when no temp directory is set, when it does not exist, or when it could not be
    // removed.
    if (tempSubdirectory != null)
    {
      File tempDirectoryFile = new File(tempSubdirectory);
      if (tempDirectoryFile.exists())
      {
        String dirName = tempDirectoryFile.getAbsolutePath().trim();

        // The separator is appended once so that entry names can be joined directly.
        if (!dirName.endsWith(File.separator))
        {
          dirName += File.separator;
        }

        // Only direct entries are deleted. A non-empty subdirectory stays, and then the final
        // delete fails.
        String[] list = tempDirectoryFile.list();
        if (list != null)
        {
          for (int i=0; i<list.length; i++)
          {
            File file = new File(dirName + list[i]);
            if (file.exists())
            {
              try
              {
                // A failed single delete is ignored; the result depends only on deleting the
                // directory itself.
                file.delete();
              }
              catch (Throwable ex)
              {
              }
            }
          } // for (i)
        }

        // the dir should be empty now

        try
        {
          success = tempDirectoryFile.delete();
        }
        catch (Throwable ex)
        {
        }
      }
    }

    return success;
  }


  /**
   * Returns the canonicalizer.
   *
   * @return Canonicalizer
   * @see Canonicalizer
   */
  public static synchronized Canonicalizer getCanonicalizer()
  {
    return canonicalizer;
  }



  /**
   * Gets the current value of the checkForSMimeParts flag.
   *
   * @return boolean
   */
  public static synchronized boolean getCheckForSMimeParts()
  {
    return checkForSMimeParts;
  }



  /**
   * Gets the command map, that may have been handed over to this S/MIME implementation.
   *
   * @return the command map or null, if no command map was handed over to this S/MIME implementation.
   */
  public static CommandMap getCommandMap()
  {
    return commandMap;
  }



  /**
   * Gets the maximum buffer size for buffering binary content while it is
   * encoded.
   *
   * @return the maximum buffer size.
   */
  public static synchronized int getMaxBufSize()
  {
    return maxBufSize;
  }



  /**
   * Check, whether newContentTypes are used.
   *
   * @return true or false.
   */
  public static synchronized boolean getNewContentTypes()
  {
    return newContentTypes;
  }



  /**
   * Returns the location of the temporary directory.
   *
   * @return the location of the temp dir.
   */
  public static synchronized String getTempDirectory()
  {
    return tempDirectory;
  }



  /**
   * Set the canonicalizer.
   *
   * @param  canon  Canonicalizer the new value for the canonicalizer
   * @see Canonicalizer
   */
  public static synchronized void setCanonicalizer(Canonicalizer canon)
  {
    canonicalizer = canon;
  }



  /**
   * Set the checkForSMimeParts flag.
   *
   * @param  flag  boolean the new value for checkForSMimeParts flag
   */
  public static synchronized void setCheckForSMimeParts(boolean flag)
  {
    checkForSMimeParts = flag;
  }



  /**
   * Sets the command map to be used by the Data Handlers constructed in
   * iaik.smime.
   *
   * @param commandMap the new command map for this S/MIME implementation.
   *                   This can be null.
   */
  public static void setCommandMap(MailcapCommandMap commandMap)
  {
    // Stored as given. Null makes setDataHandlerCommandMap a no-op.
    SMimeParameters.commandMap = commandMap;
  }



  /**
   * Sets the command map of the data handler, but only if a command map is
   * specified in this S/MIME implementation.
   *
   * @param dataHandler the data handler for which we want to set the command map.
   *                    If this is null or the command map is not specified for
   *                    this S/MIME implementation, no command map is set.
   */
  public static void setDataHandlerCommandMap(DataHandler dataHandler)
  {
    // set the command map, if a command map was handed over to this S/MIME
    // implementation.
    if (dataHandler != null && SMimeParameters.commandMap != null)
    {
      // Without a configured map the handler keeps the map it already uses.
      dataHandler.setCommandMap(SMimeParameters.commandMap);
    }
  } // setDataHandlerCommandMap()



  /**
   * Sets the location of the temporary directory and the maximum buffer size.
   *
   *@param tempDir the location of the temp. dir. If this is null, no temp. dir
   *               is used.
   *@param maxBufSize the maximum buffer size; if not positive, 65536 is used.
   */
  public static synchronized void setTempDirectory(String tempDir, int maxBufSize)
  {
    // set the name of the temp dir. This location must exist. But we do not
    // check for this here. This is done, if a temp file is created.
    tempDirectory = tempDir;

    if (tempDir == null)
    {
      // no temp file possible.
      tempSubdirectory = null;
    }
    else
    {
      // For example, "work" gives "work/iaiksmime" where the separator is "/". createTempFile and
      // deleteTempDirectory work only inside this subdirectory.
      tempSubdirectory = tempDir +
        System.getProperty("file.separator") +
        "iaiksmime";
    }

    // Zero or a negative value falls back to 65536, so the stored size is always positive.
    if(maxBufSize <= 0) {
      SMimeParameters.maxBufSize = 65536;
    } else {
      SMimeParameters.maxBufSize = maxBufSize;
    }
  } // setTempDirectory()



  /**
   * Set the flag, whether older (x-) or newer versions of S/MIME content types
   * should be used.
   *
   * @param value true, if newer content types should be used, false otherwise.
   */
  public static synchronized void useNewContentTypes(boolean value)
  {
    // The three type strings switch together, and extractCryptoContent matches against the new
    // mimeType from its next call on.
    newContentTypes = value;
    if (value)
    {
      mimeType = "pkcs7-mime";
      signatureMimeType = "application/pkcs7-signature";
      pkcs10MimeType = "pkcs10";
    }
    else
    {
      mimeType = "x-pkcs7-mime";
      signatureMimeType = "application/x-pkcs7-signature";
      pkcs10MimeType = "x-pkcs10";
    }
  }

}
