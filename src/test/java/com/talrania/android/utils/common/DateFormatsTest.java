/*
 * Checks that DateFormats.formatHttpDate writes English names in GMT whatever the JVM's default
 * locale and time zone are, and that it rejects a null date with IllegalArgumentException.
 */
package com.talrania.android.utils.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateFormatsTest
{
    @Test
    public void httpDatesAreEnglishAndGmtWhateverTheDeviceSettings()
        {
        Locale locale = Locale.getDefault();
        TimeZone zone = TimeZone.getDefault();
        try
            {
            Locale.setDefault(Locale.GERMANY);
            // Tokyo is nine hours ahead of GMT, and German day and month names differ from English
            // ones, so using either default would change the expected text.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            // The instant is 123 milliseconds past a whole second, and the expected text stops at
            // seconds, so the fraction is dropped.
            assertEquals("Tue, 14 Nov 2023 22:13:20 GMT", DateFormats.formatHttpDate(new Date(1700000000123L)));
            }
        finally
            {
            // The defaults are global to the JVM, so they are restored even when the assertion
            // fails.
            Locale.setDefault(locale);
            TimeZone.setDefault(zone);
            }
        }

    @Test
    public void aMissingDateIsRefused()
        {
        try
            {
            DateFormats.formatHttpDate(null);
            fail("null date formatted");
            }
        catch (IllegalArgumentException expected)
            {
            }
        }
}
