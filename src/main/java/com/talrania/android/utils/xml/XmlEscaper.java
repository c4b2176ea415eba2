/*
 * Appends text to a StringBuilder with the five XML special characters replaced by named entities.
 * When an avoidance list is given, any other character on the list is written through
 * StringUtils.appendHexChar. A null input appends nothing. Example: a<b & 'c' becomes a&lt;b &amp;
 * &apos;c&apos;.
 */
package com.talrania.android.utils.xml;

import com.talrania.android.utils.common.StringUtils;

public abstract class XmlEscaper {

    public static StringBuilder escape(final StringBuilder output, final CharSequence input) {
        return escape(output, input, null);
    }

    /**
     * Returns the builder it was given, so calls can be chained.
     */
    public static StringBuilder escape(final StringBuilder output, final CharSequence input, final char[] avoidanceList) {
        escapeTo(output, input, avoidanceList);
        return output;
    }

    public static void escapeTo(final StringBuilder output, final CharSequence input, final char[] avoidanceList) {
        if (input != null) {
            for (int i = 0; i < input.length(); i++) {
                char c = input.charAt(i);
                // The five special characters are handled before the list is checked, so listing
                // one of them has no further effect.
                switch (c) {
                    case '>': {
                        // escape end tag >
                        output.append("&gt;");
                        break;
                    }
                    case '<': {
                        // escape start tag <
                        output.append("&lt;");
                        break;
                    }
                    case '&': {
                        // escape encoded & 38 26 U+0026
                        output.append("&amp;");
                        break;
                    }
                    case '\'': {
                        // escape ' U+0027
                        output.append("&apos;");
                        break;
                    }
                    case '"': {
                        // escape " U+0022
                        output.append("&quot;");
                        break;
                    }
                    default: {
                        if (avoidanceList == null) {
                            output.append(c);
                        } else {
                            // escape characters from the avoidance list as character references
                            for (final char aAll : avoidanceList) {
                                if (aAll == c) {
                                    // avoid character in avoidanceList
                                    output.append("");
                                    StringUtils.appendHexChar(c, output);
                                    output.append(';');
                                    // prevent appending c to output
                                    c = 0;
                                    break;
                                }
                            }
                            if (c != 0) {
                                // nothing to escape just append
                                output.append(c);
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

}
