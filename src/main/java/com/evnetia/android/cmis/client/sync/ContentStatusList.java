/*
 * Loads the sync items of one cloud service from the sync status table and keeps the result in the
 * items field. create uses the selected service and the app's cache manager as the database. The
 * constructor stores the service's row id, and loadItems later binds that id as the query
 * argument. setEntries can replace the held list at any time. If loading fails, loadItems returns
 * whatever list was held before, which may be null.
 */
package com.evnetia.android.cmis.client.sync;

import android.database.Cursor;

import com.talrania.android.utils.logging.Log2;
import com.evnetia.android.cmis.client.CmisClientApp;

import java.util.ArrayList;
import java.util.List;

/**
 * This class loads the sync items of a cloud service from the database.
 */
public class ContentStatusList
{
   //---------------------------------------------------------------------------------------------
   // Fields
   //---------------------------------------------------------------------------------------------

   /**
    * The log.
    */
   private static final Log2 log = Log2.getLogger(ContentStatusList.class);


   /**
    * The sync id.
    */
   protected long syncId;

   /**
    * The sync items list.
    */
   private List<SyncItem> items = null;

   /**
    * The client.
    */
   protected final CloudDatabase client;

   //---------------------------------------------------------------------------------------------
   // Constructors
   //---------------------------------------------------------------------------------------------

   /**
    * Protected constructor to prevent creation.
    */
   protected ContentStatusList(CloudDatabase a_client, CloudServices.CloudService a_cloudService)
   {
      client = a_client;
      setSyncId(a_cloudService);
   }

   public static ContentStatusList create()
   {
      // The selected service may be null, and the constructor accepts that.
      CloudServices.CloudService service = CloudServices.findSelectedService();

      return new ContentStatusList(getClient().getCacheManager(), service);
   }

   //---------------------------------------------------------------------------------------------
   // Members
   //---------------------------------------------------------------------------------------------
   protected static CmisClientApp getClient()
   {
      return CmisClientApp.getInstance();
   }

   /**
    * Sets the sync id from the given cloud service, or -1 if there is none.
    */
   public void setSyncId(CloudServices.CloudService a_cloudService)
   {
      if (a_cloudService != null)
      {
         syncId = a_cloudService.getRowId();
      }
      else
      {
         syncId = -1;
      }
   }

   /**
    * Replaces the loaded items; null drops them until the next loadItems.
    */
   public void setEntries(List<SyncItem> a_items)
   {
      this.items = a_items;
   }

   public List<SyncItem> loadItems()
   {
      try
      {
         // Only rows whose bid equals their id and whose csid equals the sync id are read, so a
         // syncId of 7 binds "7". The distinct flag drops duplicate rows.
         Cursor c = client.queryDistinct(SyncStatusProvider.SYNC_TABLE, true,
               new String[] {"id", "wid", "status", "cstatus", "contentUrl"}, "bid=id AND csid=?",
               new String[] {Long.toString(syncId)}, null, null, null, null);
         // A separate local list is filled, so the field changes only after every row has been
         // read.
         ArrayList<SyncItem> items = new ArrayList<>(30);
         if (c != null)
         {
            try
            {
               if (c.moveToFirst())
               {
                  items.ensureCapacity(c.getCount());
                  do
                  {
                     String id = c.getString(0);
                     String wid = c.getString(1);
                     int status = c.getInt(2);
                     int cstatus = c.getInt(3);
                     // a content status of 2 is replaced by the item status
                     int calcSstatus = cstatus == 2 ? status : cstatus;
                     String contentUrl = c.getString(4);
                     // wid is passed before id. For example, cstatus 2 with status 5 gives 5,
                     // while cstatus 3 gives 3.
                     items.add(new SyncItem(wid, id, calcSstatus, contentUrl));
                  }
                  while (c.moveToNext());
               }
            }
            finally
            {
               // The cursor is closed even when reading a row throws.
               c.close();
            }
         }
         this.items = items;
      }
      catch (Throwable th)
      {
         // Every Throwable is caught, so the previous list or null is returned instead of an
         // error.
         log.error("Loading the sync items failed", th);
      }

      return this.items;
   }

}
