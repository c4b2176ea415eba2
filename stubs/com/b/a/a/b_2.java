// Stands in for Guava's com.google.common.base.Charsets under the obfuscated names the code reads; real Guava
// gives the charset.
package com.b.a.a;

import com.google.common.base.Charsets;

import java.nio.charset.Charset;

public final class b_2 {

    private b_2() {
    }

    /** Charsets.UTF_8 */
    public static final Charset c = Charsets.UTF_8;
}
