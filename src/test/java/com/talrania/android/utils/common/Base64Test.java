/*
 * Checks the Base64 encoder and decoder: wrapped output matches the JDK encoder once whitespace is
 * removed and decodes back, padding and whitespace are skipped on decode, and a line length not
 * divisible by four is refused.
 */
package com.talrania.android.utils.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Random;

import org.junit.Test;

public class Base64Test
{
    @Test
    public void encodesWrappedLinesAndDecodesBack()
        {
        byte[] data = new byte[200];
        // The fixed seed gives the same 200 bytes on every run; they encode to 268 characters (67
        // groups of four), so wrapping at 76 yields several lines.
        new Random(7).nextBytes(data);
        String text = Base64.encode(data).toString();
        for (String line : text.split("\r?\n"))
            {
            assertTrue("line longer than 76: " + line.length(), line.length() <= 76);
            }
        assertEquals(java.util.Base64.getEncoder().encodeToString(data), text.replaceAll("\\s", ""));
        assertArrayEquals(data, Base64.decode(text));
        }

    @Test
    public void paddingAndForeignCharactersAreSkippedOnDecode()
        {
        assertArrayEquals(new byte[] {77}, Base64.decode("TQ=="));
        // The space, tab and newline are dropped, leaving TWFu, the encoding of "Man".
        assertArrayEquals("Man".getBytes(), Base64.decode(" T W\tF u\n"));
        assertEquals("TWE=", Base64.encode("Ma".getBytes(), false).toString());
        }

    @Test
    public void lineLengthMustBeAMultipleOfFour()
        {
        try
            {
            // Each four characters carry three bytes, so a line of 10 would split a group.
            Base64.encode(new byte[10], 10);
            fail("line length 10 accepted");
            }
        catch (IllegalArgumentException expected)
            {
            }
        }
}
