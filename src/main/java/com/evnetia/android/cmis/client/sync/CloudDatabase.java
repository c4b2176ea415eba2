/*
 * Gives the app one shared SQLite helper for "evnetia_cmis_client.db", built on the application
 * context. Its schema version comes from DatabaseHelper.getMaxVersion over the four registered
 * tables.
 */
package com.evnetia.android.cmis.client.sync;

import android.content.Context;

import com.talrania.android.utils.db.DatabaseHelper;
import com.talrania.android.utils.db.Table;
import com.talrania.android.utils.logging.Log2;

public class CloudDatabase extends DatabaseHelper
{

    protected static final Log2 LOG4 = Log2.getLogger(CloudDatabase.class);

    protected static CloudDatabase instance = null;

    protected CloudDatabase(Context context)
    {
        // TABLES is static, so it is initialized when the class loads. That happens before any
        // instance is built, so the array is already filled here.
        super(context, "evnetia_cmis_client.db", DatabaseHelper.getMaxVersion(TABLES));
    }


    public static CloudDatabase getInstance(Context context){
        if(instance == null){
            instance = new CloudDatabase(context.getApplicationContext());
        }
        return instance;
    }


    private static final Table[] TABLES =
    {
            LoginHistory.loginTable,
            SyncStatusProvider.SYNC_TABLE,
            SearchHistory.SEARCH_TABLE,
            CloudServices.TABLE
    };

    @Override
    protected Table[] getTables() {
        return TABLES;
    }

}
