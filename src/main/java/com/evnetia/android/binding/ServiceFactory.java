/*
 * Supplies the crypto protocol's request factory: each createRequest call returns a new
 * SecureDocumentHandler for the given entry and timeout.
 */
package com.evnetia.android.binding;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cryptoservice.protocol.CryptoService;
import com.talrania.android.utils.cryptoservice.protocol.FscRequestFactory;

public class ServiceFactory implements FscRequestFactory {

    @Override
    public CryptoService createRequest(CmisEntry entry, long timeout) {
        return new SecureDocumentHandler(entry, timeout);
    }
}
