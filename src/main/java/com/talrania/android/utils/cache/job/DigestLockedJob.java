package com.talrania.android.utils.cache.job;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cryptoservice.protocol.CryptoService;

/**
 * The default upload job: the upload runs while the entry is held, in memory and, for an entry
 * that already has a server id, on the server (see UploadJob.acquireEntry).
 */
public class DigestLockedJob extends UploadJob2 {

  public DigestLockedJob(CmisStorage manager, CmisItem parent, DocumentItem document, String label, Object content,
      int versioningState, boolean noConditional, CryptoService crypto, long now, CmisEventListener listener) {
    super(manager, parent, document, label, content, versioningState, noConditional, crypto, now, listener);
  }//end-ctor

  @Override
  protected boolean doWork() throws RepositoryException, IOException, InterruptedException, ParserConfigurationException {
    if (isCancelled()) {
      return true;
    }//end if
    acquireEntry();
    try {
      return super.doWork();
    }//end try
    finally {
      releaseEntry(0L);
    }//end finally
  }//end-method
}//end:class
