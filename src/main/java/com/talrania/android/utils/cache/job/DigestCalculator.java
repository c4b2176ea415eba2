package com.talrania.android.utils.cache.job;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.download.HttpException;

/**
 * Computes a string representation of the content of a document.
 */
public interface DigestCalculator
{
	/**
	 * Returns text standing for the entry's content; FileDigestCalculator returns null when no
	 * local file exists.
	 */
	String computeDigest (CmisStorage storage, CmisEntry doc, long now) throws HttpException, IOException, NoSuchAlgorithmException;
}
