package com.talrania.android.utils.common;

/**
 * Knuth-Morris-Pratt search of a byte pattern.
 */
public class KmpSearch
{
    /**
     * Index of the first occurrence of pattern in data, -1 if there is none; an empty pattern is
     * found at 0.
     */
    public static int indexOf(byte[] data, byte[] pattern)
        {
        if (pattern.length == 0)
            {
            return 0;
            }
        // failure[i]: length of the longest proper prefix of pattern[0..i] that is also its suffix
        int[] failure = new int[pattern.length];
        for (int i = 1, k = 0; i < pattern.length; ++i)
            {
            while (k > 0 && pattern[i] != pattern[k])
                {
                k = failure[k - 1];
                }
            if (pattern[i] == pattern[k])
                {
                ++k;
                }
            failure[i] = k;
            }
        for (int i = 0, k = 0; i < data.length; ++i)
            {
            while (k > 0 && data[i] != pattern[k])
                {
                k = failure[k - 1];
                }
            if (data[i] == pattern[k])
                {
                ++k;
                }
            if (k == pattern.length)
                {
                return i - pattern.length + 1;
                }
            }
        return -1;
        }
}
