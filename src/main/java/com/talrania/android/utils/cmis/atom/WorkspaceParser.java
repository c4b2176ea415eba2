/*
 * Parses a cmis service document into workspaces for a CmisStorage. Each workspace element starts
 * a fresh CmisWorkspace, and its repositoryInfo is handed to a nested RepositoryInfoParser. A
 * collection with an href keeps that URL until its collectionType shows whether it is the root,
 * which becomes the alternate URL, or synchronize, which becomes the URL. At the end of a
 * workspace, one with an id and alternate URL is merged into a known workspace with the same URL
 * and collected; at the end of the service, the collected list replaces the storage's children.
 * The section field tracks the open element so that only author names and collection types reach
 * onValue.
 */
package com.talrania.android.utils.cmis.atom;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisWorkspace;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.common.AtomDateFormat;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.xml.XmlElementHandler;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * XML parser for a cmis service document, collecting its workspaces.
 */
public class WorkspaceParser extends XmlElementHandler {
    final private CmisStorage builder;
    final private boolean strictMode;
    /**
     * Existing children searched by findExistingWorkspace; an empty list when the storage has
     * none.
     */
    private List<CmisEntry> entries;
    /**
     * Workspaces finished in this parse; they become the storage's children only when the service
     * element closes.
     */
    private ArrayList<CmisEntry> collectedEntries;
    private CmisWorkspace currentWorkspace = null;
    /**
     * Href of the collection currently open, used once its collectionType arrives.
     */
    private String storedUrl = null;
    /**
     * Name of the open author, workspace or collection element; cleared when the element with that
     * name closes.
     */
    private String section = null;

    /**
     * Construct parser with the content of the cmis service document.
     * The parser creates a workspace entry for each workspace element
     * in the feed.
     *
     * @param builder
     *     the storage receiving the workspaces
     * @param strictMode
     *     passed on to each created workspace
     */
    public WorkspaceParser(CmisStorage builder, boolean strictMode) {
        this.builder = builder;
        this.strictMode = strictMode;
        setEntries(builder.getChildren());
        setCollectedEntries(
                new ArrayList<CmisEntry>(builder.getChildCount() + 1));
    }

    /**
     * Returns a new formatter on each call, so callers never share parse state in one DateFormat
     * instance.
     */
    public static DateFormat createDateFormat() {
        return new AtomDateFormat();
    }

    private void setEntries(List<CmisEntry> entries) {
        if (entries == null) {
            this.entries = new ArrayList<CmisEntry>(10);
        }
        else {
            this.entries = entries;
        }
    }

    private List<CmisEntry> getEntries() {
        return entries;
    }

    private void setCollectedEntries(List<CmisEntry> list) {
        if (list == null) {
            collectedEntries = new ArrayList<CmisEntry>(30);
        }
        else {
            // The cast requires an ArrayList; the constructor always passes one.
            collectedEntries = (ArrayList) list;
        }
    }

    private List<CmisEntry> getCollectedEntries() {
        return collectedEntries;
    }

    /**
     * Find a known workspace whose url equals the given one's.
     *
     * @param entry
     *     - cmis entry of workspace
     * @return - existing workspace, if we have it already
     */
    protected CmisWorkspace findExistingWorkspace(CmisWorkspace entry) {
        // A workspace without an alternate URL never matches a known one.
        URL url = entry.getAlternateUrl();
        if (url != null) {
            for (CmisEntry existing : getEntries()) {
                URL existingUrl = existing.getAlternateUrl();
                if (existingUrl != null && existingUrl.equals(url)) {
                    // The cast assumes that every existing child with a matching URL is a
                    // workspace.
                    return (CmisWorkspace) existing;
                }
            }
        }
        return null;
    }

    @Override
    public XmlElementHandler beginElement(String qName, Attributes attrs) {
        if (qNameMatches(qName, "author")) {
            section = "author";
        }
        else if (qNameMatches(qName, "workspace")) {
            section = "workspace";
            currentWorkspace = new CmisWorkspace(strictMode);
        }
        else if (currentWorkspace != null) {
            if (qNameMatches(qName, "repositoryInfo")) {
                // The nested parser handles the repositoryInfo subtree and fills currentWorkspace
                // directly.
                return new RepositoryInfoParser(currentWorkspace);
            }
            else if (qNameMatches(qName, "collection")) {
                storedUrl = XmlElementHandler.getAttribute(attrs, "href");
                // An empty href leaves the section unchanged, so that collection's collectionType
                // is not accepted.
                if (!StringUtils.isNullOrEmpty(storedUrl)) {
                    section = "collection";
                }
            }
        }
        return null;
    }

    @Override
    public void onValue(String qName, String value) {
        if (section != null) {
            if (section.equals("author") && qNameMatches(qName, "name")) {
                builder.setModifiedBy(value);
                // Only before the storage is loaded, the author name is given as path to each
                // child that has none.
                if (!builder.isLoaded()) {
                    for (CmisEntry child : builder) {
                        if (child.getPath() == null) {
                            child.setPath(value);
                        }
                    }
                }
            }
            else if (currentWorkspace != null &&
                    section.equals("collection") &&
                    qNameMatches(qName, "collectionType")) {
                if (value.equalsIgnoreCase("root")) {
                    try {
                        currentWorkspace.setAlternateUrl(new URL(storedUrl));
                    }
                    catch (MalformedURLException ignored) {
                    }
                }
                else if (value.equalsIgnoreCase("synchronize")) {
                    try {
                        currentWorkspace.setUrl(new URL(storedUrl));
                    }
                    catch (MalformedURLException ignored) {
                    }
                }
            }
        }
    }

    @Override
    public boolean endsElement(String qName) {
        if (currentWorkspace != null) {
            if (qNameMatches(qName, "workspace")) {
                // A workspace lacking an id or root URL is discarded; a known one takes the new
                // data through copyFrom and keeps its identity in the collected list.
                if (currentWorkspace.getId2() != null &&
                        currentWorkspace.getAlternateUrl() != null) {
                    CmisWorkspace workspace =
                            findExistingWorkspace(currentWorkspace);
                    if (workspace != null) {
                        workspace.copyFrom(currentWorkspace);
                        currentWorkspace = workspace;
                    }
                    if (currentWorkspace.getName() == null) {
                        currentWorkspace.setName("");
                    }
                    getCollectedEntries().add(currentWorkspace);
                }
                currentWorkspace = null;
            }
        }
        else if (qNameMatches(qName, "service")) {
            // A copy of the collected list is set, so later changes to collectedEntries do not
            // affect the storage's children.
            builder.setChildren(
                    new ArrayList<CmisEntry>(getCollectedEntries()));
            builder.applyToChildren();
        }
        if (section != null && qNameMatches(qName, section)) {
            section = null;
        }
        // Always false.
        return false;
    }

    @Override
    public boolean acceptsElement(String qName) {
        if (section != null) {
            if (section.equals("author")) {
                return qNameMatches(qName, "name");
            }
            else if (section.equals("collection")) {
                return qNameMatches(qName, "collectionType");
            }
        }
        return false;
    }
}
