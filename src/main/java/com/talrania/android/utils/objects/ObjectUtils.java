/*
 * Equality check accepting nulls: two nulls match, one null never does.
 */
package com.talrania.android.utils.objects;

public class ObjectUtils {

	public static boolean areEqual(Object a, Object b) {
		return (a == null && b == null) || ((a != null && b != null) && a.equals(b));
	}

}
