package com.talrania.android.utils.cmis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evnetia.server.DocumentServer;
import com.talrania.android.utils.common.AtomDateFormat;
import com.talrania.android.utils.common.Base642;
import com.talrania.android.utils.xml.XmlEscaper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The CMIS AtomPub flow of the app (service document, list a folder, create a folder, upload,
 * chunked content update, rename and delete under a WebDAV lock) against the document server
 * stand-in on 127.0.0.1, with the client's own encodings: Atom dates through AtomDateFormat (as
 * WorkspaceParser.createDateFormat reads and CmisConnection.updateContent writes them), entry
 * content through Base642 and XmlEscaper (as AtomEntryStream sends it).
 */
public class DocumentServerStandInFlowTest {
    static final String ATOM = "http://www.w3.org/2005/Atom";
    static final String CMIS = "http://docs.oasis-open.org/ns/cmis/core/200908/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DocumentServer server;
    private File root;

    static class Reply {
        int status;
        Map<String, List<String>> headers;
        byte[] body;

        String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (name.equalsIgnoreCase(e.getKey())) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        Document xml() throws Exception {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        }
    }

    @Before
    public void start() throws Exception {
        root = tmp.newFolder("docs");
        new File(root, "Reports").mkdir();
        Files.write(new File(root, "Reports/plan.txt").toPath(), "first plan".getBytes(StandardCharsets.UTF_8));
        server = new DocumentServer(root, "docs", "user", "secret");
        server.start(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    private static final okhttp3.OkHttpClient CLIENT = new okhttp3.OkHttpClient();

    private static Reply http(String method, String url, Map<String, String> headers, byte[] body) throws Exception {
        okhttp3.Request.Builder rb = new okhttp3.Request.Builder().url(url)
                .header("Authorization", okhttp3.Credentials.basic("user", "secret"));
        if (headers != null) {
            headers.forEach(rb::header);
        }
        rb.method(method, body != null ? okhttp3.RequestBody.create(null, body)
                : okhttp3.internal.http.HttpMethod.requiresRequestBody(method) ? okhttp3.RequestBody.create(null, new byte[0]) : null);
        try (okhttp3.Response response = CLIENT.newCall(rb.build()).execute()) {
            Reply r = new Reply();
            r.status = response.code();
            r.headers = response.headers().toMultimap();
            r.body = response.body() != null ? response.body().bytes() : new byte[0];
            return r;
        }
    }

    private static Element entryNamed(Document feed, String name) {
        NodeList entries = feed.getElementsByTagNameNS(ATOM, "entry");
        for (int i = 0; i < entries.getLength(); i++) {
            Element e = (Element) entries.item(i);
            if (name.equals(e.getElementsByTagNameNS(ATOM, "title").item(0).getTextContent())) {
                return e;
            }
        }
        return null;
    }

    private static String link(Element entry, String rel) {
        NodeList links = entry.getElementsByTagNameNS(ATOM, "link");
        for (int i = 0; i < links.getLength(); i++) {
            Element l = (Element) links.item(i);
            if (rel.equals(l.getAttribute("rel"))) {
                return l.getAttribute("href");
            }
        }
        return null;
    }

    /** An Atom entry as AtomEntryStream writes it for a new document with content. */
    private static byte[] documentEntry(String name, String type, byte[] content) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><entry xmlns=\"http://www.w3.org/2005/Atom\""
                + " xmlns:cmisra=\"http://docs.oasis-open.org/ns/cmis/restatom/200908/\" xmlns:cmis=\"" + CMIS + "\"><title>");
        XmlEscaper.escape(b, name).append("</title><content type=\"").append(type).append("\">")
                .append(Base642.encode(content)).append("</content><cmisra:object><cmis:properties>"
                + "<cmis:propertyString propertyDefinitionId=\"cmis:name\"><cmis:value>");
        XmlEscaper.escape(b, name).append("</cmis:value></cmis:propertyString><cmis:propertyId propertyDefinitionId=\"cmis:baseTypeId\">"
                + "<cmis:value>cmis:document</cmis:value></cmis:propertyId></cmis:properties></cmisra:object></entry>");
        return b.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void folderIsListedAndDocumentsAreUploadedRenamedLockedAndDeleted() throws Exception {
        String service = server.getServiceUrl();
        assertEquals(401, http("GET", service, Map.of("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString("user:wrong".getBytes(StandardCharsets.UTF_8))), null).status);
        Reply svc = http("GET", service, null, null);
        assertTrue(svc.header("Content-Type").startsWith("application/atomsvc+xml"));
        Element rootCollection = (Element) svc.xml().getElementsByTagNameNS("http://www.w3.org/2007/app", "collection").item(0);
        String rootHref = rootCollection.getAttribute("href");

        Document rootFeed = http("GET", rootHref + "&includeAllowableActions=true", null, null).xml();
        Element reports = entryNamed(rootFeed, "Reports");
        String children = link(reports, "down");
        Document reportsFeed = http("GET", children, null, null).xml();
        Element plan = entryNamed(reportsFeed, "plan.txt");
        Date modified = new AtomDateFormat().parse(plan.getElementsByTagNameNS(ATOM, "updated").item(0).getTextContent());
        assertEquals(new File(root, "Reports/plan.txt").lastModified() / 1000, modified.getTime() / 1000);
        String contentUrl = ((Element) plan.getElementsByTagNameNS(ATOM, "content").item(0)).getAttribute("src");
        assertEquals("first plan", new String(http("GET", contentUrl, null, null).body, StandardCharsets.UTF_8));

        // upload a new document, then replace its content in two chunks dated by the client
        byte[] photo = { 1, 2, 3, 4, 5, 6, 7 };
        Reply created = http("POST", children, Map.of("Content-Type", "application/atom+xml"), documentEntry("photo & more.bin",
                "application/octet-stream", photo));
        assertEquals(201, created.status);
        Element photoEntry = created.xml().getDocumentElement();
        String photoContent = ((Element) photoEntry.getElementsByTagNameNS(ATOM, "content").item(0)).getAttribute("src");
        assertArrayEquals(photo, Files.readAllBytes(new File(root, "Reports/photo & more.bin").toPath()));

        Date contentDate = new Date(1700000000000L);
        Map<String, String> chunk = new LinkedHashMap<>();
        chunk.put("X-FSC-CONTENTID", "0a0b");
        chunk.put("X-FSC-TZ", "0");
        chunk.put("X-FSC-CONTENTDATE", new AtomDateFormat().format(contentDate));
        chunk.put("X-FSC-CONTENTRANGE", "0-3/6");
        assertEquals(202, http("PUT", photoContent, chunk, new byte[] { 9, 8, 7, 6 }).status);
        chunk.put("X-FSC-CONTENTRANGE", "4-5/6");
        Reply last = http("PUT", photoContent, chunk, new byte[] { 5, 4 });
        assertEquals(201, last.status);
        File photoFile = new File(root, "Reports/photo & more.bin");
        assertArrayEquals(new byte[] { 9, 8, 7, 6, 5, 4 }, Files.readAllBytes(photoFile.toPath()));
        assertEquals(contentDate.getTime(), photoFile.lastModified());

        // a lock keeps others from renaming; its token lets the holder rename
        String self = link(photoEntry, "self");
        Reply lock = http("LOCK", self, Map.of("Timeout", "Infinite, Second-4100000000"), ("<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
                + "<D:lockinfo xmlns:D='DAV:'><D:lockscope><D:exclusive/></D:lockscope><D:locktype><D:write/></D:locktype>"
                + "<D:owner>user</D:owner></D:lockinfo>").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, lock.status);
        String token = lock.header("Lock-Token");
        byte[] rename = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:cmisra="
                + "\"http://docs.oasis-open.org/ns/cmis/restatom/200908/\" xmlns:cmis=\"" + CMIS + "\"><title>holiday.bin</title>"
                + "<cmisra:object><cmis:properties><cmis:propertyString propertyDefinitionId=\"cmis:name\"><cmis:value>holiday.bin"
                + "</cmis:value></cmis:propertyString></cmis:properties></cmisra:object></entry>").getBytes(StandardCharsets.UTF_8);
        assertEquals(423, http("PUT", self, null, rename).status);
        assertEquals(200, http("PUT", self, Map.of("If", "(" + token + ")"), rename).status);
        assertTrue(new File(root, "Reports/holiday.bin").isFile());
        assertEquals(204, http("UNLOCK", self, Map.of("Lock-Token", token), null).status);

        // the renamed document keeps its id and is listed under its new name; deleting removes the file
        assertTrue(entryNamed(http("GET", children, null, null).xml(), "holiday.bin") != null);
        assertEquals(204, http("DELETE", self, null, null).status);
        assertFalse(new File(root, "Reports/holiday.bin").exists());
        assertEquals(404, http("GET", self, null, null).status);
    }
}
