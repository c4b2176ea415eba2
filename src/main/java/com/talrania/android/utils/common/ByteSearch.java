package com.talrania.android.utils.common;

/**
 * Class to perform an efficient byte pattern search in a byte array
 * using the Knuth-Morris-Pratt algorithm.
 */
public class ByteSearch
{
	/**
	 * Method to return the occurence of the index of the byte pattern
	 * in an input byte array from a given starting point.
	 * 
	 * @param haystack Input byte array
	 * @param start start to search from
	 * @param end end point of the search
	 * @param needle Byte pattern to search for it's occurence
	 * @return Index of the byte pattern occurrence or -1
	 */
	public static int indexOf(byte[] haystack, int start, int end, byte[] needle) 
	{
		if (haystack == null || needle == null) return -1;
		// end is exclusive; cursor counts how many needle bytes are matched so far.
		int n = start, cursor = 0;
		int[] pi = buildFailureTable(needle);
		while (n < end) 
		{
			// On a mismatch the cursor falls back along the failure table instead of re-scanning,
			// so n never moves backwards.
			while (cursor > 0 && needle[cursor] != haystack[n]) 
			{
 				cursor = pi[cursor - 1];
			}
			if (needle[cursor] == haystack[n]) 
			{
 				cursor++;
			}

			if (cursor == needle.length) 
			{
 				// n is the last matched byte, so the match starts needle.length - 1 bytes earlier.
 				return n - needle.length + 1;
			}
			n++;
		}
		return -1;
	}

	/**
	 * Convenience wrapper for a full array search.
	 * 
	 * @param haystack the data to be searched
	 * @param needle the pattern to search for
	 * @return the position in the haystack of the needle or -1
	 */
	public static int indexOf(byte[] haystack, byte[] needle)
	    {
	    return indexOf(haystack, 0, haystack.length, needle);
	    }

	/**
	 * Build an array to determine how much to advance after a byte match in 
	 * the search phase. 
	 * 
	 * @param needle Byte pattern to search for.
	 * @return Failure table.
	 */
	private static int[] buildFailureTable(byte[] needle)
	{
		// failureTable[i] is the length of the longest proper prefix of needle[0..i] that is also
		// its suffix; for "ABAB" the table is 0,0,1,2.
		int[] failureTable = new int[needle.length];
		int index = 0;
		for (int i = 1; i < needle.length;) 
		{
			if (needle[index] == needle[i])	
 			{
				failureTable[i] = index + 1;
				index++;
				i++;
			}
			else 	
			{
				if (index != 0) 
				{
					index = failureTable[index - 1];
				}
				else 	
				{
					failureTable[i] = index;
					i++;
				}
			}
		}
		return failureTable;
	}
}
