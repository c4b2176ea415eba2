/*
 * Gives web service jobs their CmisStorage through getStore() and checks a calling Job's access
 * against a time limit or a time range.
 */
package com.talrania.android.utils.webservice;

import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.job.Job;

public interface CertificateSource {

    CmisStorage getStore();

    boolean checkAccess(Job caller, long validUntil);

    boolean checkAccessInRange(Job caller, long validFrom, long validTill);

}
