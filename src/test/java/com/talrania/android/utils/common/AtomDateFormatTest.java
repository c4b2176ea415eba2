/*
 * Checks that AtomDateFormat writes an instant as UTC text with milliseconds and a Z suffix, and
 * reads it back both from that text and from text with a +02:00 offset.
 */
package com.talrania.android.utils.common;

import static org.junit.Assert.assertEquals;

import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class AtomDateFormatTest
{
    @Test
    public void formatsInUtcAndParsesOffsetsBack() throws ParseException
    {
        AtomDateFormat fmt = new AtomDateFormat(true, TimeZone.getTimeZone("UTC"));
        Date date = new Date(1700000000123L);
        String text = fmt.format(date);
        assertEquals("2023-11-14T22:13:20.123Z", text);
        assertEquals(date, fmt.parse(text));
        // Two hours later on the clock with a +02:00 offset names the same instant, so it must
        // parse to the same Date.
        assertEquals(date, fmt.parse("2023-11-15T00:13:20.123+02:00"));
    }
}
