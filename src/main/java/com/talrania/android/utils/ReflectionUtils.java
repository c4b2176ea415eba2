package com.talrania.android.utils;

import com.talrania.android.utils.logging.Log2;

import java.lang.reflect.Field;

/**
 * Base of the helpers that read framework internals through reflection.
 */
public class ReflectionUtils {

    protected static final Log2 log = Log2.getLogger(ReflectionUtils.class);

    /**
     * Reads a field, private ones included; a static field is read with a null target.
     */
    public static Object getFieldValue(final Field field, final Object target) throws IllegalAccessException {
        field.setAccessible(true);
        return field.get(target);
    }
}
