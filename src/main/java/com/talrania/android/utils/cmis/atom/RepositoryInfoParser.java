/*
 * Reads the repositoryInfo element into a workspace and into the ItemMetadata returned by its
 * storageName(). WorkspaceParser creates it when that element begins. Known info elements map onto
 * fields directly, and any other property text goes through handleValue while a property is open.
 * endsElement returns true only at the closing repositoryInfo.
 */
package com.talrania.android.utils.cmis.atom;

import com.talrania.android.utils.cmis.document.CmisWorkspace;
import com.talrania.android.utils.cmis.document.ItemMetadata;
import com.talrania.android.utils.xml.XmlElementHandler;

import org.xml.sax.Attributes;

/**
 * XML parser for the repositoryInfo element of a cmis workspace.
 */
public class RepositoryInfoParser extends PropertyParser {
    final private ItemMetadata info;
    final private CmisWorkspace workspace;

    protected RepositoryInfoParser(CmisWorkspace workspace) {
        // The metadata's getProperties() result is handed to the PropertyParser constructor.
        super(workspace.storageName()
                .getProperties());
        this.info = workspace.storageName();
        this.workspace = workspace;
    }

    @Override
    public XmlElementHandler beginElement(String qName, Attributes attrs) {
        startProperty(qName, attrs);
        return null;
    }

    @Override
    protected void applyValue(String qName, String value) {
    }

    @Override
    protected void applyDisplayName(String qName, String value) {
    }

    @Override
    public void onValue(String qName, String value) {
        // Both ids write the workspace id, so whichever appears later in the document wins.
        if (qNameMatches(qName, "repositoryId") ||
                qNameMatches(qName, "rootFolderId")) {
            workspace.setId(value);
        }
        else if (qNameMatches(qName, "productName")) {
            info.setId(value);
        }
        else if (qNameMatches(qName, "productVersion")) {
            info.setName(value);
        }
        else if (qNameMatches(qName, "repositoryName")) {
            // The repository name fills both the workspace name and the metadata's version field.
            workspace.setName(value);
            info.setVersion(value);
        }
        else if (qNameMatches(qName, "vendorName")) {
            info.setTitle(value);
        }
        else if (qNameMatches(qName, "cmisVersionSupported")) {
            info.setDescription(value);
        }
        else if (inProperty) {
            handleValue(qName, value);
        }
    }

    @Override
    public boolean endsElement(String qName) {
        if (qNameMatches(qName, "repositoryInfo")) {
            return true;
        }
        else {
            // Closing the element named by propertyName ends the property; any other closing tag
            // goes to endProperty.
            if (propertyName != null && qNameMatches(qName, propertyName)) {
                propertyName = null;
                inProperty = false;
            }
            else {
                endProperty(qName);
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean acceptsElement(String qName) {
        return qNameMatches(qName, "productName") ||
                qNameMatches(qName, "productVersion") ||
                qNameMatches(qName, "repositoryName") ||
                qNameMatches(qName, "vendorName") ||
                qNameMatches(qName, "cmisVersionSupported") ||
                qNameMatches(qName, "repositoryId") ||
                qNameMatches(qName, "rootFolderId") ||
                isInPropertyValue(qName);
    }
}
