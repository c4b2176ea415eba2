/*
 * Builds the User-Agent string from the app name, version and device data, and keeps one shared
 * instance created on first use.
 */
package com.talrania.android.utils.useragent;

import android.os.Build;

import com.talrania.android.utils.ResourceIds;
import com.talrania.android.utils.BaseApplication;

public class UserAgent implements UserAgentSource {

     protected static UserAgent instance = null;

     /**
      * @return the UserAgent
      */
     public static UserAgent getInstance() {
         if ( instance == null ) {
             instance = new UserAgent();
         }
         return instance;
     }

     /**
      * @return the user agent
      */
     @Override
     public String getUserAgent() {
         final StringBuilder sb = new StringBuilder();
         // Result shape, leading space included: " Exampleware <app name> <versionName>
         // rv:<versionCode> (<model>;<device>;<SDK level>)".
         sb.append(" Exampleware")
             .append(" ")
             .append(getAppContext().getString(ResourceIds.StringRes.StrAppName))
             .append(" ")
             .append(getAppContext().getVersionName())
             .append(" rv:")
             .append(getAppContext().getVersionCode())
             .append(" (")
             .append(Build.MODEL)
             .append(";")
             .append(Build.DEVICE)
             .append(";")
             .append(Build.VERSION.SDK_INT)
             .append(")");
         return sb.toString();
     }

     /**
      * Overridable so the app values can be supplied from another source.
      */
     protected BaseApplication getAppContext() {
         return BaseApplication.getInstance();
     }
}
