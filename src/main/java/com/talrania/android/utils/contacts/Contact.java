/*
 * Holds one address-book contact: an id, contact-level metadata, and lists of typed ContactItem
 * entries and photo URI strings. Both lists are created on the first add and skip duplicates. The
 * contact is filled by setter and add calls, then searched through matches, where a Matcher
 * decides how each field value is compared with a query. matchesIgnoreCase, matchesPartial and
 * equals with a String each supply one such rule. Ordering uses the display name, falling back to
 * the id, and equality between contacts uses the id alone.
 */
package com.talrania.android.utils.contacts;

import android.net.Uri;

import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.logging.Log2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Contact implements Serializable, Comparable {

    private static final Log2 LOGGER = Log2.getLogger(Contact.class);

    private long id;
    private String displayName = null;
    private String ringtone = null;
    private int timesContacted = 0;
    private long lastTimeContacted = -1;

    /**
     * Null until the first addItem call, and getItems returns that null to callers.
     */
    private List<ContactItem> items = null;
    private List<String> photoUris = null;

    public Contact(long id) {
        this.id = id;
    }

    /**
     * Compares ignoring case, using the id's decimal text when a display name is null; e.g. an
     * unnamed contact with id 42 compares as "42", so it sorts before a contact named "Anna".
     */
    public int compareByName(Contact o) {
        return ((displayName != null) ? displayName : String.valueOf(id)).compareToIgnoreCase((o.displayName != null) ? o.displayName : String.valueOf(o.id));
    }

    public long getId() {
        return id;
    }

    /**
     * Builds a new list of the items of that type in insertion order, or returns null, not an
     * empty list, when there are no items or none match.
     */
    public List<ContactItem> getItemsOfType(ContactItem.ItemType itemsType) {

        List<ContactItem> typeItems = null;

        if (items != null) {

            for (ContactItem item : items) {

                if (item.getType() == itemsType) {

                    if (typeItems == null) {

                        typeItems = new ArrayList<ContactItem>(3);
                    }

                    typeItems.add(item);
                }
            }
        }

        return typeItems;
    }

    public void setTimesContacted(int timesContacted) {
        this.timesContacted = timesContacted;
    }

    public void setLastTimeContacted(long lastTimeContacted) {
        this.lastTimeContacted = lastTimeContacted;
    }

    public void addPhotoUri(Uri uri) {
        addPhotoUrl(uri.toString());
    }

    /**
     * Duplicates are judged by ContactItem.equals, which compares type and label first: e.g. two
     * Phone items both labelled "Work" count as equal even with different numbers, so only the
     * first is kept.
     */
    public void addItem(ContactItem item) {

        if (items == null) {

            items = new ArrayList<ContactItem>(30);
        }

        if (!items.contains(item)) {

            items.add(item);
        }
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Receives the contact's field value as lookFor, the query as lookIn, and the field's item
     * type, which is null when the field is the contact's own display name.
     */
    public interface Matcher {

        boolean accept(String lookFor, String lookIn, ContactItem.ItemType itemType);
    }

    /**
     * Returns true at the first field the matcher accepts: first the contact display name, then
     * each item in insertion order. For a Name item the display, family, given and middle names
     * are tried in that order, and a null field is never passed to the matcher.
     */
    public boolean matches(Matcher matcher, String name) {

        if (this.displayName != null) {

            if (matcher.accept(this.displayName, name, null)) {

                return true;
            }
        }

        if (items != null && !items.isEmpty()) {

            for (ContactItem item : items) {

                // Relation and Website items have no case here, so they are never tested.
                switch (item.getType()) {

                    case Name:

                        ContactItem.NameItem nameItem = (ContactItem.NameItem) item;

                        //
                        // Display Name: Full name as displayed to the user.
                        //
                        if (nameItem.getDisplayName() != null) {

                            if (matcher.accept(nameItem.getDisplayName(), name, item.getType())) {

                                return true;
                            }
                        }

                        //
                        // Family Name: Last name.
                        //
                        if (nameItem.getFamilyName() != null) {

                            if (matcher.accept(nameItem.getFamilyName(), name, item.getType())) {

                                return true;
                            }
                        }

                        //
                        // Given Name: First name.
                        //
                        if (nameItem.getGivenName() != null) {

                            if (matcher.accept(nameItem.getGivenName(), name, item.getType())) {

                                return true;
                            }
                        }

                        //
                        // Middle Name.
                        //
                        if (nameItem.getMiddleName() != null) {

                            if (matcher.accept(nameItem.getMiddleName(), name, item.getType())) {

                                return true;
                            }
                        }
                        break;

                    case Address:
                    case Email:
                    case Im:
                    case NickName:
                    case Phone:
                    case Organization:
                    case Note:

                        if (item.getValue() != null) {

                            if (matcher.accept(item.getValue(), name, item.getType())) {

                                return true;
                            }
                        }

                        break;
                }
            }
        }

        return false;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setRingtone(String ringtone) {
        this.ringtone = ringtone;
    }

    public List<ContactItem> getItems() {
        return items;
    }

    public void addPhotoUrl(String photoUri) {

        if (photoUris == null) {

            photoUris = new ArrayList<String>(5);
        }

        if (!photoUris.contains(photoUri)) {

            photoUris.add(photoUri);
        }
    }

    public List<String> getPhotoUris() {
        return photoUris;
    }

    /**
     * Note values match when StringUtils.indexOfIgnoreCase(value, query) is non-negative; every
     * other field must equal the query ignoring case.
     */
    public boolean matchesIgnoreCase(String name) {

        return matches(
                new Matcher() {
                    @Override
                    public boolean accept(String lookFor, String lookIn, ContactItem.ItemType itemType) {

                        if (itemType != null && itemType == ContactItem.ItemType.Note) {

                            return StringUtils.indexOfIgnoreCase(lookFor, lookIn) >= 0;

                        } else {

                            return lookFor.equalsIgnoreCase(lookIn);
                        }
                    }
                },
                name);
    }

    /**
     * Applies the non-negative StringUtils.indexOfIgnoreCase test to every field type, not only to
     * notes.
     */
    public boolean matchesPartial(String name) {

        return matches(
                new Matcher() {
                    @Override
                    public boolean accept(String lookFor, String lookIn, ContactItem.ItemType itemType) {

                        return StringUtils.indexOfIgnoreCase(lookFor, lookIn) >= 0;
                    }
                },
                name);
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException when o is not a Contact.
        return compareByName((Contact) o);
    }

    /**
     * Another Contact is equal when the ids match. A String is equal when some field matches it
     * case-sensitively, and a Note value only has to contain it. Anything else is unequal.
     */
    @Override
    public boolean equals(Object o) {

        if (o != this) {

            if (o instanceof Contact) {

                return id == ((Contact) o).id;

            } else if (o instanceof String) {

                return matches(
                        new Matcher() {
                            @Override
                            public boolean accept(String lookFor, String lookIn, ContactItem.ItemType itemType) {

                                if (itemType != null && itemType == ContactItem.ItemType.Note) {

                                    // E.g. the note "call after 6" accepts the query "after".
                                    return lookFor.contains(lookIn);

                                } else {

                                    return lookFor.equals(lookIn);
                                }
                            }
                        },
                        (String) o);
            }

            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Casts the long id to int, dropping the high 32 bits; equal ids still give equal hashes,
        // as equals between Contacts needs.
        return (int) id;
    }

    @Override
    public String toString() {
        return ((displayName != null) ? displayName : String.valueOf(id));
    }
}
