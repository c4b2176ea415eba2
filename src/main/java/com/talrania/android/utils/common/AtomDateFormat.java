package com.talrania.android.utils.common;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A date format for ISO 8601 / RFC 3339 style timestamps
 * (yyyy-MM-dd'T'HH:mm:ss[.SSS] followed by 'Z' or a +/-hh:mm offset).
 */
public class AtomDateFormat extends DateFormat
{

    // ----- constructors --------------------------------------------------

    /**
     * Default constructor for AtomDateFormat.
     */
    public AtomDateFormat()
        {
        // Without milliseconds and with the zero-offset zone chosen below, so format ends its
        // output in 'Z'.
        this(false, null);
        }

    /**
     * Constructor for AtomDateFormat.
     *
     * @param fMillis  true to include milliseconds
     * @param tz       the time zone; defaults to the first available time
     *                 zone with a zero raw offset if null
     */
    public AtomDateFormat(boolean fMillis, TimeZone tz)
        {
        // The delegate writes only the local date and time; format appends the zone designator
        // itself, so this pattern must not contain zone letters.
        DateFormat fmtdel = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss" + (fMillis ? ".SSS" : ""));
        if (tz != null)
            {
            fmtdel.setTimeZone(tz);
            }
        else
            {
            // getAvailableIDs(0) lists only zones whose raw offset is zero, and the first one is
            // taken.
            fmtdel.setTimeZone(TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]));
            }

        setDelegate(fmtdel);
    }

    // ----- helpers -------------------------------------------------------

    /**
     * Read the digits from a position in a string; advance the string
     * position.
     *  
     * @param s    the string to read from
     * @param pos  the parse position on the string to read from
     * @param min  the minimum value that can be read
     * @param max  the maximum value that can be read
     * @param max_digits  the maximum number of digits to read
     * @param min_digits  the minimum number of digits to read (if fewer
     *    digits are read then the value is right-padded with zeroes)
     * @return the number read from the string at the specified position
     * @throws ParseException if the value is out of range or more than
     *    max_digits digits were found
     */
    private static int readNumber(String s, ParsePosition pos, int min, int max,
            int max_digits, int min_digits) throws ParseException
        {
        int i = pos.getIndex();
        int nValue = 0;
        // nmax allows one digit beyond max_digits so that an over-long field can be detected; nmin
        // marks where padding stops.
        int nmax = i + max_digits + 1;
        int nmin = i + min_digits;

        for (; i < s.length() && i < nmax; ++i)
            {
            char chlastread = s.charAt(i);
            if (chlastread < '0' || chlastread > '9')
                {
                break;
                }
            nValue = nValue * 10 + (chlastread - '0');
            }

        // The position moves past the digits actually read, before any padding is applied.
        pos.setIndex(i);

        // Fewer digits than min_digits are right-padded: ".05" read with min_digits 3 gives 50.
        // Reading no digits at all yields 0, which passes when min is 0.
        if (i < nmin)
            {
            for (; i < nmax && i < nmin; ++i)
                {
                nValue *= 10;
                }
            }

        // verify number
        if (nValue < min || nValue > max || i == nmax)
            {
            // Reaching nmax means max_digits + 1 digits were read, so the field is rejected even
            // when its value is in range.
            throw new ParseException("Value out of range", i);
            }

        return nValue;
    }

    /**
     * Read the next character from the string pointed to by the
     * parse position; if the end of the string is reached, then
     * return the default character (space) instead
     *  
     * @param s    the string to read from
     * @param pos  the parse position on the string to read from
     * @return the character read
     */
    private static char readChar(String s, ParsePosition pos)
        {
        char ch;

        int i = pos.getIndex();

        // At the end of the text a space is returned and the position does not move; callers treat
        // it as a mismatch except where end of text is accepted.
        if (i < s.length())
            {
            ch = s.charAt(i);
            pos.setIndex(++i);
            }
        else
            {
            ch = ' ';
            }

        return ch;
        }

    // ----- fields --------------------------------------------------------

    /**
     * A delegate that this object is wrapped around; the delegate date
     * format must either produce date formats in the same sequence of
     * digit lengths or must be equal to the atom format; do not use this
     * facility to change the order of the digits or you will end up with 
     * undefined results when parsing.
     */
    private DateFormat delegate;

    // ----- DateFormat overrides ------------------------------------------

    public void setDelegate(DateFormat format)
        {
        delegate = format;
        // The constructor gets here with no calendar yet, so one is created in the delegate's
        // zone; later calls only update the zone.
        if (calendar == null)
            {
            calendar = Calendar.getInstance(format.getTimeZone());
            }
        else
            {
            setTimeZone(format.getTimeZone());
            }
        }

    /**
     * Format a date and time into a string according to the delegate date
     * format and then append the time zone: a +/-hh:mm offset if the
     * delegate's time zone has a non-zero raw offset, 'Z' otherwise.
     *
     * @param date   date
     * @param tobuf  StringBuffer
     * @param pos    pos
     * @return the string including the time zone designator
     */
    @Override
    public
    StringBuffer format(Date date, StringBuffer tobuf, FieldPosition pos)
        {
        tobuf = delegate.format(date, tobuf, pos);

        TimeZone tz = delegate.getTimeZone();
        // The choice between 'Z' and an offset uses the raw offset, but the printed offset
        // includes daylight saving at that date. For example, 19,800,000 ms gives 5 h and 30 min,
        // printed as "+05:30".
        if (tz.getRawOffset() != 0)
            {
            int nOffset = tz.getOffset(date.getTime());
            tobuf.append(nOffset > 0 ? '+' : '-');
            nOffset = Math.abs(nOffset);
            int nHours = nOffset / (60 * 60 * 1000);
            int nMins = (nOffset - nHours * (60 * 60 * 1000)) / (60 * 1000);
            if (nHours < 10)
                {
                tobuf.append('0');
                }
            tobuf.append(nHours).append(':');
            if (nMins < 10)
                {
                tobuf.append('0');
                }
            tobuf.append(nMins);
            }
        else
            {
            tobuf.append('Z');
            }
        return tobuf;
        }

    /**
     * Parse an RFC 3339 style timestamp. The fields are range checked
     * individually; the resulting date is computed in UTC with the time
     * zone offset applied.
     *
     * @param text  String
     * @param pos   ParsePosition
     * @return  The date represented by the text, or null if it cannot
     *         be parsed (the parse position is then reset to 0)
     */
    @Override
    public
    Date parse(String text, ParsePosition pos)
        {
        Date parsedDate;

        // work on a copy of the shared calendar
        Calendar cal = (Calendar) calendar.clone();
        // Cloning keeps parsing from changing the shared calendar; clearing makes unset fields,
        // such as milliseconds, zero.
        cal.clear();
        // Fields are set as UTC and the offset is removed afterwards, so the result does not
        // depend on the delegate's zone.
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));

        try
            {
            int nValue1;
            int nValue2;

            // YEAR
            nValue1 = readNumber(text, pos, 0, Integer.MAX_VALUE, 4, 1);
            // Years below 100 are taken as 1900-based: "99" gives 1999, while "0123" stays 123.
            cal.set(Calendar.YEAR, nValue1 >= 100 ? nValue1 : nValue1 + 1900);
            if (readChar(text, pos) != '-')
                {
                // Every failure resets the position to 0 and returns null.
                pos.setIndex(0);
                return null;
                }

            // MONTH
            nValue1 = readNumber(text, pos, 1, 12, 2, 1);
            cal.set(Calendar.MONTH, nValue1 - 1);
            if (readChar(text, pos) != '-')
                {
                pos.setIndex(0);
                return null;
                }

            // DAY_OF_MONTH
            nValue1 = readNumber(text, pos, 1, 31, 2, 1);
            cal.set(Calendar.DAY_OF_MONTH, nValue1);
            if (readChar(text, pos) != 'T')
                {
                pos.setIndex(0);
                return null;
                }

            // HOUR_OF_DAY
            nValue1 = readNumber(text, pos, 0, 24, 2, 1);
            // Hour 24 and minute or second 60 pass the range check. Calendar is lenient by default
            // and rolls them into the next unit.
            cal.set(Calendar.HOUR_OF_DAY, nValue1);
            if (readChar(text, pos) != ':')
                {
                pos.setIndex(0);
                return null;
                }

            // MINUTE
            nValue1 = readNumber(text, pos, 0, 60, 2, 1);
            cal.set(Calendar.MINUTE, nValue1);
            if (readChar(text, pos) != ':')
                {
                pos.setIndex(0);
                return null;
                }

            // SECOND
            nValue1 = readNumber(text, pos, 0, 60, 2, 1);
            cal.set(Calendar.SECOND, nValue1);

            // read next character, which is either decimal point, time zone
            // offset, time zone terminator, or non-terminator (error)
            char ch = readChar(text, pos);
            if (ch == '.')
                {
                // MILLISECOND
                nValue1 = readNumber(text, pos, 0, 999, 3, 3);
                // min_digits 3 makes a short fraction count as milliseconds, so ".5" is 500 ms,
                // not 5.
                cal.set(Calendar.MILLISECOND, nValue1);

                ch = readChar(text, pos);
                }

            if (ch != '+' && ch != '-')
                {
                // Reaching the end of the text with no designator is accepted as UTC, the same as
                // 'Z'.
                if (ch == 'Z' || pos.getIndex() >= text.length())
                    {
                    // normal return from the date/time field
                    return cal.getTime();
                    }
                else
                    {
                    // terminating character that should have been a
                    // plus or minus sign to indicate a time zone offset
                    pos.setIndex(0);
                    return null;
                    }
                }

            // read time zone offset as hh:mm or hhmm
            nValue2 = readNumber(text, pos, 0, 9999, 4, 1);
            if (readChar(text, pos) == ':')
                {
                nValue1 = nValue2;
                nValue2 = readNumber(text, pos, 0, 60, 2, 1);
                }
            else
                {
                // Without a colon, the digits are read as hhmm: "0530" gives 5 hours and 30
                // minutes.
                nValue1 = nValue2 / 100;
                nValue2 = nValue2 % 100;
                }

            // apply time zone offset
            if (ch == '+')
                {
                // The offset is subtracted for '+' and added for '-' to reach UTC: 10:00+02:00
                // becomes 08:00 UTC.
                if (nValue1 > 0)
                    {
                    cal.add(Calendar.HOUR_OF_DAY, -nValue1);
                    }

                if (nValue2 > 0)
                    {
                    cal.add(Calendar.MINUTE, -nValue2);
                    }
                }
            else
                {
                if (nValue1 > 0)
                    {
                    cal.add(Calendar.HOUR_OF_DAY, nValue1);
                    }

                if (nValue2 > 0)
                    {
                    cal.add(Calendar.MINUTE, nValue2);
                    }
                }

            // normal termination of the date/time field
            parsedDate = cal.getTime();
            }
        catch (ParseException e)
            {
            // set index to start of parsed area
            pos.setIndex(0);

            // return unparseable date
            return null;
            }

        return parsedDate;
        }
}
