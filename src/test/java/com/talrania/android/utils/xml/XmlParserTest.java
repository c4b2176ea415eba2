/*
 * Tests that the XML parser hands each element to a handler picked by the element's ancestors, and
 * that a DOCTYPE is refused. FeedHandler takes the feed's own values and, on each entry start tag,
 * returns a new EntryHandler that shares its list, so all values land in one list in document
 * order. The expected string shows entry titles reaching EntryHandler rather than FeedHandler. The
 * DOCTYPE checks also drive DoctypeFilterInputStream directly, with the declaration cut across
 * reads of several sizes.
 */
package com.talrania.android.utils.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.Attributes;

@RunWith(RobolectricTestRunner.class)
public class XmlParserTest {

    /** collects the id attribute and title of each entry */
    static class EntryHandler extends XmlElementHandler {
        final List<String> found;

        EntryHandler(List<String> found, Attributes atts) {
            this.found = found;
            // Records the id attribute as soon as the entry starts, before any child value; the
            // first entry writes it as cmis:id, and the expected list shows it still found as
            // id=1.
            found.add("id=" + getAttribute(atts, "id"));
        }

        @Override
        public XmlElementHandler beginElement(String name, Attributes atts) {
            return null;
        }

        @Override
        public void onValue(String name, String value) {
            found.add(name + "=" + value);
        }

        @Override
        public boolean endsElement(String name) {
            return qNameMatches(name, "entry");
        }

        @Override
        public boolean acceptsElement(String name) {
            return qNameMatches(name, "title");
        }
    }

    static class FeedHandler extends XmlElementHandler {
        final List<String> found = new ArrayList<String>();

        @Override
        public XmlElementHandler beginElement(String name, Attributes atts) {
            // Passes the feed's own list to the entry handler, so entry values interleave with
            // feed values in document order.
            return qNameMatches(name, "entry") ? new EntryHandler(found, atts) : null;
        }

        @Override
        public void onValue(String name, String value) {
            found.add("feed:" + name + "=" + value);
        }

        @Override
        public boolean endsElement(String name) {
            return qNameMatches(name, "feed");
        }

        @Override
        public boolean acceptsElement(String name) {
            return qNameMatches(name, "title");
        }
    }

    private static InputStream stream(String xml) {
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void elementsAreDispatchedToTheHandlerOfTheirEntry() throws Exception {
        FeedHandler feed = new FeedHandler();
        new DefaultXmlParserFactory().createParser().parse(stream(
                "<atom:feed xmlns:atom='http://www.w3.org/2005/Atom' xmlns:cmis='urn:cmis'>"
                + "<atom:title>Root</atom:title>"
                + "<atom:entry cmis:id='1'><atom:title>A</atom:title></atom:entry>"
                + "<atom:entry id='2'><atom:title>B</atom:title></atom:entry>"
                + "</atom:feed>"), feed);
        // Only the feed title carries the feed: prefix, which shows the entry titles went to
        // EntryHandler; element names keep their atom: prefix as written.
        assertEquals("[feed:atom:title=Root, id=1, atom:title=A, id=2, atom:title=B]", feed.found.toString());
    }

    @Test
    public void documentsWithADoctypeAreRefused() throws Exception {
        String xxe = "<?xml version='1.0'?><!DOCTYPE feed [<!ENTITY x SYSTEM 'file:///etc/passwd'>]><feed>&x;</feed>";
        try {
            new DefaultXmlParserFactory().createParser().parse(stream(xxe), new FeedHandler());
            fail("DOCTYPE accepted");
        } catch (DoctypeFilterInputStream.DoctypeException expected) {
        }
        // also when the declaration is split over two reads
        DoctypeFilterInputStream in = new DoctypeFilterInputStream(stream("<?xml version='1.0'?><!DOCTYPE feed><feed/>"));
        // "<?xml version='1.0'?>" is 21 bytes, so a 25-byte read ends just after "<!DO" and the
        // filter has to match the keyword across two reads.
        byte[] buffer = new byte[25];
        try {
            while (in.read(buffer) > 0) {
            }
            fail("split DOCTYPE accepted");
        } catch (IOException expected) {
        }
        // also when a network stream hands it over in short reads, read at an offset or a byte at a time
        for (int size : new int[] { 25, 24, 1 }) {
            in = new DoctypeFilterInputStream(new SequenceInputStream(stream("<?xml version='1.0'?><!DOC"), stream("TYPE feed><feed/>")));
            try {
                // The first part of the sequence is 26 bytes and a SequenceInputStream read stops
                // at its end, so size 25 splits after "<!DO" and again after "<!DOC", size 24 at
                // offset 1 leaves "OC" for the next read, and size 1 goes byte by byte through
                // read(); the loop ends on -1.
                while ((size == 25 ? in.read(buffer) : size > 1 ? in.read(buffer, 1, size) : in.read()) >= 0) {
                }
                fail("DOCTYPE in short reads accepted");
            } catch (IOException expected) {
            }
        }
    }
}
