package com.talrania.android.utils.common;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings({"WeakerAccess", "unused", "SameParameterValue"})
public abstract class StringUtils {

    /**
     * Constants of all hexadecimal digits
     */
    private static final char[] HEX_DIGITS = new char[] {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e', 'f'
    };

    /**
     * Case insensitive index of {@code toFind} in {@code s} starting at {@code offset}, or -1
     */
    public static int indexOfIgnoreCase(String s, String toFind, int offset) {
        // Null or empty input on either side gives -1, even for an empty search string that
        // String.indexOf would find at offset. A negative offset throws from charAt.
        if(!isNullOrEmpty(toFind) && !isNullOrEmpty(s)) {
            char fc = Character.toUpperCase(toFind.charAt(0));
            // stop is the last start position where toFind still fits. For example, ("Hello",
            // "LL") tries 0..3 and returns 2.
            int stop = s.length() - toFind.length();
            int pos = offset;
            while (pos <= stop) {
                if (Character.toUpperCase(s.charAt(pos)) == fc) {
                    boolean found = true;
                    for(int i = 1; i < toFind.length(); i++) {
                        if(pos + i >= s.length()
                                || Character.toUpperCase(s.charAt(pos + i))
                                != Character.toUpperCase(toFind.charAt(i))) {
                            found = false;
                            break;
                        }
                    }
                    if(found) {
                        return pos;
                    }
                }
                pos++;
            }
        }

        return -1;
    }

    public static int indexOfIgnoreCase(String s, String toFind) {
        return indexOfIgnoreCase(s, toFind, 0);
    }

    /**
     * Inserts the separator into runs of characters without a separator, counting
     * the current character before the check
     */
    public static CharSequence insertSeparatorEvery(CharSequence s, int n, char separator) {
        // Input shorter than n comes back as the same instance. A separator already in the input
        // resets the run count.
        CharSequence result = s;
        if(s.length() >= n) {
            final int separatorOffset = s.length() / n;
            StringBuilder sb = new StringBuilder(s.length() + separatorOffset);
            for (int i = 0, consecutiveChars = 0; i < s.length(); i++) {
                consecutiveChars++;
                char c = s.charAt(i);

                if (c == separator) {
                    consecutiveChars = 0;
                }

                if (consecutiveChars > n) {
                    sb.append(separator);
                    consecutiveChars = 1;
                }

                sb.append(c);
            }

            result = sb;
        }

        return result;
    }


    /**
     * Replaces every occurrence of {@code c} in {@code s} with {@code with}
     */
    public static CharSequence replaceAllChars(String s, char c, CharSequence with) {
        CharSequence result = s;
        // Without any occurrence, the input string itself is returned.
        int idx = s.indexOf(c);
        if(idx >= 0) {
            StringBuilder sb = new StringBuilder(s.length() + 10 * with.length());

            if(idx > 0) {
                sb.append(s, 0, idx);
                sb.append(with);
            }
            else { // leading c's that we can ignore
                sb.append(with);
            }

            int c0Idx = idx;
            // The pre-increment steps past the previous match before each search. It also runs on
            // the final failed search, so c0Idx ends just past the last match. For example, "a++b"
            // with "%20" gives "a%20%20b".
            while ((idx = s.indexOf(c, ++c0Idx)) >= 0) {
                if(idx > c0Idx) {
                    sb.append(s, c0Idx, idx);
                }

                sb.append(with);
                c0Idx = idx;
            }

            // c0Idx already points past the last occurrence
            if(c0Idx < s.length()) {
                sb.append(s, c0Idx, s.length());
            }

            result = sb;
        }

        return result;
    }


    // Cuts rather than rounds: 2.999f with 2 decimals gives "2.99", or "2,99" with truncate false.
    // Zero decimals drops the fraction.
    public static String formatFloat(float number, int decimals, boolean truncate) {
        String numberAsString = String.valueOf(number);

        return trimTrailingZeros(numberAsString, decimals, truncate);
    }


    /**
     * Slightly convenience method to turn an array into a string and print it as [..]
     *
     * @param array the array object to print; Object[], int[] and char[] arrays are joined,
     *              anything else prints as empty brackets
     * @return the array printed in square parenthesis
     */
    public static String arrayToString(Object array) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        if(array instanceof Object[]) {
            sb.append(StringUtils.joinObjects(((Object[]) array)));
        }
        else if(array instanceof int[]) {
            sb.append(StringUtils.joinInts(((int[]) array)));
        }
        else if(array instanceof char[]) {
            sb.append(StringUtils.joinChars(((char[]) array)));
        }
        sb.append("]");

        return sb.toString();
    }



    /**
     * Cuts the number to the given decimals and drops trailing zeros; without truncate
     * the decimal point is written as ','
     */
    private static String trimTrailingZeros(String numberAsString, int decimals, boolean truncate) {
        String result = numberAsString;
        int dotIdx = result.lastIndexOf('.');
        if (dotIdx >= 0) {
            if (decimals != 0) {
                // Keeps at most dotIdx + decimals + 1 characters: "3.14159" with 2 decimals keeps
                // 4, giving "3.14".
                int newLength = Math.min(result.length(), dotIdx + decimals + 1);
                for (int i = newLength - 1; i > dotIdx; i--) {
                    if (result.charAt(i) != '0') {
                        newLength = i + 1;
                        break;
                    }
                    newLength = i;
                }

                if (newLength == dotIdx + 1) { // a dot without number?
                    result = result.substring(0, newLength - 1);
                }
                else {
                    if (truncate) {
                        result = result.substring(0, newLength);
                    }
                    else {
                        result = result.substring(0, dotIdx) + "," + result.substring(dotIdx + 1, newLength);
                    }
                }
            }
            else {
                result = result.substring(0, dotIdx);
            }
        }

        return result;
    }


    public static String toLower(String string, boolean system) {
        // Locale.US keeps results independent of the device locale, whose case mapping can differ,
        // as with the Turkish dotted and dotless i.
        return string == null ? null : string.toLowerCase(system ? Locale.getDefault() : Locale.US);
    }


    /**
     * Formats a map with aligned values.
     *
     * @param map        map to format
     * @param alignValue if 'true', align the values of the map
     * @param sorted     if 'true', print the entries sorted by their (string) keys
     * @return line-separated string like 'key = value'
     */
    public static String mapToString(Map<?, ?> map, boolean alignValue, boolean sorted) {
        StringBuilder sb = new StringBuilder();

        int padding = 0;
        if (alignValue) {
            int maxLength = 0;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                try {
                    Object key = entry.getKey();
                    // padding is the longest key string. Keys whose toString fails are left out of
                    // that measure.
                    maxLength = key == null ? maxLength : Math.max(maxLength, key.toString().length());
                }
                catch (Exception e) {

                }
            }
            padding = maxLength;
        }

        if (sorted) {
            try {
                // The cast is unchecked, so sorting works only for String keys. Any exception
                // silently ends the sorted listing, keeping the lines appended so far.
                for (String key : sortedCopy((Collection<String>) (Collection<?>) map.keySet())) {
                    sb = appendEntry(sb, key, map.get(key), padding);
                }
            }
            catch (Exception e) {

            }
        }
        else {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                sb = appendEntry(sb, entry.getKey(), entry.getValue(), padding);
            }
        }

        return sb.toString();
    }

    public static String bytesToHex(byte[] data) {
        return bytesToHex(data, 0, data.length);
    }

    public static String bytesToHex(byte[] data, int start, int len) {
        // Writes two lowercase digits per byte, and start..start + len must lie inside data. For
        // example, {0x0f, (byte) 0xa0} gives "0fa0".
        StringBuilder sb = new StringBuilder(2 * len);
        int end = start + len;
        for(int i = start; i < end; i++) {
            appendHexByte(data[i], sb);
        }

        return sb.toString();
    }

    // Joins with ", "; a null array gives an empty string.
    public static String joinChars(char[] array) {
        StringBuilder sb = new StringBuilder();
        if(array != null) {
            int n = array.length;
            for(int i = 0; i < n; i++) {
                sb.append(array[i]);
                if(i + 1 != n) {
                    sb.append(", ");
                }
            }
        }

        return sb.toString();
    }


    public static String joinInts(int[] array) {
        StringBuilder sb = new StringBuilder();
        if(array != null) {
            int n = array.length;
            for(int i = 0; i < n; i++) {
                sb.append(array[i]);
                if(i + 1 != n) {
                    sb.append(", ");
                }
            }
        }

        return sb.toString();
    }

    public static String joinObjects(Object[] array) {
        StringBuilder sb = new StringBuilder();
        if(array != null) {
            int n = array.length;
            for(int i = 0; i < n; i++) {
                sb.append(array[i]);
                if(i + 1 != n) {
                    sb.append(", ");
                }
            }
        }

        return sb.toString();
    }

    public static StringBuilder repeat(CharSequence s, int n) {
        return appendRepeated(new StringBuilder(s.length() * n), s, n);
    }


    public static StringBuilder appendRepeated(StringBuilder sb, CharSequence s, int n) {
        for (int i = 0; i < n; i++) {
            sb.append(s);
        }

        return sb;
    }



    /**
     * Join the string representations of any collection of objects.
     *
     * @param coll      collection of objects to concatenate
     * @param delimiter delimiter to place between objects
     * @return string of concatenated objects
     * @see java.lang.StringBuilder#toString()
     */
    public static StringBuilder join(Collection<?> coll, String delimiter) {
        return join(coll, delimiter, true);
    }


    /**
     * Join the string representations of any collection of objects.
     *
     * @param coll         collection of objects to concatenate
     * @param delimiter    delimiter to place between objects
     * @param includeEmpty if true, include entries whose toString is empty
     * @return string of concatenated objects
     * @see java.lang.StringBuilder#toString()
     */
    public static StringBuilder join(Collection<?> coll, String delimiter, boolean includeEmpty) {
        if (coll == null) {
            // Unlike the other helpers, a null collection yields null rather than an empty
            // builder.
            return null;
        }

        StringBuilder sb = new StringBuilder(coll.size() * 20);
        for (Object obj : coll) {
            try {
                // A null element throws here and is skipped together with its delimiter.
                String str = obj.toString();
                if (includeEmpty || !isNullOrEmpty(str)) {
                    sb.append(str).append(delimiter);
                }
            }
            catch (Exception e) {

            }
        }

        if (sb.length() > 0) {
            // Every kept item is followed by exactly one delimiter, so cutting one delimiter
            // length drops the last one. {"a", "", "b"} with "/" gives "a//b", or "a/b" when empty
            // items are left out.
            sb.setLength(sb.length() - delimiter.length());
        }

        return sb;
    }


    public static List<String> splitTrimmed(String s, String c, boolean tolower) {
        if (s == null) {
            return null;
        }

        // String.split treats c as a regular expression, so '.' or '|' need escaping. Trailing
        // empty parts are dropped before trimming.
        String[] arr = s.split(c);
        List<String> vals = new ArrayList<String>(arr.length);
        for (String a : arr) {
            if (a == null) {
                continue;
            }
            a = a.trim();
            if (a.length() > 0) {
                a = tolower ? toLower(a, false) : a;
                vals.add(a);
            }
        }
        return vals;
    }

    private static <T extends Comparable<? super T>> List<T> sortedCopy(Collection<T> values) {
        // Sorts a copy and leaves the given collection unchanged.
        List<T> list = new ArrayList<T>(values);
        Collections.sort(list);
        return list;
    }


    public static void appendHexByte(byte b, StringBuilder sb) {
        // The byte is sign-extended to int, but each mask keeps four bits, so negative bytes still
        // index 0..15. For example, (byte) 0xa0 gives 'a' then '0'.
        sb.append(HEX_DIGITS[(b & 0xf0) >> 4]);
        sb.append(HEX_DIGITS[b & 0x0f]);
    }


    public static void appendHexChar(char c, StringBuilder sb) {
        // Writes four digits only when the high byte is non-zero, otherwise two: 0x0041 gives "41"
        // and 0x1234 gives "1234".
        if(((c >> 8) & 0xff) > 0) {
            sb.append(HEX_DIGITS[(c >> 12) & 0x0f]);
            sb.append(HEX_DIGITS[(c >> 8) & 0x0f]);
        }

        sb.append(HEX_DIGITS[(c >> 4) & 0x0f]);
        sb.append(HEX_DIGITS[c & 0x0f]);
    }





    /**
     * Does NPE safe comparisons of two strings
     */
    public static boolean equalsNullSafe(String a, String b) {
        // Two nulls count as equal, and null never equals a non-null string.
        return (a == null && b == null) || (a != null && b != null && a.equals(b));
    }

    public static boolean equalsIgnoreCaseNullSafe(String a, String b) {
        return (a == null && b == null) || (a != null && b != null && a.equalsIgnoreCase(b));
    }

    /**
     * A hash code that agrees with equalsIgnoreCase: each char is folded the way equalsIgnoreCase
     * compares it.
     */
    public static int hashIgnoreCase(String s) {
        int h = 0;
        for (int i = 0; i < s.length(); i++)
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
        return h;
    }


    /**
     * Does NPE safe comparisons of two dates
     */
    public static boolean datesEqual(Date a, Date b) {
        return (a == null && b == null) || (a != null && b != null && a.equals(b));
    }

    
    /**
     * Compares two dates
     *
     * @param a
     * @param b
     * @return -1 -> a < b
     *          0 -> a == b
     *          1 -> a > b
     */
    public static int compareDates(Date a, Date b) {
        // null orders before any date, and two nulls compare equal.
        if(a == null || b == null) {
            if(a == null && b == null)
                return 0;
            else if(a == null)
                return -1;
            else
                return 1;
        }
        else {
            return a.compareTo(b);
        }
    }

    /**
     * Checks whether the given string equals any of the other strings, ignoring case.
     *
     * @param a the string to check
     * @param b the strings to check against
     * @return true if 'a' equals any of the strings in b ignoring case, or if both are null
     */
    public static boolean equalsAnyIgnoreCase(String a, String[] b) {
        // A null string with a non-null array, or an empty array, gives false. Null entries in the
        // array never match.
        if(a == null && b == null) {
            return true;
        }
        if(a != null && b != null && b.length > 0) {
            for(String s : b) {
                if(a.equalsIgnoreCase(s)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean containsAnyIgnoreCase(String s, String ... needles) {
        boolean contained = false;
        // Null or empty needles never match, because indexOfIgnoreCase returns -1 for them.
        for(String needle : needles) {
            if(indexOfIgnoreCase(s, needle) >= 0) {
                contained = true;
                break;
            }
        }

        return contained;
    }

    public static int compareIgnoreCase(String a, String b) {
        // Uses the same null ordering as compareDates: null before any string.
        return a != null && b != null ? a.compareToIgnoreCase(b)
                : (a == null && b == null ? 0 : (a == null ? -1 : 1));
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }


    /**
     * Encodes the string using {@link URLEncoder#encode(String, String)} with
     * {@code UTF-8}. This implementation replaces all "+" characters with the "%20" form.
     */
    public static String urlEncode(String s) {
        if (s != null) {
            try {
                // URLEncoder writes a space as '+' and a literal '+' as "%2B", so the replacement
                // below turns only spaces into "%20". For example, "a b+c" becomes "a%20b%2Bc".
                s = URLEncoder.encode(s, "UTF-8");
            }
            catch (UnsupportedEncodingException e) {

            }
        }
        CharSequence csEnc = s == null ? null : replaceAllChars(s, '+', "%20");

        return csEnc == null ? null : csEnc.toString();
    }

    /**
     * Decodes the string using {@link URLDecoder#decode(String, String)} with
     * {@code UTF-8}
     */
    public static String urlDecode(String s) {
        if (s != null) {
            try {
                // URLDecoder also turns '+' into a space. A malformed percent escape throws
                // IllegalArgumentException, which is not caught here.
                s = URLDecoder.decode(s, "UTF-8");
            }
            catch (UnsupportedEncodingException e) {

            }
        }
        return s;
    }

    /**
     * Split a string by delimiter, trimming the parts and dropping empty ones.
     */
    public static List<String> split(String s, String delim) {
        return splitTrimmed(s, delim, false);
    }


    /**
     * Normalize a string path to single '/' separators.
     *
     * @param path any input string path
     * @return normalized path made up of slash separated tokens
     * with singular slashes w/o border slashes
     */
    public static String normalizePath(String path) {
        // Segments are trimmed and empty ones dropped: "//a/ b //" gives "a/b".
        List<String> pathTokens = split(path, "/");
        return StringUtils.join(pathTokens, "/", false).toString();
    }

    public static Spanned fromHtml(String html){
        Spanned result;
        // The one-argument Html.fromHtml is deprecated from Android N, and FROM_HTML_MODE_LEGACY
        // keeps its behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }

        return result;
    }



    /**
     * Checks whether the start of the given string starts with the given prefix
     * where the check is done case insensitive
     */
    public static boolean startsWithIgnoreCase(String s, String prefix) {
        if(s.length() < prefix.length()) {
            return false;
        }
        else {
            int i = 0;
            while(i < prefix.length()) {
                if (Character.toUpperCase(s.charAt(i)) != Character.toUpperCase(prefix.charAt(i))) {
                    return false;
                }
                i++;
            }

            return true;
        }
    }

    /**
     * Checks whether the given string ends with the given suffix, ignoring case.
     */
    public static boolean endsWithIgnoreCase(String s, String suffix) {
        if(s.length() < suffix.length()) {
            return false;
        }
        else {
            // idx is the only position where suffix can end s. An empty suffix gives false,
            // because indexOfIgnoreCase returns -1 for it.
            int idx = s.length() - suffix.length();
            return indexOfIgnoreCase(s, suffix, idx) == idx;
        }
    }


    /**
     * Appends a '  key = value' line, padding the key to the given length
     */
    private static StringBuilder appendEntry(StringBuilder sb, Object key, Object value, int padding) {
        try {
            sb.append("  ");
            // Padding goes before the key, so keys are right-aligned and the " = " signs line up.
            // With padding 5, key "ab" gets "  " plus three spaces before "ab = value".
            int actualLength = key.toString().length();
            if (padding > actualLength) {
                sb.append(repeat(" ", padding - actualLength));
            }
            sb.append(key).append(" = ").append(value).append("\n");
        }
        catch (Exception e) {

        }

        return sb;
    }

}
