/*
 * Stand-in for the document server the app talks to: the CMIS 1.0 AtomPub documents it serves
 * (service document, children feeds, entries) and reads (posted Atom entries, queries), written
 * from the client's requests and parsers (cmis.atom.WorkspaceParser, CollectionParser,
 * CmisEntryParser, RepositoryInfoParser, document.AtomEntryStream, CmisFolder.toAtomXml).
 */
package com.evnetia.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AtomXml {
    static final String ATOM = "http://www.w3.org/2005/Atom";
    static final String CMIS = "http://docs.oasis-open.org/ns/cmis/core/200908/";
    static final String CMISRA = "http://docs.oasis-open.org/ns/cmis/restatom/200908/";
    static final String APP = "http://www.w3.org/2007/app";
    static final String NS = " xmlns=\"" + ATOM + "\" xmlns:app=\"" + APP + "\" xmlns:cmis=\"" + CMIS
            + "\" xmlns:cmisra=\"" + CMISRA + "\"";
    static final String FEED_TYPE = "application/atom+xml;type=feed";
    static final String ENTRY_TYPE = "application/atom+xml;type=entry";

    /** The signed-in user a request is answered for (DocumentServer sets it; each exchange runs on one thread). */
    static final ThreadLocal<String> READER = new ThreadLocal<>();

    private final DocumentStore store;
    private final WebServices services;
    private final String repositoryId, repositoryName, user;
    String secureBase; // the repository on the HTTPS address, set by DocumentServer.start

    public AtomXml(DocumentStore store, WebServices services, String repositoryId, String repositoryName, String user) {
        this.store = store;
        this.services = services;
        this.repositoryId = repositoryId;
        this.repositoryName = repositoryName;
        this.user = user;
    }

    public String serviceTitle() {
        return repositoryName;
    }

    public static String date(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    public static StringBuilder esc(StringBuilder b, String s) {
        for (char c : (s != null ? s : "").toCharArray()) {
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                default: b.append(c);
            }
        }
        return b;
    }

    /** base is the repository's AtomPub address, e.g. http://127.0.0.1:8080/cmis/atom/docs */
    public String serviceDocument(String base) {
        StringBuilder b = new StringBuilder(2048);
        b.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><app:service").append(NS).append(">")
                .append("<app:workspace><atom:title xmlns:atom=\"").append(ATOM).append("\">");
        esc(b, repositoryName).append("</atom:title><cmisra:repositoryInfo>");
        prop(b, "repositoryId", repositoryId);
        prop(b, "repositoryName", repositoryName);
        prop(b, "repositoryDescription", "Document server stand-in");
        prop(b, "vendorName", "stand-in");
        prop(b, "productName", "document server stand-in");
        prop(b, "productVersion", "1.0");
        prop(b, "rootFolderId", DocumentStore.ROOT_ID);
        b.append("<cmis:capabilities><cmis:capabilityGetDescendants>true</cmis:capabilityGetDescendants>"
                + "<cmis:capabilityContentStreamUpdatability>anytime</cmis:capabilityContentStreamUpdatability>"
                + "<cmis:capabilityQuery>metadataonly</cmis:capabilityQuery></cmis:capabilities>");
        prop(b, "cmisVersionSupported", "1.0");
        b.append("</cmisra:repositoryInfo>");
        collection(b, base + "/children?id=" + DocumentStore.ROOT_ID, "root", "Root Collection");
        collection(b, base + "/changes", "synchronize", "Changes");
        collection(b, base + "/query", "query", "Query");
        uriTemplate(b, base + "/entry?id={id}", "objectbyid", ENTRY_TYPE);
        uriTemplate(b, base + "/query?q={q}&maxItems={maxItems}&skipCount={skipCount}", "query", FEED_TYPE);
        b.append("</app:workspace></app:service>");
        return b.toString();
    }

    private static void prop(StringBuilder b, String name, String value) {
        b.append("<cmis:").append(name).append('>');
        esc(b, value).append("</cmis:").append(name).append('>');
    }

    private static void collection(StringBuilder b, String href, String type, String title) {
        b.append("<app:collection href=\"");
        esc(b, href).append("\"><atom:title xmlns:atom=\"").append(ATOM).append("\">").append(title)
                .append("</atom:title><cmisra:collectionType>").append(type).append("</cmisra:collectionType></app:collection>");
    }

    private static void uriTemplate(StringBuilder b, String template, String type, String mediaType) {
        b.append("<cmisra:uritemplate><cmisra:template>");
        esc(b, template).append("</cmisra:template><cmisra:type>").append(type)
                .append("</cmisra:type><cmisra:mediatype>").append(mediaType).append("</cmisra:mediatype></cmisra:uritemplate>");
    }

    /** A feed of the given objects; folder is the feed's own object (children feed) or null. */
    public String feed(String base, String feedId, String title, File folder, List<File> items, int total,
            boolean hasMore, String selfHref) throws IOException {
        StringBuilder b = new StringBuilder(4096);
        b.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed").append(NS).append("><id>urn:standin:");
        esc(b, feedId).append("</id><title>");
        esc(b, title).append("</title><author><name>");
        esc(b, user).append("</name></author><updated>")
                .append(date(folder != null ? folder.lastModified() : System.currentTimeMillis())).append("</updated>");
        link(b, "self", selfHref, FEED_TYPE);
        if (folder != null) {
            link(b, "via", base + "/entry?id=" + feedId, ENTRY_TYPE);
        }
        if (folder != null) { // the client reads a feed's numItems as the child count of its folder
            b.append("<cmisra:numItems>").append(total).append("</cmisra:numItems>");
        }
        if (hasMore) {
            b.append("<cmisra:hasMoreItems>true</cmisra:hasMoreItems>");
        }
        for (File f : items) {
            entryBody(b, base, f);
        }
        b.append("</feed>");
        return b.toString();
    }

    public String entry(String base, File f) throws IOException {
        StringBuilder b = new StringBuilder(2048);
        b.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        entryBody(b, base, f);
        // the namespaces go on the root element
        return b.toString().replaceFirst("<entry>", "<entry" + NS + ">");
    }

    private void entryBody(StringBuilder b, String base, File f) throws IOException {
        String id = store.idOf(f);
        boolean folder = f.isDirectory();
        // a secure room and its objects are linked on the server's secure address, outside the service URL the app
        // signed in to: the app reads them through its templates (3001-3004), and then the server's own properties
        String own = store.isSecure(f) && secureBase != null ? secureBase : base;
        String self = own + "/entry?id=" + id;
        b.append("<entry><id>urn:standin:").append(id).append("</id><title>");
        esc(b, folder && DocumentStore.ROOT_ID.equals(id) ? repositoryName : f.getName()).append("</title><author><name>");
        esc(b, user).append("</name></author><published>").append(date(DocumentStore.created(f)))
                .append("</published><updated>").append(date(f.lastModified())).append("</updated>");
        if (store.isSecure(f)) { // objects of a secure room are marked encrypted, as CmisEntryParser reads it
            b.append("<objTrEncrypted>true</objTrEncrypted>");
        }
        link(b, "self", self, ENTRY_TYPE);
        link(b, "edit", self, ENTRY_TYPE);
        String parent = store.parentId(id);
        if (parent != null) {
            link(b, "up", base + "/entry?id=" + parent, ENTRY_TYPE);
        }
        if (folder) {
            link(b, "down", own + "/children?id=" + id, FEED_TYPE);
            b.append("<cmisra:numItems>").append(services.listed(store.children(id), READER.get()).size()).append("</cmisra:numItems>");
        } else {
            String content = own + "/content?id=" + id;
            link(b, "edit-media", content, DocumentStore.mimeType(f));
            b.append("<content src=\"");
            esc(b, content).append("\" type=\"").append(DocumentStore.mimeType(f)).append("\"/>");
        }
        b.append("<cmisra:object><cmis:properties>");
        property(b, "propertyId", "cmis:objectId", id);
        property(b, "propertyId", "cmis:baseTypeId", folder ? "cmis:folder" : "cmis:document");
        // the server's own types: the root object, team rooms (as the web services keep them) and folders
        String owner = folder ? services.roomOwner(id) : null;
        property(b, "propertyId", "cmis:objectTypeId", !folder ? "cmis:document" : parent == null ? "COOSYSTEM@1.1:RootObject"
                : owner != null ? "FSCTEAMROOM@1.1001:TeamRoom" : "COODESK@1.1:Folder");
        property(b, "propertyString", "cmis:name", f.getName());
        property(b, "propertyString", "cmis:createdBy", user);
        property(b, "propertyString", "cmis:lastModifiedBy", user);
        property(b, "propertyDateTime", "cmis:creationDate", date(DocumentStore.created(f)));
        property(b, "propertyDateTime", "cmis:lastModificationDate", date(f.lastModified()));
        if (store.isSecure(f)) { // and with the encryption of their content, as DocumentItem.hasEncryption reads it
            property(b, "propertyString", "contentStreamEncryption", "Cryptographic Message Syntax");
        }
        List<DocumentStore.Lock> locks = store.locksOf(id);
        if (folder) {
            property(b, "propertyId", "cmis:parentId", parent);
        } else {
            property(b, "propertyInteger", "cmis:contentStreamLength", String.valueOf(f.length()));
            property(b, "propertyString", "cmis:contentStreamMimeType", DocumentStore.mimeType(f));
            property(b, "propertyString", "cmis:contentStreamFileName", f.getName());
            property(b, "propertyString", "cmis:versionSeriesCheckedOutBy",
                    locks.isEmpty() ? null : locks.get(0).owner);
        }
        b.append("</cmis:properties><cmis:allowableActions>");
        boolean locked = !locks.isEmpty();
        action(b, "canGetProperties", true);
        action(b, "canUpdateProperties", !locked && parent != null);
        action(b, "canDeleteObject", !locked && parent != null);
        action(b, "canMoveObject", false);
        if (folder) {
            action(b, "canGetChildren", true);
            action(b, "canCreateDocument", true);
            action(b, "canCreateFolder", true);
            action(b, "canGetFolderParent", parent != null);
            action(b, "canApplyACL", owner != null && owner.equalsIgnoreCase(READER.get())); // a room's owner invites to it
        } else {
            action(b, "canGetContentStream", true);
            action(b, "canSetContentStream", !locked);
            action(b, "canDeleteContentStream", !locked);
            action(b, "canGetObjectParents", true);
        }
        b.append("</cmis:allowableActions></cmisra:object></entry>");
    }

    private static void link(StringBuilder b, String rel, String href, String type) {
        b.append("<link rel=\"").append(rel).append("\" href=\"");
        esc(b, href).append("\" type=\"").append(type).append("\"/>");
    }

    private static void property(StringBuilder b, String type, String id, String value) {
        b.append("<cmis:").append(type).append(" propertyDefinitionId=\"").append(id).append("\">");
        if (value != null) {
            esc(b.append("<cmis:value>"), value).append("</cmis:value>");
        }
        b.append("</cmis:").append(type).append('>');
    }

    private static void action(StringBuilder b, String name, boolean allowed) {
        b.append("<cmis:").append(name).append('>').append(allowed).append("</cmis:").append(name).append('>');
    }

    // ----- reading -----

    /** What a posted or put Atom entry carries: name, base type, content (decoded) and its type. */
    public static class PostedEntry {
        public String name, baseType, mimeType;
        public byte[] content;
        public final Map<String, String> properties = new HashMap<>();
    }

    static Document parse(byte[] xml) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = f.newDocumentBuilder();
            return db.parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            throw new DocumentStore.StoreException(400, "Malformed XML: " + e.getMessage());
        }
    }

    public static PostedEntry readEntry(byte[] xml) throws IOException {
        Element root = parse(xml).getDocumentElement();
        if (!"entry".equals(root.getLocalName())) {
            throw new DocumentStore.StoreException(400, "Atom entry expected");
        }
        PostedEntry e = new PostedEntry();
        NodeList props = root.getElementsByTagNameNS(CMIS, "*");
        for (int i = 0; i < props.getLength(); i++) {
            Element p = (Element) props.item(i);
            String def = p.getAttribute("propertyDefinitionId");
            if (!def.isEmpty()) {
                NodeList values = p.getElementsByTagNameNS(CMIS, "value");
                if (values.getLength() > 0) {
                    e.properties.put(def, values.item(0).getTextContent());
                }
            }
        }
        e.name = e.properties.get("cmis:name");
        if (e.name == null || e.name.isEmpty()) {
            e.name = text(root, ATOM, "title");
        }
        e.baseType = e.properties.get("cmis:baseTypeId");
        e.mimeType = e.properties.get("cmis:contentStreamMimeType");
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ATOM.equals(n.getNamespaceURI()) && "content".equals(n.getLocalName())) {
                Element c = (Element) n;
                if (e.mimeType == null && !c.getAttribute("type").isEmpty()) {
                    e.mimeType = c.getAttribute("type");
                }
                e.content = Base64.getMimeDecoder().decode(c.getTextContent().trim());
            }
        }
        NodeList media = root.getElementsByTagNameNS(CMISRA, "content");
        if (media.getLength() > 0) { // <cmisra:content><cmisra:mediatype/><cmisra:base64/></cmisra:content>
            Element c = (Element) media.item(0);
            String base64 = text(c, CMISRA, "base64");
            e.content = Base64.getMimeDecoder().decode(base64 != null ? base64.trim() : "");
            if (e.mimeType == null) {
                e.mimeType = text(c, CMISRA, "mediatype");
            }
        }
        return e;
    }

    /** The statement of a posted cmis:query document. */
    public static String readQuery(byte[] xml) throws IOException {
        return text(parse(xml).getDocumentElement(), CMIS, "statement");
    }

    private static String text(Element parent, String ns, String name) {
        NodeList l = parent.getElementsByTagNameNS(ns, name);
        return l.getLength() > 0 ? l.item(0).getTextContent() : null;
    }
}
