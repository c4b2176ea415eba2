/*
 * Single-method factory that turns a CmisEntry and an update-before time into a CryptoService.
 */
package com.talrania.android.utils.cryptoservice.protocol;

import com.talrania.android.utils.cmis.document.CmisEntry;

public interface FscRequestFactory {
	CryptoService createRequest(CmisEntry request, long updateBefore);
}
