/*
 * Contract for sending a key request over a CmisConnection, storing keys in a CmisStorage, and
 * looking up keys, certificates and stores by a long role; the two name-and-id lookups take the
 * same inputs in opposite order.
 */
package com.talrania.android.utils.webservice;

import com.talrania.android.utils.cmis.CmisConnection;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.download.HttpException;

import org.json.JSONObject;

public interface KeyService {

    JSONObject sendRequest(CmisConnection client, long timeout) throws HttpException;

    boolean storeKey(CmisStorage store, String key, String key2, String key3, long keyId);

    String getKeyByNameAndId(String name, long role);

    String getKeyByIdAndName(long role, String name);

    String getPrivateKey(long role);

    String getCertificate(long role);

    String getTrustStore(long role);

    String getCertStore(long role);

    String getSignCertificate(long role);

}
