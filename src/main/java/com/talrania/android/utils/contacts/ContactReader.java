/*
 * Reads the Android contacts provider into Contact objects and fetches their photos. queryContacts
 * requests Data rows, optionally filtered by a selection and sorted by contact id, and walks the
 * cursor once. Consecutive rows with the same CONTACT_ID are merged into one Contact, and each
 * row's MIME type decides which ContactItem subclass is built from the DATA columns. A finished
 * contact is kept only if it passes the type filter and the optional predicate. Photo rows yield
 * content URIs that loadPhoto later queries for image bytes, and decodePhoto turns those bytes
 * into a Bitmap.
 */
package com.talrania.android.utils.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import com.talrania.android.utils.common.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactReader {

    private final ContentResolver resolver;

    /**
     * Target density handed to BitmapFactory in decodePhoto; set to 48 by the constructor and not
     * changed elsewhere in this class.
     */
    private int photoDensity;

    public ContactReader(Context context) {

        this.resolver = context.getContentResolver();

        photoDensity = 48;
    }

    /**
     * Linear scan using enum equals; returns false for an empty array.
     */
    private boolean containsType(ContactItem.ItemType[] types, ContactItem.ItemType type) {

        for (ContactItem.ItemType iType : types) {

            if (iType.equals(type)) {

                return true;
            }
        }

        return false;
    }

    /**
     * Loads all contacts with no selection; the type filter, the predicate and the null result
     * follow queryContacts.
     */
    public List<Contact> loadContacts(ContactPredicate predicate, ContactItem.ItemType[] types) {
        return queryContacts(null, null, predicate, types);
    }

    /**
     * selection and selectionArgs go to ContentResolver.query unchanged and filter Data rows, not
     * whole contacts, so a contact is built only from the rows that pass. With types null every
     * item type is read. Otherwise only the listed types become items, and a contact left with no
     * items is dropped. Returns null when the query gives no cursor or no rows, and otherwise a
     * list, possibly empty, in ascending contact-id order.
     */
    public List<Contact> queryContacts(String selection, String [] selectionArgs, ContactPredicate predicate, ContactItem.ItemType[] types) {

        Cursor cursor = null;

        try {

            // Sorting by CONTACT_ID keeps all rows of one contact adjacent, which the loop below
            // depends on to finish a contact when the id changes.
            cursor = resolver.query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[] {
                            ContactsContract.Data._ID,
                            ContactsContract.Data.CONTACT_ID,
                            ContactsContract.Data.DISPLAY_NAME,
                            ContactsContract.Data.CUSTOM_RINGTONE,
                            ContactsContract.Data.TIMES_CONTACTED,
                            ContactsContract.Data.LAST_TIME_CONTACTED,
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.Data.DATA1,
                            ContactsContract.Data.DATA2,
                            ContactsContract.Data.DATA3,
                            ContactsContract.Data.DATA4,
                            ContactsContract.Data.DATA5,
                            ContactsContract.Data.DATA6,
                            ContactsContract.Data.DATA7,
                            ContactsContract.Data.DATA8,
                            ContactsContract.Data.DATA9,
                            ContactsContract.Data.DATA10
                    }, 
                    selection, 
                    selectionArgs,
                    ContactsContract.Data.CONTACT_ID);

            if (cursor != null && cursor.moveToFirst()) {

                // Initial capacity assumes about three Data rows per contact; the list still grows
                // as needed, and fewer than three rows give capacity 0.
                List<Contact> contacts = new ArrayList<Contact>(cursor.getCount() / 3);

                Contact contact = null;

                // True only for a contact created during this walk; a contact found again in the
                // list is filled in but not added a second time.
                boolean acceptable = false;

                // Column indexes are looked up once, outside the row loop.
                int colId = cursor.getColumnIndex(ContactsContract.Data._ID);
                int colContactId = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                int colDisplayName = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
                int colCustomRingtone = cursor.getColumnIndex(ContactsContract.Data.CUSTOM_RINGTONE);
                int colTimesContacted = cursor.getColumnIndex(ContactsContract.Data.TIMES_CONTACTED);
                int colLastTimeContacted = cursor.getColumnIndex(ContactsContract.Data.LAST_TIME_CONTACTED);

                int colMimeType = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
                int colData1 = cursor.getColumnIndex(ContactsContract.Data.DATA1);
                int colData2 = cursor.getColumnIndex(ContactsContract.Data.DATA2);
                int colData3 = cursor.getColumnIndex(ContactsContract.Data.DATA3);
                int colData4 = cursor.getColumnIndex(ContactsContract.Data.DATA4);
                int colData5 = cursor.getColumnIndex(ContactsContract.Data.DATA5);
                int colData6 = cursor.getColumnIndex(ContactsContract.Data.DATA6);
                int colData7 = cursor.getColumnIndex(ContactsContract.Data.DATA7);
                int colData8 = cursor.getColumnIndex(ContactsContract.Data.DATA8);
                int colData9 = cursor.getColumnIndex(ContactsContract.Data.DATA9);
                int colData10 = cursor.getColumnIndex(ContactsContract.Data.DATA10);

                // Each flag is computed once so that each row only tests a boolean. A false flag
                // lets rows of that MIME type pass every branch and add nothing.
                boolean typePhones = types == null || containsType(types, ContactItem.ItemType.Phone);
                boolean typeEmails = types == null || containsType(types, ContactItem.ItemType.Email);
                boolean typeAddresses = types == null || containsType(types, ContactItem.ItemType.Address);
                boolean typeIms = types == null || containsType(types, ContactItem.ItemType.Im);
                boolean typeNames = types == null || containsType(types, ContactItem.ItemType.Name);
                boolean typeNickNames = types == null || containsType(types, ContactItem.ItemType.NickName);
                boolean typeNotes = types == null || containsType(types, ContactItem.ItemType.Note);
                boolean typeOrganizations = types == null || containsType(types, ContactItem.ItemType.Organization);
                boolean typeRelations = types == null || containsType(types, ContactItem.ItemType.Relation);
                boolean typeWebsites = types == null || containsType(types, ContactItem.ItemType.Website);

                do {

                    long currentId = cursor.getLong(colContactId);

                    // A new contact id means the previous contact is complete and has to be
                    // flushed before the next one starts.
                    if (contact == null || contact.getId() != currentId) {

                        //
                        // Save the previous contact, if it is a new one.
                        //

                        if (acceptable && contact != null) {

                            // If we are dealing with a predicate and the filtered
                            // types are NOT matched, we have to drop the contact!

                            if (types == null || contact.getItems() != null) {

                                // The predicate sees the fully built contact, with every item read
                                // for it.
                                if (predicate == null || predicate.accept(contact)) {

                                    contacts.add(contact);
                                }
                            }
                        }

                        // Reset before the lookup so that, when nothing is found, contact stays
                        // null and a new one is created below.
                        contact = null;
                        acceptable = false;

                        //
                        // Does this contact exist already?
                        //

                        for (Contact existing : contacts) {

                            // Linear search over contacts already kept. With rows sorted by id it
                            // normally finds nothing, but if an id comes back its rows are added
                            // to the kept object.
                            if (existing.getId() == currentId) {

                                contact = existing;
                                break;
                            }
                        }

                        if (contact == null) {

                            contact = new Contact(currentId);
                            // Only a new contact is marked for saving; a reused one is already in
                            // the list.
                            acceptable = true;
                        }
                    }

                    //
                    // Update all metadata with current values!
                    //

                    contact.setDisplayName(cursor.getString(colDisplayName));
                    // Contact-level columns repeat on every row of a contact, so rewriting them on
                    // each row leaves the last row's values.
                    contact.setRingtone(cursor.getString(colCustomRingtone));

                    contact.setTimesContacted(cursor.getInt(colTimesContacted));
                    contact.setLastTimeContacted(cursor.getLong(colLastTimeContacted));

                    //
                    // Single out actual contact items based on the mimetype.
                    //

                    String mimetype = cursor.getString(colMimeType);

                    // A row with a null MIME type still updates the metadata above but adds no
                    // item.
                    if (mimetype != null) {

                        // Every item branch skips a row whose DATA1 is null or empty by
                        // StringUtils.isNullOrEmpty, so blank entries never become items.
                        if (typePhones && mimetype.equals(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {

                            String number = cursor.getString(colData1);

                            if (!StringUtils.isNullOrEmpty(number)) {

                                contact.addItem(
                                        new ContactItem.PhoneItem(
                                                cursor.getString(colData3), // Label
                                                number, // Value...
                                                cursor.getInt(colData2))); // Subtype
                            }

                        } else if (typeEmails && mimetype.equals(CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {

                            String address = cursor.getString(colData1);

                            if (!StringUtils.isNullOrEmpty(address)) {

                                contact.addItem(
                                        new ContactItem.EmailItem(
                                                cursor.getString(colData3), // Label
                                                address, // Value...
                                                cursor.getInt(colData2))); // Subtype
                            }

                        } else if (typeIms && mimetype.equals(CommonDataKinds.Im.CONTENT_ITEM_TYPE)) {

                            String username = cursor.getString(colData1);

                            if (!StringUtils.isNullOrEmpty(username)) {

                                String protocol = cursor.getString(colData5);

                                // DATA5 is read as text, so PROTOCOL_CUSTOM is compared as its
                                // decimal string; when the protocol is null or custom, DATA6
                                // supplies the custom protocol name.
                                if (protocol == null || protocol.equals(String.valueOf(CommonDataKinds.Im.PROTOCOL_CUSTOM))) {

                                    protocol = cursor.getString(colData6);
                                }

                                contact.addItem(
                                        new ContactItem.ImItem(
                                                cursor.getString(colData3), // Label
                                                username, // Value...
                                                cursor.getInt(colData2), // Subtype
                                                protocol)); // Protocol
                            }

                        } else if (typeNickNames && mimetype.equals(CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)) {

                            String nickname = cursor.getString(colData1);

                            if (!StringUtils.isNullOrEmpty(nickname)) {

                                contact.addItem(
                                        new ContactItem.NickNameItem(
                                                cursor.getString(colData3), // Label
                                                nickname, // Value...
                                                cursor.getInt(colData2))); // Subtype
                            }

                        } else if (typeNotes && mimetype.equals(CommonDataKinds.Note.CONTENT_ITEM_TYPE)) {

                            String note = cursor.getString(colData1);

                            if (!StringUtils.isNullOrEmpty(note)) {

                                contact.addItem(
                                        new ContactItem.NoteItem(note)); // Value...
                            }

                        } else if (typeOrganizations && mimetype.equals(CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {

                            String organization = cursor.getString(colData1);

                            if (!StringUtils.isNullOrEmpty(organization)) {

                                contact.addItem(
                                        new ContactItem.OrganizationItem(
                                                cursor.getString(colData3), // Label
                                                organization, // Value...
                                                cursor.getInt(colData2), // Subtype
                                                cursor.getString(colData4), // Title
                                                cursor.getString(colData5), // Department
                                                cursor.getString(colData9), // Location
                                                cursor.getString(colData6))); // Description
                            }

                        } else if (typeRelations && mimetype.equals(CommonDataKinds.Relation.CONTENT_ITEM_TYPE)) {

                            String name = cursor.getString(colData1);

                            if (!StringUtils.isNullOrEmpty(name)) {

                                contact.addItem(
                                        new ContactItem.RelationItem(
                                                cursor.getString(colData3), // Label
                                                name, // Value...
                                                cursor.getInt(colData2))); // Subtype
                            }

                        } else if (typeNames && mimetype.equals(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {

                            // For structured names DATA1 is the display name; a row without one is
                            // skipped even when its name parts are set.
                            String name = cursor.getString(colData1);

                            if (!StringUtils.isNullOrEmpty(name)) {

                                contact.addItem(
                                        new ContactItem.NameItem(
                                                cursor.getString(colData1), // Display name
                                                cursor.getString(colData2), // Given (first) name
                                                cursor.getString(colData3), // Family (last) name
                                                cursor.getString(colData4), // Prefix
                                                cursor.getString(colData5), // Middle
                                                cursor.getString(colData6))); // Suffix
                            }

                        } else if (typeAddresses && mimetype.equals(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {

                            String address = cursor.getString(colData1);

                            if (!StringUtils.isNullOrEmpty(address)) {

                                contact.addItem(
                                        new ContactItem.AddressItem(
                                                cursor.getString(colData3), // Label
                                                address, // Value (formatted address)...
                                                cursor.getInt(colData2), // Subtype
                                                cursor.getString(colData4), // Street
                                                cursor.getString(colData5), // P.O. Box
                                                cursor.getString(colData6), // Neighborhood
                                                cursor.getString(colData7), // City
                                                cursor.getString(colData8), // Region
                                                cursor.getString(colData9), // Postcode
                                                cursor.getString(colData10))); // Country
                            }

                        } else if (typeWebsites && mimetype.equals(CommonDataKinds.Website.CONTENT_ITEM_TYPE)) {

                            String url = cursor.getString(colData1);

                            if (!StringUtils.isNullOrEmpty(url)) {

                                contact.addItem(
                                        new ContactItem.WebsiteItem(
                                                cursor.getString(colData3), // Label
                                                url, // URL...
                                                cursor.getInt(colData2))); // Subtype
                            }

                        } else if (mimetype.equals(CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {

                            // Photo rows are read whatever types holds, since no flag gates them.
                            // The URI points at this Data row by its _ID, ready for loadPhoto.
                            // Photos are not items, so a contact with only photos still fails the
                            // type filter when types is set.
                            contact.addPhotoUri(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, cursor.getLong(colId)));
                        }
                    }

                } while(cursor.moveToNext());

                //
                // Make sure we add the last contact into the list!
                //

                if (contact != null && acceptable) {

                    // If we are dealing with a predicate and the filtered
                    // types are NOT matched, we have to drop the contact!

                    if (types == null || contact.getItems() != null) {

                        // Same type and predicate test as the flush inside the loop.
                        if (predicate == null || predicate.accept(contact)) {

                            contacts.add(contact);
                        }
                    }
                }

                return contacts;
            }

            // Reached when the cursor is null or has no rows; callers get null, not an empty list.
            return null;

        } finally {

            // The finally block closes the cursor on every path, including exceptions thrown by
            // the query, by item building or by the predicate.
            if (cursor != null) {

                cursor.close();
            }
        }
    }

    /**
     * Queries the given photo Data URI for the PHOTO blob column and returns the first row's
     * bytes. Returns null when there is no cursor or no row, and returns what getBlob gives for a
     * row without a stored blob.
     */
    public byte[] loadPhoto(Uri uri) {

        Cursor cursor = null;

        try {

            cursor = resolver.query(
                    uri,
                    new String[] {
                            CommonDataKinds.Photo.PHOTO // .data15
                    },
                    null,
                    null,
                    null);

            if (cursor == null) {

                return null;
            }

            if (!cursor.moveToFirst()) {

                return null;
            }

            // Index 0 is PHOTO, the only column requested.
            return cursor.getBlob(0);

        } finally {

            if (cursor != null) {

                cursor.close();
            }
        }
    }

    /**
     * Returns null when loadPhoto finds no bytes or BitmapFactory cannot decode them.
     */
    public Bitmap decodePhoto(Uri uri) {

        Bitmap bitmap = null;

        byte [] bytes = loadPhoto(uri);

        if (bytes != null) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Density comes from the photoDensity field, 48 as set by the constructor.
            options.inTargetDensity = photoDensity;
            options.inPurgeable = true;

            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        }

        return bitmap;
    }
}
