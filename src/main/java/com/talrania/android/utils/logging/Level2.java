/*
 * Severity ladder for this logging layer, with values rising from ALL2 at Integer.MIN_VALUE
 * through TRACE2 5000, DEBUG2, INFO2, CONFIG and WARN2 up to ERROR2 50000 and OFF2 at
 * Integer.MAX_VALUE.
 */
package com.talrania.android.utils.logging;

public class Level2 extends LogLevel {

    public static final Level2 OFF2 = new Level2(Integer.MAX_VALUE);


    public static final Level2 ERROR2 = new Level2(50000);
    public static final Level2 WARN2 = new Level2(40000);
    public static final Level2 CONFIG = new Level2(30000);
    public static final Level2 INFO2 = new Level2(20000);
    public static final Level2 DEBUG2 = new Level2(10000);
    public static final Level2 TRACE2 = new Level2(5000);

    public static final Level2 ALL2 = new Level2(Integer.MIN_VALUE);

    public Level2(int value) {
        super(value);
    }

}
