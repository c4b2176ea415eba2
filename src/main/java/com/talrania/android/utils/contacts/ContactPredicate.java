/*
 * Defines a single test that decides whether a given contact is accepted.
 */
package com.talrania.android.utils.contacts;

public interface ContactPredicate {
    public boolean accept(final Contact contact);
}
