package iaik.pki.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is providing some string utilities.
 */
public class StringUtil {

    /**
     * Returns how often the first character of an attribute appears in a string.
     * 
     * @param s
     *            a string
     * @param attribute
     *            an attribute; only its first character is counted
     * @return how often the first character of <code>attribute</code> appears
     *         in <code>s</code>.
     */
    public static int attributeCount(final String s, final String attribute) {
        // Only attribute.charAt(0) is compared. An empty s returns 0 without reading attribute;
        // otherwise an empty attribute throws StringIndexOutOfBoundsException.
        int count = 0;

        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == attribute.charAt(0)) {
                count++;
            }
        }
        return count;
    }

    // ***************************************************************

    /**
     * Checks if a string is an empty string. Only <code>null</code> is
     * considered empty.
     * 
     * @param s
     *            the string to be checked.
     * @return <code>true</code> if the string is <code>null</code>, otherwise
     *         <code>false</code>.
     */
    public static boolean isAnEmptyString(String s) {
        // The trailing "| false" leaves the result equal to s == null, so "" and "   " count as
        // not empty.
        return s == null | false;
    }

    // ***************************************************************

    /**
     * Creates a new string with the same content as the passed string except
     * that blanks have been normalized: the string is trimmed, runs of blanks
     * are collapsed into one blank, blanks following a '=' and blanks before a
     * ',' or a '\\' are removed, and an escaped blank ("\\ ") is dropped. A
     * trailing '\\' is dropped as well.
     * 
     * @param s
     *            a String
     * @return a String with the same content as <code>s</code> except that
     *         blanks have been normalized
     */
    public static String removeMultipleBlanks(final String s) {
        if (s == null) {
            throw new NullPointerException("Argument \"s\" must not be null.");
        }

        if (s.length() == 0) {
            return "";
        }
        String trimmed = s.trim();
        if (trimmed.length() == 0) {
            return "";
        }
        // The result never gets longer than the trimmed input, so its length is enough capacity.
        StringBuffer result = new StringBuffer(trimmed.length());
        char lastChar, currChar, lookAheadChar;

        lastChar = trimmed.charAt(0);
        result.append(lastChar);

        // Index of the last character. The loop handles only indexes 1 to length-1; the last
        // character is appended after it. With one character, length is 0 and the '\\' default
        // below stops that character from being appended a second time.
        final int length = trimmed.length() - 1;
        // Holds the last character if the loop below does not run.
        lookAheadChar = length > 0 ? trimmed.charAt(length) : '\\';
        for (int i = 1; i < length; i++) {
            currChar = trimmed.charAt(i);
            lookAheadChar = trimmed.charAt(i + 1);

            // A blank is never appended here. It only becomes lastChar, and a single blank is
            // written before the next character that needs one, which collapses runs of blanks.
            if (currChar == ' ') {
                // If lastChar is '=' all following blanks must be removed.
                if (lastChar == '=') {
                    // Keeping '=' as lastChar sends every further blank of the run into this
                    // branch, so none of them is written.
                    currChar = lastChar;
                }
            } else {
                // Append a blank if the current character isn't an escaped
                // blank and isn't a comma, too.
                if (currChar != ',' && currChar != '\\' && lastChar == ' ') {
                    // A pending blank is dropped before ',' and '\\': "a ,b" becomes "a,b".
                    result.append(' ');
                }

                // If the current character is an escaped blank and a following
                // blank then the current character won't be appended and
                // the escaped blank is omitted by a look-ahead.
                if (currChar == '\\' && lookAheadChar == ' ') {
                    // Skips the blank after the backslash; with the loop's own i++ both characters
                    // are consumed.
                    i++;
                    // lastChar keeps its value from before the "\\ ", so a blank pending before it
                    // is still written before the next character.
                    currChar = lastChar;
                } else {
                    result.append(currChar);
                }
            }

            lastChar = currChar;
        }
        if (lookAheadChar != '\\') {
            result.append(lookAheadChar);
        }
        return result.toString();
    }

    // ***************************************************************

    /**
     * @param origin
     *            Original string.
     * @param fragment
     *            Fragment to replace.
     * @param replacement
     *            Replacement of fragment.
     * @return Copy of <code>origin</code>, but all occurrences of fragment
     *         replaced with <code>replacement</code>.
     */
    public static String replaceAll(final String origin, final String fragment, final String replacement) {
        String returnString;
        int lastIndex = 0;
        int index = 0;
        StringBuffer stringBuffer = new StringBuffer();
        int fragmentLength = fragment.length();
        do {
            // The search resumes after each replaced fragment in origin, so replacement text is
            // never rescanned and overlapping occurrences are replaced once: "aaa" with "aa" ->
            // "X" gives "Xa". An empty fragment is found at lastIndex again and again, and this
            // loop then never ends.
            index = origin.indexOf(fragment, lastIndex);
            if (index >= 0) {
                stringBuffer.append(origin.substring(lastIndex, index));
                stringBuffer.append(replacement);
                lastIndex = index + fragmentLength;
            }
        } while (index >= 0);
        returnString = stringBuffer.append(origin.substring(lastIndex, origin.length())).toString();

        return returnString;
    }

    // ***************************************************************

    /**
     * Splits a string by an attribute. Multiple occurrences of the attribute
     * within the string are considered to be one occurrence.
     * <code>null</code> is returned if the attribute appears not in the
     * string.
     * 
     * @param s
     *            a string
     * @param attribute
     *            an attribute
     * @return a String[] containing the non-empty substrings, or
     *         <code>null</code> if <code>attribute</code> isn't a substring
     *         of <code>s</code>.
     */
    public static String[] splitStringByAttribute(final String s, final String attribute) {
        int attributeIndex = s.indexOf(attribute);
        if (attributeIndex != -1) {
            int i;
            String[] result;
            int emptyStringCount = 0;
            List attributeIndexes = new ArrayList();

            // -attribute.length() stands for a match just before index 0, so with the + la below
            // the first piece starts at 0.
            attributeIndexes.add(new Integer(-attribute.length()));
            int la = attribute.length();
            final int end = s.lastIndexOf(attribute);
            for (i = 0; i < end; i++) {
                String temp = s.substring(i, i + la);
                // The first match and the last one are found case-sensitively by indexOf and
                // lastIndexOf, but matches collected here are compared ignoring case.
                if (temp.equalsIgnoreCase(attribute)) {
                    attributeIndexes.add(new Integer(i));
                }
            }
            attributeIndexes.add(new Integer(end));
            // s.length() closes the last piece. Example: ",a,,b," split by "," gives indexes
            // -1,0,2,3,5,6, pieces "", "a", "", "b", "" and, after dropping empties, {"a","b"}.
            attributeIndexes.add(new Integer(s.length()));

            result = new String[attributeIndexes.size() - 1];

            for (i = 0; i < attributeIndexes.size() - 1; i++) {
                result[i] = s.substring(Math.min(((Integer) attributeIndexes.get(i)).intValue() + la,
                        ((Integer) attributeIndexes.get(i + 1)).intValue()),
                        ((Integer) attributeIndexes.get(i + 1)).intValue());

                // Empty pieces come from leading, trailing or adjacent matches; dropping them is
                // what makes repeated attributes count as one. A string made only of the attribute
                // yields an empty array, not null.
                if (result[i].equals("")) {
                    emptyStringCount++;
                }
            }

            // Now set the final result.
            String finalResult[] = new String[result.length - emptyStringCount];
            int j = 0;
            for (i = 0; i < result.length; i++) {
                if (!result[i].equals("")) {
                    finalResult[j] = result[i];
                    j++;
                }
            }

            return finalResult;
        } else {
            return null;
        }
    }
} // end of class StringUtil
