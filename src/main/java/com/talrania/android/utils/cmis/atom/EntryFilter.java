/*
 * Predicate with one method that decides whether a progress event matches.
 */
package com.talrania.android.utils.cmis.atom;

import com.talrania.android.utils.cmis.event.ProgressEvent;

public interface EntryFilter {
    boolean matches(ProgressEvent entry);
}
