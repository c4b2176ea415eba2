// Stands in for Guava's com.google.common.collect.Lists under the obfuscated names the code calls; real Guava does
// the work.
package com.b.a.c;

import com.google.common.collect.Lists;

import java.util.ArrayList;

public final class j {

    private j() {
    }

    /** Lists.newArrayList(Iterable): a copy to walk while the source changes */
    public static <E> ArrayList<E> a(Iterable<? extends E> elements) {
        return Lists.newArrayList(elements);
    }
}
