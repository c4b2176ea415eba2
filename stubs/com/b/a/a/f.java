// Stands in for Guava's com.google.common.base.MoreObjects (toStringHelper) under the obfuscated names the code
// calls; real Guava does the work.
package com.b.a.a;

import com.google.common.base.MoreObjects;

public final class f {

    private final MoreObjects.ToStringHelper helper;

    private f(MoreObjects.ToStringHelper helper) {
        this.helper = helper;
    }

    /** MoreObjects.toStringHelper */
    public static f a(Object self) {
        return new f(MoreObjects.toStringHelper(self));
    }

    /** ToStringHelper.add */
    public f a(String name, Object value) {
        helper.add(name, value);
        return this;
    }

    @Override
    public String toString() {
        return helper.toString();
    }
}
