/*
 * Supplies Log2 loggers by class or by name; Log2 delegates its static getLogger calls here.
 */
package com.talrania.android.utils.logging;

public interface LoggerFactory {

    public Log2 getLogger(Class<?> klass);

    public Log2 getLogger(String name);

}
