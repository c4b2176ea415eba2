/*
 * Feeds hand-built CMIS AtomPub XML into the parsers of cmis.atom and checks the model they fill
 * in, with no network involved. setUp makes a fresh parser factory and storage per test on a
 * connection with no transport, and parse() streams a string through one parser of that factory
 * into the handler given. A service document must yield the storage's workspace and its links, a
 * children feed a folder's typed children in order, and a lone entry one document with its
 * allowable actions.
 */
package com.talrania.android.utils.cmis.atom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talrania.android.utils.cmis.CmisConnection;
import com.talrania.android.utils.cmis.document.AllowableAction;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisWorkspace;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.xml.DefaultXmlParserFactory;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The CMIS AtomPub reading of the client (cmis.atom): a service document into the storage's
 * workspaces, a children feed into a folder, and one entry into a document, each through the
 * storage's own XML parser.
 */
@RunWith(RobolectricTestRunner.class)
public class AtomPubParsingTest {
    /**
     * Every URL in the test XML is built from this base so expected links can be compared as plain
     * strings.
     */
    static final String BASE = "http://127.0.0.1:8080/cmis/atom/docs";
    /**
     * Declares the Atom default namespace plus the app, cmis and cmisra prefixes the fragments
     * use; it is spliced into each root element.
     */
    static final String NS = " xmlns=\"http://www.w3.org/2005/Atom\" xmlns:app=\"http://www.w3.org/2007/app\""
            + " xmlns:cmis=\"http://docs.oasis-open.org/ns/cmis/core/200908/\""
            + " xmlns:cmisra=\"http://docs.oasis-open.org/ns/cmis/restatom/200908/\"";

    private CmisStorage storage;
    private DefaultXmlParserFactory xml;

    @Before
    public void setUp() throws Exception {
        xml = new DefaultXmlParserFactory();
        // No transport (null) is given: these tests only parse, so the connection never sends a
        // request.
        CmisConnection connection = new CmisConnection(null, new URL(BASE), false, false);
        storage = new CmisStorage(connection, BASE, xml, null);
    }

    private void parse(String text, com.talrania.android.utils.xml.XmlElementHandler handler) throws Exception {
        // Encoded as UTF-8, matching the encoding declared in each XML prolog.
        xml.createParser().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), handler);
    }

    private static String prop(String kind, String id, String value) {
        // One CMIS property element; kind picks the element name, such as propertyId or
        // propertyString, and id its propertyDefinitionId.
        return "<cmis:" + kind + " propertyDefinitionId=\"" + id + "\"><cmis:value>" + value + "</cmis:value></cmis:" + kind + ">";
    }

    /**
     * Folders get a down link to their children feed and a canGetChildren action, documents a
     * content src and canSetContentStream; canDelete is written as the canDeleteObject value so a
     * false action can be checked.
     */
    private static String entry(String id, String name, boolean folder, boolean canDelete) {
        String self = BASE + "/entry?id=" + id;
        return "<entry><id>urn:standin:" + id + "</id><title>" + name + "</title><author><name>alice</name></author>"
                + "<published>2024-03-01T10:00:00Z</published><updated>2024-03-02T11:30:00Z</updated>"
                + "<link rel=\"self\" href=\"" + self + "\" type=\"application/atom+xml;type=entry\"/>"
                + (folder ? "<link rel=\"down\" href=\"" + BASE + "/children?id=" + id + "\" type=\"application/atom+xml;type=feed\"/>"
                          : "<content src=\"" + BASE + "/content?id=" + id + "\" type=\"text/plain\"/>")
                + "<cmisra:object><cmis:properties>"
                + prop("propertyId", "cmis:objectId", id)
                + prop("propertyId", "cmis:baseTypeId", folder ? "cmis:folder" : "cmis:document")
                + prop("propertyId", "cmis:objectTypeId", folder ? "cmis:folder" : "cmis:document")
                + prop("propertyString", "cmis:name", name)
                + prop("propertyString", "cmis:lastModifiedBy", "alice")
                + prop("propertyDateTime", "cmis:lastModificationDate", "2024-03-02T11:30:00Z")
                + "</cmis:properties><cmis:allowableActions>"
                + "<cmis:canGetProperties>true</cmis:canGetProperties>"
                + "<cmis:canDeleteObject>" + canDelete + "</cmis:canDeleteObject>"
                + (folder ? "<cmis:canGetChildren>true</cmis:canGetChildren>" : "<cmis:canSetContentStream>true</cmis:canSetContentStream>")
                + "</cmis:allowableActions></cmisra:object></entry>";
    }

    @Test
    public void serviceDocumentGivesTheWorkspace() throws Exception {
        String service = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><app:service" + NS + "><app:workspace>"
                + "<atom:title xmlns:atom=\"http://www.w3.org/2005/Atom\">Documents</atom:title><cmisra:repositoryInfo>"
                + "<cmis:repositoryId>docs</cmis:repositoryId><cmis:repositoryName>Documents</cmis:repositoryName>"
                + "<cmis:rootFolderId>root</cmis:rootFolderId></cmisra:repositoryInfo>"
                + "<app:collection href=\"" + BASE + "/children?id=root\"><atom:title xmlns:atom=\"http://www.w3.org/2005/Atom\">Root</atom:title>"
                + "<cmisra:collectionType>root</cmisra:collectionType></app:collection>"
                + "<app:collection href=\"" + BASE + "/changes\"><atom:title xmlns:atom=\"http://www.w3.org/2005/Atom\">Changes</atom:title>"
                + "<cmisra:collectionType>synchronize</cmisra:collectionType></app:collection>"
                + "</app:workspace></app:service>";
        parse(service, new WorkspaceParser(storage, false));

        // Both collections sit in the one workspace of the document, so exactly one child is added
        // to the storage.
        assertEquals(1, storage.getChildCount());
        CmisWorkspace workspace = (CmisWorkspace) storage.getChild(0);
        assertEquals("docs", workspace.getId());
        // the "root" placeholder of the root collection's href is replaced by the workspace id
        assertEquals(BASE + "/children?id=docs", workspace.getAlternateUrl().toString());
        // The synchronize collection's href becomes the workspace's URL.
        assertEquals(BASE + "/changes", workspace.getUrl().toString());
    }

    @Test
    public void feedFillsTheFolder() throws Exception {
        CmisFolder folder = new CmisFolder("docs", "Reports", "/Reports");
        folder.setId("f1");
        String feed = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed" + NS + "><id>urn:standin:f1</id><title>Reports</title>"
                + "<cmisra:numItems>2</cmisra:numItems>"
                + entry("d1", "plan.txt", false, true) + entry("f2", "Archive", true, false) + "</feed>";
        parse(feed, new CollectionParser(storage, folder, System.currentTimeMillis()));

        List<CmisEntry> children = folder.getChildren();
        assertEquals(2, children.size());
        // Children keep feed order: d1 is a document, f2 a folder.
        assertTrue(children.get(0) instanceof DocumentItem);
        assertEquals("d1", children.get(0).getId());
        assertTrue(children.get(1) instanceof CmisFolder);
        assertEquals("Archive", children.get(1).getName());
        // The feed declares numItems 2 and holds two entries.
        assertEquals(2, folder.getItemCount());
    }

    @Test
    public void entryGivesTheDocumentAndItsActions() throws Exception {
        DocumentItem doc = new DocumentItem((String) null);
        // The entry stands alone here, so replaceFirst moves the namespace declarations onto its
        // root element; without them the cmis and cmisra prefixes would be unbound.
        String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + entry("d1", "plan.txt", false, false).replaceFirst("<entry>", "<entry" + NS + ">");
        CmisEntryParser parser = new CmisEntryParser(storage, doc, System.currentTimeMillis());
        parse(text, parser);

        CmisEntry parsed = parser.getEntry();
        assertNotNull(parsed);
        assertEquals("d1", parsed.getId());
        assertEquals("plan.txt", parsed.getName());
        assertEquals("alice", parsed.getModifiedBy());
        assertNotNull(parsed.getModifiedDate());
        // Built with canDelete false, the document's actions list canSetContentStream as true and
        // canDeleteObject as false, and acceptVisitor must answer each that way.
        assertTrue(parsed.acceptVisitor(AllowableAction.canSetContentStream));
        assertFalse(parsed.acceptVisitor(AllowableAction.canDeleteObject));
    }
}
