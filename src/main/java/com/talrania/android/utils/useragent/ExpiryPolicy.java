/*
 * Declares one check of whether an entry counts as expired at time now.
 */
package com.talrania.android.utils.useragent;

import com.talrania.android.utils.cmis.document.CmisEntry;

/**
 *
 * policy for expiring documents.
 *
 */
public interface ExpiryPolicy {

	boolean isExpired(CmisEntry entry, long now);

}
