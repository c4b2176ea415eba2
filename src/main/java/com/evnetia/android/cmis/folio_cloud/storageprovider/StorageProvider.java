/*
 * Declares a documents provider that adds nothing to BaseDocumentsProvider.
 */
package com.evnetia.android.cmis.folio_cloud.storageprovider;

import com.evnetia.android.cmis.client.loading.BaseDocumentsProvider;

public class StorageProvider extends BaseDocumentsProvider {
}
