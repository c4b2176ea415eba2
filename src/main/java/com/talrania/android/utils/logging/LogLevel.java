/*
 * Orders log severities by an int. OFF at Integer.MAX_VALUE and ALL at Integer.MIN_VALUE bracket
 * the named levels from TRACE 5000 to FATAL 50000, and comparisons work on these values alone.
 */
package com.talrania.android.utils.logging;

public class LogLevel
{
    /**
     * Each constant is created through Level2, which must be a LogLevel subtype to be assigned
     * here.
     */
    public static final LogLevel OFF = new Level2(Integer.MAX_VALUE);

    public static final LogLevel FATAL = new Level2(50000);

    public static final LogLevel ERROR = new Level2(40000);

    public static final LogLevel WARN = new Level2(30000);

    public static final LogLevel INFO = new Level2(20000);

    public static final LogLevel DEBUG = new Level2(10000);

    public static final LogLevel TRACE = new Level2(5000);

    public static final LogLevel ALL = new Level2(Integer.MIN_VALUE);

    private final int level;

    public LogLevel(int level)
    {
        this.level = level;
    }

    public int getLevel()
    {
        return this.level;
    }

    public boolean isGreaterOrEqual(LogLevel other)
    {
        // e.g. WARN (30000) is greater or equal to INFO (20000), and OFF is greater or equal to
        // every level.
        return this.level >= other.getLevel();
    }

    @Override
    public String toString()
    {
        String r = null;
        // Names come from the int value, so any instance holding one of these values prints the
        // matching name. Other values fall back to Object.toString.
        switch (this.level)
        {
            case Integer.MAX_VALUE:
                r = "OFF";
                break;

            case 50000:
                r = "FATAL";
                break;

            case 40000:
                r = "ERROR";
                break;

            case 30000:
                r = "WARN";
                break;

            case 20000:
                r = "INFO";
                break;

            case 10000:
                r = "DEBUG";
                break;

            case 5000:
                r = "TRACE";
                break;

            case Integer.MIN_VALUE:
                r = "ALL";
                break;

            default:
                r = super.toString();
                break;
        }
        return r;
    }
}
