/*
 * Configures this client application: it supplies the start address string and names
 * StorageProvider as its documents provider class.
 */
package com.evnetia.android.cmis.folio_cloud;

import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.folio_cloud.storageprovider.StorageProvider;

public class FolioCloudApp extends CmisClientApp {

    @Override
    public String getStartUrl() {
        return "com.evnetia.android.cmis.folio_cloud.worklist"; //$NON-NLS-1$
    }

    @Override
    public Class<? extends StorageProvider> getDocumentsProviderClass() {
        return StorageProvider.class;
    }

}
