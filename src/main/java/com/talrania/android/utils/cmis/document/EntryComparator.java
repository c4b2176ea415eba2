/*
 * Sorts entries by first putting CmisItem instances ahead of other entries unless mixed is set,
 * then comparing on the field chosen at construction. The descending flag flips only the sign of
 * that field result.
 */
package com.talrania.android.utils.cmis.document;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders entries for the lists: folders before documents (unless mixed), then by the chosen
 * field (BY_NAME, case-insensitive; BY_DATE, the latest date; BY_TYPE, the type name, then
 * the name), ascending or descending.
 */
public class EntryComparator implements Comparator<CmisEntry> {

    public static final int BY_NAME = 0;
    public static final int BY_DATE = 1;
    public static final int BY_TYPE = 2;

    private final int field;
    private final boolean descending;
    private final boolean mixed;

    public EntryComparator(int field, boolean descending, boolean mixed) {
        this.field = field;
        this.descending = descending;
        this.mixed = mixed;
    }

    @Override
    public int compare(CmisEntry a, CmisEntry b) {
        // The group test returns before the field comparison, so descending never moves CmisItem
        // instances behind the others.
        if (!mixed) {
            boolean folderA = a instanceof CmisItem;
            boolean folderB = b instanceof CmisItem;
            if (folderA != folderB) {
                return folderA ? -1 : 1;
            }
        }
        int result;
        switch (field) {
            case BY_DATE:
                result = compareDates(a.getLatestDate(), b.getLatestDate());
                break;
            case BY_TYPE:
                result = compareNames(a.getTypeName(), b.getTypeName());
                if (result == 0) {
                    result = compareNames(a.getName(), b.getName());
                }
                break;
            // Any field value other than BY_DATE or BY_TYPE falls back to name order.
            default:
                result = compareNames(a.getName(), b.getName());
                break;
        }
        return descending ? -result : result;
    }

    private static int compareNames(String a, String b) {
        // Null names compare as empty, so they sort before any non-empty name in ascending order.
        return (a != null ? a : "").compareToIgnoreCase(b != null ? b : "");
    }

    private static int compareDates(Date a, Date b) {
        if (a == null || b == null) {
            // A null date sorts before any set date, and two nulls compare equal.
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        return a.compareTo(b);
    }
}
