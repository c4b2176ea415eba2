/*
 * Models one typed entry of a contact, such as a phone number or a postal address, as an ItemType
 * plus a label and a value. Nested subclasses fix the type and keep extra fields. Equality and
 * hashing use the type and the label, and fall back to the value only when both labels are null.
 * Contact.addItem relies on that rule to drop duplicates. Every compareTo orders items by ItemType
 * declaration order, so sorting groups items by type.
 */
package com.talrania.android.utils.contacts;

import java.io.Serializable;

public class ContactItem implements Serializable, Comparable {

    /**
     * Declaration order is the sort order used by compareByType: Phone first, Website last.
     */
    public enum ItemType implements Serializable {
        Phone,
        Email,
        Im,
        NickName,
        Note,
        Organization,
        Relation,
        Name,
        Address,
        Website
    }

    private final ItemType type;
    private final String label;
    private final String value;

    public ContactItem(ItemType type, String label, String value) {
        this.type = type;
        this.label = label;
        this.value = value;
    }

    /**
     * Compares enum ordinals; e.g. a Phone (ordinal 0) sorts before an Address (ordinal 8), and
     * two items of the same type compare as 0 whatever their values.
     */
    public int compareByType(ContactItem o) {
        return this.type.compareTo(o.type);
    }

    public ItemType getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    /**
     * Throws ClassCastException when o is not a ContactItem.
     */
    @Override
    public int compareTo(Object o) {
        return compareByType((ContactItem) o);
    }

    public static class EmailItem extends ContactItem implements Serializable {

        private final int subtype;

        public EmailItem(String label, String value, int subtype) {

            super(ItemType.Email, label, value);

            this.subtype = subtype;
        }

        @Override
        public int compareTo(Object o) {
            return compareByType((ContactItem) o);
        }
    }

    public static class PhoneItem extends ContactItem implements Serializable {

        private final int subtype;

        public PhoneItem(String label, String value, int subtype) {

            super(ItemType.Phone, label, value);

            this.subtype = subtype;
        }

        @Override
        public int compareTo(Object o) {
            return compareByType((ContactItem) o);
        }
    }

    public static class ImItem extends ContactItem implements Serializable {

        private final int subtype;
        /**
         * Holds DATA5 from ContactReader, or DATA6 when DATA5 is null or the custom protocol code.
         */
        private final String protocol;

        public ImItem(String label, String value, int subtype, String protocol) {

            super(ItemType.Im, label, value);

            this.subtype = subtype;
            this.protocol = protocol;
        }

        @Override
        public int compareTo(Object o) {
            return compareByType((ContactItem) o);
        }
    }

    public static class NickNameItem extends ContactItem implements Serializable {

        private final int subtype;

        public NickNameItem(String label, String value, int subtype) {

            super(ItemType.NickName, label, value);

            this.subtype = subtype;
        }

        /**
         * Reports the value as the label. equals, hashCode and toString still read the stored
         * label field, so this override does not change equality.
         */
        @Override
        public String getLabel() {
            return getValue();
        }

        @Override
        public int compareTo(Object o) {
            return compareByType((ContactItem) o);
        }
    }

    /**
     * Always has a null label, so two notes are equal only when both values are non-null and
     * identical.
     */
    public static class NoteItem extends ContactItem implements Serializable {

        public NoteItem(String value) {

            super(ItemType.Note, null, value);
        }

        @Override
        public int compareTo(Object o) {
            return compareByType((ContactItem) o);
        }
    }

    public static class OrganizationItem extends ContactItem implements Serializable {

        private final int subtype;

        private final String title;
        private final String department;
        private final String officeLocation;
        private final String jobDescription;

        public OrganizationItem(
                String label,
                String displayName,
                int subtype,
                String title,
                String department,
                String officeLocation,
                String jobDescription) {

            // The organization name becomes the value, which is what Contact matching and toString
            // see.
            super(ItemType.Organization, label, displayName);

            this.subtype = subtype;

            this.title = title;
            this.department = department;
            this.officeLocation = officeLocation;
            this.jobDescription = jobDescription;
        }

        @Override
        public int compareTo(Object o) {
            return compareByType((ContactItem) o);
        }
    }

    public static class RelationItem extends ContactItem implements Serializable {

        private final int subtype;

        public RelationItem(String label, String name, int subtype) {

            super(ItemType.Relation, label, name);

            this.subtype = subtype;
        }

        /**
         * Same substitution as NickNameItem: getLabel returns the related name, while equality
         * still uses the stored label.
         */
        @Override
        public String getLabel() {
            return getValue();
        }

        @Override
        public int compareTo(Object o) {
            return compareByType((ContactItem) o);
        }
    }

    /**
     * Reuses the base fields: the label holds the display name and the value holds the family
     * name. So two Name items with the same non-null display name are equal whatever their other
     * parts are.
     */
    public static class NameItem extends ContactItem implements Serializable {

        private final String givenName;
        private final String prefix;
        private final String middleName;
        private final String suffix;

        public NameItem(
                String displayName,
                String givenName,
                String familyName,
                String prefix,
                String middleName,
                String suffix) {

            super(ItemType.Name, displayName, familyName);

            this.givenName = givenName;
            this.prefix = prefix;
            this.middleName = middleName;
            this.suffix = suffix;
        }

        @Override
        public int compareTo(Object o) {
            return compareByType((ContactItem) o);
        }

        /**
         * Reads the base label, where the constructor stored the display name.
         */
        public String getDisplayName() {
            return getLabel();
        }

        public String getGivenName() {
            return givenName;
        }

        public String getFamilyName() {
            return getValue();
        }

        public String getMiddleName() {
            return middleName;
        }
    }

    /**
     * The formatted address is the value; the separate parts are only stored and do not take part
     * in equals or in Contact matching.
     */
    public static class AddressItem extends ContactItem implements Serializable {

        private final int subtype;

        private final String street;
        private final String poBox;
        private final String neighborhood;
        private final String city;
        private final String region;
        private final String postcode;
        private final String country;

        public AddressItem(
                String label,
                String formattedAddress,
                int subtype,
                String street,
                String poBox,
                String neighborhood,
                String city,
                String region,
                String postcode,
                String country) {

            super(ItemType.Address, label, formattedAddress);

            this.subtype = subtype;

            this.street = street;
            this.poBox = poBox;
            this.neighborhood = neighborhood;
            this.city = city;
            this.region = region;
            this.postcode = postcode;
            this.country = country;
        }

        @Override
        public int compareTo(Object o) {
            return compareByType((ContactItem) o);
        }
    }

    public static class WebsiteItem extends ContactItem implements Serializable {

        private final int subtype;

        public WebsiteItem(String label, String value, int subtype) {

            super(ItemType.Website, label, value);

            this.subtype = subtype;
        }

        @Override
        public int compareTo(Object o) {
            return compareByType((ContactItem) o);
        }
    }

    /**
     * Requires the same type. If both labels are null, the values decide, and both must be
     * non-null, so two null-label items with null values are unequal. If both labels are set, only
     * the labels decide. A label on one side only means unequal. E.g. NoteItem("a") equals
     * NoteItem("a"), and a PhoneItem "Home"/"1" equals a PhoneItem "Home"/"2".
     */
    @Override
    public boolean equals(Object o) {

        if (o != this) {

            if (o instanceof ContactItem) {

                ContactItem item = (ContactItem) o;

                if (this.type.equals(item.type)) {

                    if (this.label == null && item.label == null) {

                        if (this.value != null && item.value != null) {

                            return this.value.equals(item.value);
                        }

                        return false;

                    }

                    if (this.label != null && item.label != null) {

                        return this.label.equals(item.label);
                    }

                    return false;
                }
            }

            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Uses only type and label, which agrees with equals: items equal by label share both, and
        // items equal by value have null labels and so hash by type alone.
        return this.type.hashCode() ^ ((this.label != null) ? this.label.hashCode() : 0);
    }

    @Override
    public String toString() {
        // E.g. a PhoneItem labelled "Home" with value "555" prints as "PhoneItem [Phone] Home =
        // 555"; a null label drops the "label = " part.
        return getClass().getSimpleName() + " [" + this.type + "] " + ((this.label != null) ? this.label + " = " : "") + this.value;
    }
}
