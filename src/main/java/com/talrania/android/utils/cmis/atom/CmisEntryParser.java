/*
 * Fills one CmisEntry from an Atom entry element as parse callbacks arrive: beginElement reads
 * link and content attributes, acceptsElement decides which child elements' text reaches onValue,
 * applyValue maps CMIS property definitions onto the entry, and endsElement finishes it. The entry
 * field is shared state that can be replaced partway through by a CmisFolder or DocumentItem
 * wrapping it, once a down link, content src, numItems, baseTypeId or stream property shows what
 * it is. When the entry element closes, an entry with no id2 or still of exact type CmisEntry is
 * dropped by setting the field to null. A kept entry passes through resolveEntry, gets an empty
 * name if it has none, and has its URLs rewritten by fixEntryUrls from templates cached in the
 * storage. Several properties are read only while the storage has acl enabled, a flag that
 * fixEntryUrls itself can switch on.
 */
package com.talrania.android.utils.cmis.atom;

import com.talrania.android.utils.cmis.UrlTemplate;
import com.talrania.android.utils.cmis.document.AllowableAction;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisWorkspace;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.xml.XmlElementHandler;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;

import org.xml.sax.Attributes;

/**
 * XML feed parser responsible for creating and updating cmis entries.
 */
public class CmisEntryParser extends PropertyParser {
    protected static final Log2 LOG2 = Log2.getLogger(CmisEntryParser.class);

    /**
     * extractId uses the first of these found after index 0 as the end of the id.
     */
    protected char[] openBrackets = { '{', '(', '[' };
    /**
     * extractId takes the id to start after the last of these found before the end; because ':' is
     * included, a prefix such as "repo:" is cut off.
     */
    protected char[] closeBrackets = { ':', '}', ')', ']' };
    /**
     * Target of all setters; it can be swapped for a folder or document wrapper, or set to null at
     * the end of the entry, so callers must read it back through getEntry.
     */
    protected CmisEntry entry;

    final protected CmisStorage builder;
    final protected long maxDepth;
    /**
     * Cached once because values() builds a new array on every call, and onValue scans it for each
     * allowable action.
     */
    final private AllowableAction[] allowableActions;

    /**
     * Construct parser that fills the given cmis entry.
     *
     * @param builder
     *     the storage the entry belongs to
     * @param entry
     *     a target entry
     * @param depth
     *     the maximum depth
     */
    public CmisEntryParser(CmisStorage builder, CmisEntry entry, long depth) {
        this(builder, entry, false, depth);
    }

    /**
     * Construct parser that fills the given cmis entry.
     *
     * @param builder
     *     the storage the entry belongs to
     * @param entry
     *     a target entry
     * @param strictMode
     *     passed on to the property parser
     * @param depth
     *     the maximum depth
     */
    public CmisEntryParser(CmisStorage builder, CmisEntry entry, boolean strictMode, long depth) {
        super(strictMode);
        this.entry = entry;
        this.builder = builder;
        // Filled here so the scan in onValue works over the same enum order each time.
        allowableActions = AllowableAction.values();
        maxDepth = depth;
    }

    /**
     * Fix URLs of the entry by applying session specific templates.
     *
     * @param entry
     *     an entry to be url-fixed
     * @param builder
     *     an information about the session
     * @return true if fix was ok, false if a template produced a
     *     malformed URL
     */
    public static boolean fixEntryUrls(CmisEntry entry, CmisStorage builder) {
        // Stays null when no root template is cached; the contains checks below are then skipped,
        // and only missing URLs get filled.
        String serviceUrl = null;
        UrlTemplate rootTemplate = builder.getCachedQuery(3004);
        if (rootTemplate != null) {
            serviceUrl = rootTemplate.render(0).toString();
        }

        UrlTemplate fileTemplate = builder
                .getCachedQuery(3002);
        UrlTemplate folderTemplate = builder
                .getCachedQuery(3001);
        UrlTemplate selfTemplate = builder
                .getCachedQuery(3003);

        if (entry.getAlternateUrl() == null
                || (!StringUtils.isNullOrEmpty(serviceUrl) &&
                !entry.getAlternateUrl().toString().contains(serviceUrl))) {
            // Documents use the file template and folders the folder template; an entry of neither
            // type keeps its alternate URL.
            if (fileTemplate != null && entry instanceof DocumentItem) {
                try {
                    entry.setAlternateUrl(new URL(fileTemplate
                            .renderEntry(0, builder, entry)
                            .toString()));
                    // The first render done while a service URL is known turns acl on, which makes
                    // applyValue accept the acl-only properties for entries parsed after this one.
                    if (!builder.isAclEnabled() &&
                            !StringUtils.isNullOrEmpty(serviceUrl)) {
                        builder.setAclEnabled(true);
                    }
                }
                catch (MalformedURLException ignored) {
                    // Returning here means the self URL below is not fixed for this entry.
                    return false;
                }
            }
            else if (folderTemplate != null && entry instanceof CmisFolder) {
                try {
                    entry.setAlternateUrl(new URL(folderTemplate
                            .renderEntry(0, builder, entry)
                            .toString()));
                    if (!builder.isAclEnabled() &&
                            !StringUtils.isNullOrEmpty(serviceUrl)) {
                        builder.setAclEnabled(true);
                    }
                }
                catch (MalformedURLException ignored) {
                    return false;
                }
            }
        }

        // Uses the same rebuild rule as the alternate URL, but applies to every entry type.
        if ((entry.getSelfUrl() == null || (!StringUtils.isNullOrEmpty(serviceUrl)
                && !entry.getSelfUrl().toString().contains(serviceUrl)))
                && selfTemplate != null) {
            try {
                entry.setSelfUrl(new URL(selfTemplate
                        .renderEntry(0, builder, entry)
                        .toString()));
                if (!builder.isAclEnabled() &&
                        !StringUtils.isNullOrEmpty(serviceUrl)) {
                    builder.setAclEnabled(true);
                }
            }
            catch (MalformedURLException ignored) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when the entry is a folder or has just been made one. A plain CmisEntry is
     * always wrapped, but any other subclass is wrapped only when elementBegins is true; with
     * false, a DocumentItem stays a document and false is returned. A null entry gives false.
     */
    private boolean ensureFolderEntry(boolean elementBegins) {
        if (entry != null) {
            if (entry instanceof CmisFolder) {
                return true;
            }
            if (elementBegins || entry.getClass().equals(CmisEntry.class)) {
                entry = new CmisFolder(entry);
                return true;
            }
        }
        return false;
    }

    /**
     * Mirror of ensureFolderEntry: with elementBegins false only a plain CmisEntry is turned into
     * a DocumentItem, so a folder keeps its type and the caller skips the document-only value.
     */
    private boolean ensureDocumentEntry(boolean elementBegins) {
        if (entry != null) {
            if (entry instanceof DocumentItem) {
                return true;
            }
            if (elementBegins || entry.getClass().equals(CmisEntry.class)) {
                entry = new DocumentItem(entry);
                return true;
            }
        }
        return false;
    }

    /**
     * Hook called by endsElement before the name and URLs are fixed; whatever it returns replaces
     * the entry field.
     */
    protected CmisEntry resolveEntry(CmisEntry entry) {
        return entry;
    }

    /**
     * Single place that sets the modified date, shared by the lastModificationDate property and
     * the Atom updated and edited elements.
     */
    protected void applyModifiedDate(Date date) {
        entry.setModifiedDate(date);
    }

    @Override
    public XmlElementHandler beginElement(String qName, Attributes attrs) {
        // Marking author as the current property lets acceptsElement pass its nested name through;
        // onValue then stores that name with setPath.
        if (qNameMatches(qName, "author")) {
            propertyName = "author";
        }
        else if (entry != null) {
            if (qNameMatches(qName, "link")) {
                final String alt =
                        XmlElementHandler.getAttribute(attrs, "rel");
                if (alt != null) {
                    // A rel="down" link whose type ends in "type=feed", such as
                    // "application/atom+xml;type=feed", points to a child feed, so the entry is
                    // made a folder and the href becomes its alternate URL.
                    if (alt.equalsIgnoreCase("down")) {
                        String type = XmlElementHandler.getAttribute(attrs, "type");
                        if (type != null && StringUtils.endsWithIgnoreCase(type, "type=feed")) {
                            String url = XmlElementHandler.getAttribute(attrs, "href");
                            if (url != null) {
                                if (ensureFolderEntry(true)) {
                                    try {
                                        entry.setAlternateUrl(
                                                new URL(url));
                                    }
                                    catch (Throwable ex) {
                                        // A malformed href is logged and skipped; parsing of the
                                        // entry continues.
                                        LOG2.warn(ex, ex);
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // The null check means the first self or edit link wins and later ones are
                        // ignored.
                        if (entry.getSelfUrl() == null &&
                                (alt.equalsIgnoreCase("self") ||
                                alt.equalsIgnoreCase("edit"))) {
                            String url = XmlElementHandler.getAttribute(attrs, "href");
                            if (url != null) {
                                try {
                                    entry.setSelfUrl(new URL(url));
                                }
                                catch (Throwable ex) {
                                    LOG2.warn(ex, ex);
                                }
                            }
                        }
                    }
                }
            }
            else if (!startProperty(qName, attrs)) {
                // startProperty has already consumed property elements, so only other elements
                // reach this point. A content element with src marks the entry as a document whose
                // alternate URL is that src, and its type attribute becomes the content type.
                if (qNameMatches(qName, "content")) {
                    final String alt =
                            XmlElementHandler.getAttribute(attrs, "src");
                    if (alt != null) {
                        if (ensureDocumentEntry(true)) {
                            try {
                                entry.setAlternateUrl(
                                        new URL(alt));
                            }
                            catch (Throwable ex) {
                                LOG2.warn(ex, ex);
                            }
                            String type = XmlElementHandler.getAttribute(attrs, "type");
                            if (type != null) {
                                ((DocumentItem) entry).setContentType(type);
                            }
                        }
                    }
                }
                else if (qNameMatches(qName, "allowableActions")) {
                    // Once set, every child element is accepted and onValue treats its text as an
                    // allowable action flag.
                    propertyName = "allowableActions";
                }
                else if (qNameMatches(qName, "choice")) {
                    propertyName = "choice";
                }
            }
        }
        // No nested handler is returned, so this parser keeps receiving the child elements itself.
        return null;
    }

    /**
     * The cast holds because onValue calls this only after ensureFolderEntry(true) has succeeded.
     */
    protected void setNumItems(int numItems) {
        ((CmisFolder) entry).setChildCount(numItems);
    }

    @Override
    protected void applyValue(String qName, String value) {
        // Dispatch is on propertyDefinitionId from the enclosing property element, not on qName,
        // so the same property is recognized whatever value element carries it.
        if (qNameMatches(propertyDefinitionId, "objectId")) {
            entry.setId(extractId(value));
        }
        else if (qNameMatches(propertyDefinitionId, "name")) {
            entry.setNameChecked(value, true);
        }
        else if (builder.isAclEnabled() &&
                qNameMatches(propertyDefinitionId, "objname")) {
            entry.setNameChecked(value, true);
        }
        else if (qNameMatches(propertyDefinitionId, "createdBy") ||
                qNameMatches(propertyDefinitionId, "objCreatedBy")) {
            // The creator is stored with setPath, the same field that receives the author name in
            // onValue.
            entry.setPath(value);
        }
        else if (qNameMatches(propertyDefinitionId, "lastModifiedBy") ||
                qNameMatches(propertyDefinitionId, "objChangedBy")) {
            entry.setModifiedBy(value);
        }
        else if (qNameMatches(propertyDefinitionId, "objectTypeId")) {
            entry.setTypeId(value);
        }
        else if (builder.isAclEnabled() &&
                qNameMatches(propertyDefinitionId, "objclass")) {
            // a class id is resolved later through its display name
            if (value.matches("COO(\\.[0-9]*){4}")) {
                // A value made of "COO" and four dot-separated digit groups, such as
                // "COO.1.2.3.4", is kept as choiceId with inChoice set, and applyDisplayName sets
                // the type name once the display name arrives; any other value is the type name
                // itself.
                inChoice = true;
                choiceId = value;
            }
            else {
                entry.setTypeName(value);
            }
        }
        else if (builder.isAclEnabled() &&
                qNameMatches(propertyDefinitionId, "objteamroom")) {
            entry.setBaseTypeName(value);
        }
        else if (builder.isAclEnabled() &&
                qNameMatches(propertyDefinitionId, "contentStreamEncryption")) {
            entry.setEncryptionAlgorithm(value);
        }
        else if (builder.isAclEnabled() &&
                qNameMatches(propertyDefinitionId, "objTrEncrypted")) {
            entry.setEncrypted(value);
        }
        else if (builder.isAclEnabled() &&
                qNameMatches(propertyDefinitionId, "objdisplayeffect")) {
            entry.setVersionFromString(value);
        }
        else if (qNameMatches(propertyDefinitionId, "summary")) {
            entry.setDescription(value);
        }
        else if (qNameMatches(propertyDefinitionId, "creationDate")) {
            // An unparseable date is ignored and leaves the field unchanged; the same holds for
            // the date branches below.
            try {
                entry.setCreationDate(
                        WorkspaceParser.createDateFormat().parse(value));
            }
            catch (ParseException ignored) {
            }
        }
        else if (qNameMatches(propertyDefinitionId, "lastModificationDate")) {
            try {
                Date date =
                        WorkspaceParser.createDateFormat().parse(value);
                if (date != null) {
                    applyModifiedDate(date);
                }
            }
            catch (ParseException ignored) {
            }
        }
        else if (qNameMatches(propertyDefinitionId, "contentStreamChanged")) {
            try {
                Date date = WorkspaceParser.createDateFormat().parse(value);
                if (date != null) {
                    entry.setChangeDate(date);
                }
            }
            catch (ParseException ignored) {
            }
        }
        else if (qNameMatches(propertyDefinitionId, "icon")) {
            // a uri property holds a path, from which the type name is taken
            if (qNameMatches(propertyName, "propertyUri")) {
                // For example "/icons/folder.png" gives "folder".
                entry.setComment(extractTypeName(value));
            }
            else {
                entry.setComment(value);
            }
        }
        else if (qNameMatches(propertyDefinitionId, "contentStreamLength")) {
            // ensureDocumentEntry(false) converts only a plain CmisEntry, so a folder keeps its
            // type and the length is dropped; non-numeric text is ignored as well.
            if (ensureDocumentEntry(false)) {
                try {
                    ((DocumentItem) entry).setSize(Long.parseLong(value));
                }
                catch (NumberFormatException ignored) {
                }
            }
        }
        else if (qNameMatches(propertyDefinitionId, "contentStreamMimeType")) {
            if (ensureDocumentEntry(false)) {
                ((DocumentItem) entry).setContentType(value);
            }
        }
        else if (qNameMatches(propertyDefinitionId, "contentStreamFileName")) {
            if (ensureDocumentEntry(false)) {
                ((DocumentItem) entry).setName2(value);
            }
        }
        else if (qNameMatches(propertyDefinitionId, "baseTypeId")) {
            // The base type overrides any earlier conversion, because elementBegins is true; a
            // base type other than folder or document leaves the entry as it is.
            if (value.equalsIgnoreCase("cmis:folder")) {
                ensureFolderEntry(true);
            }
            else if (value.equalsIgnoreCase("cmis:document")) {
                ensureDocumentEntry(true);
            }
        }
    }

    @Override
    protected void applyDisplayName(String qName, String value) {
        // Completes the objclass choice started in applyValue: the display name becomes the type
        // name and the choice is closed.
        if (builder.isAclEnabled() &&
                qNameMatches(propertyDefinitionId, "objclass")) {
            entry.setTypeName(value);
            this.inChoice = false;
        }
    }

    @Override
    public void onValue(String qName, String value) {
        // Null or empty text is ignored entirely.
        if (!StringUtils.isNullOrEmpty(value)) {
            // When an id arrives and the entry already has an alternate URL, the storage entry
            // with that URL is looked up. If the id contains "cmisrep:feed:", that prefix is
            // stripped, and a found entry with no id2 or id2 "root" takes the stripped value as
            // its id and workspace id.
            if (qNameMatches(qName, "id") && entry.getAlternateUrl() != null) {
                CmisEntry parent = builder
                        .findEntryByUrl(entry.getAlternateUrl().toString());
                if (parent != null && StringUtils
                        .containsAnyIgnoreCase(value, new String[] { "cmisrep:feed:" })) {
                    value = value.replace("cmisrep:feed:", "");
                    if (parent.getId2() == null ||
                            parent.getId2().equals("root")) {
                        LOG2.warn(
                                "CmisEntryParser::elementContent: with root " +
                                        "- should not happen anymore");
                        try {
                            parent.setId(value);
                            parent.setWorkspaceId(value);
                            // Its alternate, self and workspace URLs are replaced with new URL
                            // objects built from their own strings.
                            if (parent.getAlternateUrl() != null) {
                                parent.setAlternateUrl(new URL(
                                        parent.getAlternateUrl().toString()));
                            }
                            if (parent.getSelfUrl() != null) {
                                parent.setSelfUrl(
                                        new URL(parent.getSelfUrl().toString()));
                            }
                            if (parent instanceof CmisWorkspace) {
                                final CmisWorkspace workspace =
                                        (CmisWorkspace) parent;
                                if (workspace.getUrl() != null) {
                                    workspace.setUrl(new URL(
                                            ((CmisWorkspace) parent)
                                                    .getUrl()
                                                    .toString()));
                                }
                            }
                        }
                        catch (MalformedURLException ignored) {
                        }
                    }
                }
            }
            // This chain runs whether or not the block above matched; for an id the value reaching
            // extractId is the stripped one.
            if (qNameMatches(qName, "name")) {
                entry.setPath(value);
            }
            else if (qNameMatches(qName, "id")) {
                entry.setId(extractId(value));
            }
            else if (qNameMatches(qName, "title") &&
                    (propertyName == null || !propertyName.equals(
                            "collection"))) {
                entry.setNameChecked(value, true);
            }
            else if (qNameMatches(qName, "numItems")) {
                // numItems forces the entry to be a folder before the child count is set;
                // non-numeric text is logged.
                if (ensureFolderEntry(true)) {
                    try {
                        setNumItems(Integer.valueOf(value));
                    }
                    catch (NumberFormatException ex) {
                        LOG2.warn(ex, ex);
                    }
                }
            }
            else if (qNameMatches(qName, "published")) {
                try {
                    entry.setCreationDate(
                            WorkspaceParser.createDateFormat().parse(value));
                }
                catch (ParseException ignored) {
                }
            }
            else if (qNameMatches(qName, "updated") ||
                    qNameMatches(qName, "edited")) {
                try {
                    Date date =
                            WorkspaceParser.createDateFormat().parse(value);
                    if (date != null) {
                        applyModifiedDate(date);
                    }
                }
                catch (ParseException ignored) {
                }
            }
            else if (qNameMatches(qName, "objTrEncrypted")) {
                entry.setEncrypted(value);
            }
            else if (handleChoice(qName, value) || handleValue(qName, value)) {
            }
            else if (propertyName != null &&
                    propertyName.equals("allowableActions")) {
                // The first enum value, in declaration order, whose name ends the element name is
                // taken, so "cmis:canDeleteObject" matches the action with that name; an element
                // that matches none is ignored.
                AllowableAction act = null;
                for (AllowableAction action : allowableActions) {
                    if (StringUtils.endsWithIgnoreCase(qName, action.name())) {
                        act = action;
                        break;
                    }
                }
                if (act != null) {
                    // Only the text "true", in any case, calls visit; any other text calls accept.
                    if (value.equalsIgnoreCase("true")) {
                        entry.visit(act);
                    }
                    else {
                        entry.accept(act);
                    }
                }
            }
        }
    }

    public CmisStorage getBuilder() {
        return builder;
    }

    public CmisEntry getEntry() {
        return entry;
    }

    @Override
    public boolean endsElement(String qName) {
        // Becomes true when the entry element closes or when endChoice reports that a choice has
        // ended.
        boolean entryDone = false;
        if (qNameMatches(qName, "entry") && entry != null) {
            entryDone = true;
            // An entry with no id2, or one never turned into a folder or document, is discarded by
            // nulling the field.
            if (entry.getId2() == null || entry.getClass()
                    .equals(CmisEntry.class)) {
                entry = null;
            }
            else {
                entry = resolveEntry(entry);
                if (entry.getName() == null) {
                    entry.setName("");
                }
                // A false result, meaning a template gave a malformed URL, is not acted on here.
                fixEntryUrls(entry, builder);
            }
            // Closes any choice left open inside the entry.
            endChoice("choice");
        }
        else if (propertyName != null && endChoice(qName)) {
            entryDone = true;
        }
        else {
            // Closing author, or the end of a property reported by endProperty, clears the current
            // property so later text is routed by element name again.
            if (propertyName != null &&
                    (qNameMatches(qName, "author") || endProperty(qName))) {
                propertyName = null;
            }
        }
        return entryDone;
    }

    @Override
    public boolean acceptsElement(String qName) {
        // With no entry, nothing is accepted. Inside a property, only the author name, property
        // values, every allowable action child and choice elements are accepted; outside, only the
        // listed Atom elements are.
        boolean accepts = false;
        if (entry != null) {
            if (propertyName != null) {
                if (propertyName.equals("author") &&
                        qNameMatches(qName, "name") ||
                        isInPropertyValue(qName) ||
                        propertyName.equals("allowableActions") ||
                        isChoiceElement(qName)) {
                    accepts = true;
                }
            }
            else {
                if (qNameMatches(qName, "id") || qNameMatches(qName, "title") ||
                        qNameMatches(qName, "published") ||
                        qNameMatches(qName, "updated") ||
                        qNameMatches(qName, "objTrEncrypted") ||
                        qNameMatches(qName, "numItems") ||
                        qNameMatches(qName, "edited")) {
                    accepts = true;
                }
            }
        }
        return accepts;
    }

    // takes the part between the last close bracket and the first open bracket
    protected String extractId(String value) {
        // Example: "repo:1234(v2)" has '(' at 9, so finish is 9, and ':' at 4, so start is 4,
        // which gives "1234". An open bracket at index 0 does not set the end, and a close bracket
        // at or after the end does not set the start.
        int start = -1;
        int finish = value.length();

        if (openBrackets != null) {
            for (char ch : openBrackets) {
                final int pos = value.indexOf(ch);
                if (pos > 0 && pos < finish) {
                    finish = pos;
                }
            }
        }
        if (closeBrackets != null) {
            for (char ch : closeBrackets) {
                final int pos = value.lastIndexOf(ch);
                if (pos > start && pos < finish) {
                    start = pos;
                }
            }
        }
        // Without any bracket the value is returned unchanged.
        if (start >= 0 || finish < value.length()) {
            value = value.substring(start + 1, finish);
        }
        return value;
    }

    // takes the last path segment without its extension
    protected String extractTypeName(String typeName) {
        // Example: "/icons/folder.png" has '/' at 6 and '.' at 13, which gives "folder". With no
        // dot after the last slash, the whole tail is kept. A value whose only slash is at index
        // 0, such as "/a.png", or that has no slash at all, is returned unchanged.
        int end = typeName.lastIndexOf('/');
        int begin = typeName.lastIndexOf('.');
        if (end > 0) {
            if (begin < end) {
                typeName = typeName.substring(end + 1);
            }
            else {
                typeName = typeName.substring(end + 1, begin);
            }
        }
        return typeName;
    }
}
