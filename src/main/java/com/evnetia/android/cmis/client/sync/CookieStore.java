package com.evnetia.android.cmis.client.sync;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import okhttp3.Cookie;

import com.talrania.android.utils.common.FileUtils;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.logging.Log2;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Accesses the cookies stored in the system's WebView cookie database.
 */
public class CookieStore
{
   //---------------------------------------------------------------------------------------------
   // Fields
   //---------------------------------------------------------------------------------------------

   /**
    * The log.
    */
   private static final Log2 log = Log2.getLogger(CookieStore.class);

   /**
    * The singleton instance of this class.
    */
   private static CookieStore instance = null;

   /**
    * The open database instance.
    */
   private SQLiteDatabase database = null;

   /**
    * The name of the host column ({@code domain} or {@code host_key}).
    */
   private String hostColumn = null;

   /**
    * The name of the {@code expires} column.
    */
   private String expiresColumn = "expires";

   /**
    * The name of the {@code has_expires} column, if any.
    */
   private String hasExpiresColumn = null;

   /**
    * The name of the {@code httponly} column, if any.
    */
   private String httpOnlyColumn = null;

   /**
    * The open database count.
    */
   private int openCount = 0;

   //---------------------------------------------------------------------------------------------
   // Constructors
   //---------------------------------------------------------------------------------------------

   /**
    * Constructs a new CookieStore.
    */
   private CookieStore() {}

   //---------------------------------------------------------------------------------------------
   // Members
   //---------------------------------------------------------------------------------------------

   /**
    * Converts an expiry value to milliseconds since January 1, 1970. Values in microseconds or in
    * 100-nanosecond intervals since January 1, 1601 are converted; smaller values are returned
    * unchanged.
    */
   private long toUnixMillis(long a_expires)
   {
      long result = a_expires;
      // Values up to 11644473600000000 are taken as Unix milliseconds already, including zero and
      // negatives. For example, 13000000000000000 microseconds since 1601 gives (13000000000000000
      // - 11644473600000000) / 1000 = 1355526400000 ms.
      if (result > 11644473600000000L)
      {
         // The larger threshold is tested first because 100-nanosecond values also exceed the
         // microsecond threshold.
         if (result > 116444736000000000L)
         {
            // Conversion from 100-nanosecond intervals since January 1, 1601 to milliseconds since January 1, 1970.
            result = (result - 116444736000000000L) / 10000;
         }
         else
         {
            // Conversion from microseconds since January 1, 1601 to milliseconds since January 1, 1970.
            result = (result - 11644473600000000L) / 1000;
         }
      }
      return result;
   }

   /**
    * Returns the singleton instance of this class.
    *
    * @param a_context The application context to use for retrieving WebView files.
    *
    * @return A CookieStore instance, which must be closed by calling
    * {@link #close()} when no longer in use, or null if the Android WebView cookie store could not
    * be opened.
    */
   public static CookieStore getInstance(Context a_context)
   {
      // The singleton is shared without synchronization. Each non-null result must be matched by
      // one close().
      if (instance == null)
      {
         instance = new CookieStore();
      }
      // connect runs on every call, including for a reused instance, so every successful call
      // raises openCount.
      if (!instance.connect(a_context))
      {
         // A failed connect drops the singleton, and null is returned.
         instance = null;
      }
      return instance;
   }

   /**
    * Opens the cookie database at a given path.
    *
    * @param a_context  The application context to use for retrieving WebView files.
    * @param a_dbName   The name or path of the database to open.
    */
   private void openDatabase(Context a_context, String a_dbName)
   {
      // Nothing happens while a database is already open, or when the name is null or empty.
      if (database == null && !StringUtils.isNullOrEmpty(a_dbName))
      {
         // Try to open the database up to three times.
         for (int i = 0; i < 3; i++)
         {
            try
            {
               // An absolute path is opened as given rather than from the app's databases directory.
               database = a_context.openOrCreateDatabase(a_dbName, Context.MODE_PRIVATE, null);
               openCount++;
               // openCount is raised before column detection. detectColumns handles its own SQLite
               // errors.
               detectColumns();
               break;
            }
            catch (SQLiteException sEx)
            {
               if (i < 3)
               {
                  // wait 200ms and try again
                  try
                  {
                     Thread.sleep(200);
                  }
                  catch (InterruptedException ignore) { }
               }
               else
               {
                  database = null;
               }
            }
            catch (Throwable th)
            {
               // Errors other than SQLiteException retry at once, without the 200 ms wait.
               database = null;
            }
         }
      }
   }

   /**
    * Connects to the WebView cookie store of the system.
    *
    * @param a_context The application context to use for retrieving WebView files.
    *
    * @return true if the database is accessible, otherwise false.
    */
   private boolean connect(Context a_context)
   {
      boolean wasOpen = (database != null);
      // The "Cookies" file in the webview directory takes precedence over the registered
      // databases.
      File file = a_context.getDir("webview", Context.MODE_PRIVATE);
      if (file != null)
      {
         // Prefer the "Cookies" database in the webview directory.
         File[] subs = file.listFiles();
         if (subs != null)
         {
            for (File sub : subs)
            {
               if (StringUtils.equalsNullSafe(sub.getName(), "Cookies"))
               {
                  openDatabase(a_context, sub.getAbsolutePath());
                  // This is set even if opening failed. The fallback below resets it.
                  expiresColumn = "expires_utc";
                  break;
               }
            }
         }
      }

      // The fallback reached this point with no database and must not inherit "expires_utc".
      if (database == null)
      {
         String dbName = "webview.db";
         expiresColumn = "expires";

         // Find registered database names.
         String[] dbNames = a_context.databaseList();
         for (String name : dbNames)
         {
            // If the Chromium cookie database is registered, it replaces the default "webview.db"
            // and its "expires_utc" column.
            if (name.equals("webviewCookiesChromium.db"))
            {
               dbName = "webviewCookiesChromium.db";
               expiresColumn = "expires_utc";
               break;
            }
         }

         // Open database.
         openDatabase(a_context, dbName);
      }
      else if (wasOpen)
      {
         // database already opened
         openCount++;
      }

      return (database != null);
   }

   /**
    * Detects which optional columns are present in the current cookie database.
    */
   private void detectColumns()
   {
      if (database != null)
      {
         // Detection runs once per instance. The results are kept until a new instance is created
         // after the last close().
         if (hostColumn == null)
         {
            // Use the "domain" column if present, otherwise "host_key".
            Cursor cursor = null;
            try
            {
               // A query on a missing column throws SQLiteException, so success means the column
               // exists.
               cursor = database.query("cookies", new String[] {"domain"}, null, null, null, null, "domain");
               hostColumn = "domain";
            }
            catch (SQLiteException sE1)
            {
               hostColumn = "host_key";
            }
            finally
            {
               if (cursor != null) try { cursor.close(); } catch (Throwable th) { }
            }

            // Check whether the optional "has_expires" column exists.
            try
            {
               cursor = database.query("cookies", new String[] {"has_expires"}, null, null, null, null, "has_expires");
               hasExpiresColumn = "has_expires";
            }
            catch (SQLiteException sE)
            { }
            finally
            {
               if (cursor != null) try { cursor.close(); } catch (Throwable th) { }
            }

            // Check whether the optional "httponly" column exists.
            try
            {
               cursor = database.query("cookies", new String[] {"httponly"}, null, null, null, null, "httponly");
               httpOnlyColumn = "httponly";
            }
            catch (SQLiteException sE)
            { }
            finally
            {
               if (cursor != null) try { cursor.close(); } catch (Throwable th) { }
            }
         }
      }
   }

   /**
    * Returns the date of expiry of the given cookie.
    *
    * @param a_name The name of the cookie to look for.
    *
    * @return A date instance representing the cookie expiry, or null if the cookie has no expiry
    * or the database could not be read.
    *
    * @throws NoSuchElementException If a cookie with the specified name does not exist.
    */
   public Date getExpiry(String a_name)
   {
      // This method throws when not connected, unlike getCookies, which returns null.
      if (database == null)
      {
         throw new IllegalStateException("Cookie database not connected");
      }

      Cursor cursor = null;
      try
      {
         // If several cookies share the name, only the first row is used.
         cursor = database.query("cookies", new String[] {expiresColumn}, "name=?", new String[] {a_name}, null, null, null);
         if (cursor != null && cursor.moveToFirst())
         {
            long expires = toUnixMillis(cursor.getLong(0));
            // The stored value is converted to milliseconds since January 1, 1970. Zero or a
            // negative value means no expiry and yields null.
            if (expires > 0)
            {
               return new Date(expires);
            }
         }
         else
         {
            throw new NoSuchElementException();
         }
      }
      catch (NoSuchElementException nSEx)
      {
         // Rethrown so that the Throwable handler below does not swallow it.
         throw nSEx;
      }
      catch (SQLiteException sEx)
      {
         // ignore
      }
      catch (Throwable th)
      {
         log.warn(th, th);
      }
      finally
      {
         if (cursor != null)
         {
            try { cursor.close(); } catch (Throwable th) {}
         }
      }
      return null;
   }

   /**
    * Returns the list of cookies for a given URL.
    *
    * @param a_url                 The URL to filter cookies.
    * @param a_tryBigger           whether to match a shortened form of the host
    * @param a_keepFullPath        whether to match the host exactly
    *
    * @return The found cookies, or null if there are none or they could not be retrieved for any reason.
    */
   public List<Cookie> getCookies(URL a_url, boolean a_tryBigger, boolean a_keepFullPath)
   {
      Cursor cursor = null;
      try
      {
         String[] selArgs = null;
         String selWhere = null;
         // A null URL, or a URL whose host and path cannot be split, applies no filter and returns
         // all cookies.
         if (a_url != null)
         {
            String[] pathSegs = FileUtils.splitHostAndPath(a_url.toURI());
            if (pathSegs != null)
            {
               String host = pathSegs[0];
               // a_keepFullPath takes precedence; a_tryBigger only matters for the LIKE match.
               if (a_keepFullPath)
               {
                  selWhere = hostColumn + " = ?";
               }
               else
               {
                  if (a_tryBigger)
                  {
                     host = FileUtils.getSecondLevelDomain(pathSegs[0]);
                  }
                  // The host matches exactly or as a suffix after a dot, so "example.com" matches
                  // both "example.com" and ".sub.example.com".
                  selWhere = "(" + hostColumn + " = ? OR " + hostColumn + " LIKE ?)";
               }
               selArgs = a_keepFullPath ? new String[] {host} : new String[] {host, "%." + host};
            }
         }

         List<String> selColumns = new ArrayList<>(10);
         selColumns.add("name");
         selColumns.add(hostColumn);
         selColumns.add("path");
         selColumns.add("value");
         selColumns.add(expiresColumn);
         selColumns.add("secure");
         if (httpOnlyColumn != null)
         {
            selColumns.add(httpOnlyColumn);
         }

         String[] sqlColumns = new String[selColumns.size()];
         selColumns.toArray(sqlColumns);
         // When not connected, database is null and the call throws. The Throwable handler then
         // returns null.
         cursor = database.query("cookies", sqlColumns, selWhere, selArgs, null, null, "name");
         if (cursor != null)
         {
            // A query that finds no rows returns null, not an empty list.
            List<Cookie> cookies = null;
            if (cursor.moveToFirst())
            {
               cookies = new ArrayList<>(cursor.getCount());

               int nameIndex     = cursor.getColumnIndex("name");
               int hostIndex     = cursor.getColumnIndex(hostColumn);
               int pathIndex     = cursor.getColumnIndex("path");
               int valueIndex    = cursor.getColumnIndex("value");
               int expiresIndex  = cursor.getColumnIndex(expiresColumn);
               int secureIndex   = cursor.getColumnIndex("secure");
               // The value is -1 when the column is absent, which the check at the httponly flag
               // guards against.
               int httpOnlyIndex = cursor.getColumnIndex("httponly");

               do
               {
                  // A failing row is skipped; the remaining rows are still read.
                  try
                  {
                     Cookie.Builder builder = new Cookie.Builder();
                     builder
                           .name(cursor.getString(nameIndex))
                           .value(cursor.getString(valueIndex))
                           .path(cursor.getString(pathIndex));

                     String host = cursor.getString(hostIndex);
                     // A stored leading dot is stripped and the host goes to domain; otherwise it
                     // goes to hostOnlyDomain.
                     if (host.startsWith("."))
                     {
                        builder.domain(host.substring(1));
                     }
                     else
                     {
                        builder.hostOnlyDomain(host);
                     }

                     if (!cursor.isNull(expiresIndex))
                     {
                        // Convert to milliseconds since January 1, 1970.
                        long expires = toUnixMillis(cursor.getLong(expiresIndex));
                        // A NULL expiry, or one that converts to zero or less, leaves the cookie
                        // without an expiry.
                        if (expires > 0)
                        {
                           builder.expiresAt(expires);
                        }
                     }

                     if (cursor.getShort(secureIndex) != 0)
                     {
                        builder.secure();
                     }

                     if (httpOnlyIndex >= 0 && !cursor.isNull(httpOnlyIndex) && cursor.getShort(httpOnlyIndex) > 0)
                     {
                        builder.httpOnly();
                     }

                     cookies.add(builder.build());
                  }
                  catch (Exception ignore1) { } // cookie extraction failed; ignore

               } while (cursor.moveToNext());
            }

            return cookies;
         }
      }
      catch (SQLiteException sEx)
      {
         log.warn(sEx);
      }
      catch (Throwable th)
      {
         log.warn(th, th);
      }
      finally
      {
         if (cursor != null)
         {
            try { cursor.close(); } catch (Throwable th) { /* Ignore */ }
         }
      }

      return null;
   }

   /**
    * Indicates whether this class is connected with the database.
    *
    * @return true if the connection to the WebView database could be established, otherwise false.
    */
   public boolean isConnected()
   {
      return (database != null);
   }

   /**
    * Deletes cookies from the WebView cookie store.
    *
    * @param a_value            the host to match
    * @param a_isPath           whether the host must match exactly
    * @param a_isSessionCookies whether to delete session cookies only
    *
    * @return true if was deleted successfully
    */
   public boolean deleteCookie(String a_value, boolean a_isPath, boolean a_isSessionCookies)
   {
      if (database == null)
      {
         throw new IllegalStateException("Cookie database not connected");
      }

      try
      {
         String searchValue = a_value;
         String selWhere;
         if (a_isPath)
         {
            selWhere = hostColumn + " = ?";
         }
         else
         {
            // This matches the host exactly or as a suffix after a dot, like the one in getCookies.
            selWhere = "(" + hostColumn + " = ? OR " + hostColumn + " LIKE ?)";
            searchValue = "%." + a_value;
         }
         // Session cookies are those with has_expires = 0 or, if that column is missing, with an
         // expiry of 0.
         if (a_isSessionCookies)
         {
            if (hasExpiresColumn != null)
            {
               selWhere += " AND " + hasExpiresColumn + " = 0";
            }
            else
            {
               // If there is no has_expires property in the database, delete cookies with expire property set to 0.
               selWhere += " AND " + expiresColumn + " = 0";
            }
         }
         int numDeleted = database.delete("cookies", selWhere, a_isPath ? new String[] {searchValue} : new String[] {a_value, searchValue});
         return (numDeleted > 0);
      }
      catch (SQLiteException sEx)
      {
         // A missing cookies table is not logged. Any SQLite error yields false.
         if (sEx.getMessage() != null && !sEx.getMessage().contains("no such table")) {
            log.warn(sEx);
         }
      }
      catch (Throwable th)
      {
         log.warn(th, th);
      }

      return false;
   }

   /**
    * Deletes cookies from the WebView cookie store.
    *
    * @param aCookiesToDeleteArray the cookies names to delete
    *
    * @return true if was deleted successfully
    */
   public boolean deleteCookies(String[] aCookiesToDeleteArray)
   {
      if (database == null)
      {
         throw new IllegalStateException("Cookie database not connected");
      }

      try
      {
         StringBuilder selWhere = new StringBuilder(254);
         selWhere.append("name=?");

         // One placeholder per name, so three names give "name=? OR name=? OR name=?". A null
         // array throws here and yields false.
         int length = aCookiesToDeleteArray.length;
         for (int i = 1; i < length; i++)
         {
            selWhere.append(" OR name=?");
         }
         int numDeleted = database.delete("cookies", selWhere.toString(), aCookiesToDeleteArray);
         return (numDeleted > 0);
      }
      catch (SQLiteException sEx)
      {
         if (sEx.getMessage() != null && !sEx.getMessage().contains("no such table")) {
            log.warn(sEx);
         }
      }
      catch (Throwable th)
      {
         log.warn(th, th);
      }

      return false;
   }


   /**
    * Convenience method to return all cookies from the store.
    *
    * @return all cookies
    */
   public List<Cookie> getAllCookies()
   {
      return getCookies((URL)null, false, false);
   }

   /**
    * Closes the database.
    */
   public void close()
   {
      if (database != null)
      {
         // The database closes only when the last holder closes. The count is clamped at zero.
         openCount--;
         if (openCount <= 0)
         {
            try { database.close(); } catch (Throwable th) {}
            database = null;
            openCount = 0;

            // Clearing the singleton makes the next getInstance build a new instance and detect
            // columns again.
            if (this == instance) instance = null;
         }
      }
   }

   @Override
   protected void finalize() throws Throwable
   {
      // close() runs once here, so it releases only a single outstanding open.
      close();
      super.finalize();
   }
}
