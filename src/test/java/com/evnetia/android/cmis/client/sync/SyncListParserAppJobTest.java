/*
 * Builds a small Atom feed of CMIS entries and parses it into a SyncListParser with the library's
 * default XML parser, then checks the collected ids. Each entry has an objectId and may have an
 * fsc:synchronize string. The expected list shows three things: "included" is matched regardless
 * of case, "excluded" and absent values are dropped, and feed order is kept.
 */
package com.evnetia.android.cmis.client.sync;

import static org.junit.Assert.assertEquals;

import com.talrania.android.utils.xml.DefaultXmlParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Job (synchronize for offline): the workspace's sync list from the server is read the way
 * SyncStatusProvider reads it; only entries marked "included" become synchronized ids.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncListParserAppJobTest {

    /**
     * A null sync leaves the synchronize property out entirely, as for an entry the server never
     * marked.
     */
    private static String entry(String id, String sync) {
        return "<entry><cmis:properties>"
                + "<cmis:propertyId propertyDefinitionId=\"cmis:objectId\"><cmis:value>" + id + "</cmis:value></cmis:propertyId>"
                + (sync == null ? "" : "<cmis:propertyString propertyDefinitionId=\"fsc:synchronize\"><cmis:value>" + sync
                        + "</cmis:value></cmis:propertyString>")
                + "</cmis:properties></entry>";
    }

    @Test
    public void onlyIncludedEntriesAreSynchronized() throws Exception {
        // The feed declares both namespaces so that the cmis: prefix in every entry resolves.
        String feed = "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:cmis=\"http://docs.oasis-open.org/ns/cmis/core/200908/\">"
                + entry("folder-a", "included") + entry("folder-b", "excluded") + entry("folder-c", null)
                + entry("folder-d", "INCLUDED") + "</feed>";
        SyncListParser collector = new SyncListParser();

        new DefaultXmlParserFactory().createParser()
                .parse(new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)), collector);

        // folder-d counts through its upper-case "INCLUDED". folder-b and folder-c do not.
        assertEquals(Arrays.asList("folder-a", "folder-d"), collector.getIncludedIds());
    }
}
