// Stands in for Guava's com.google.common.base.Objects under the obfuscated names the code calls; real Guava does the work.
package com.b.a.a;

import com.google.common.base.Objects;

public final class g {

    private g() {
    }

    /** Objects.equal */
    public static boolean a(Object a, Object b) {
        return Objects.equal(a, b);
    }

    /** Objects.hashCode */
    public static int a(Object... objects) {
        return Objects.hashCode(objects);
    }
}
