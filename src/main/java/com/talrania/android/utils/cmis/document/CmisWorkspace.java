/*
 * Models a workspace as a copyable folder that carries an item metadata tree and a URL rewritten
 * to name its own workspace. copy, clone and copyFolder all go through copy3 and the copy
 * constructor. The copy constructor calls copyFrom, which takes the superclass state and, when the
 * source is a workspace, also its tree and URL.
 */
package com.talrania.android.utils.cmis.document;

import java.net.MalformedURLException;
import java.net.URL;

public class CmisWorkspace extends CmisFolder implements Cloneable {

    private ItemMetadata tree;
    private boolean flat = false;
    private URL url = null;

    public CmisWorkspace(boolean flat) {
        super((String) null);
        this.flat = flat;
        tree = new ItemMetadata(this.flat);
    }

    /**
     * tree stays null here unless entry is a CmisWorkspace, and flat stays false even when the tree
     * copied in was flat.
     */
    public CmisWorkspace(CmisEntry entry) {
        super(entry.workspaceId);
        copyFrom(entry);
    }

    @Override
    public void copyFrom(CmisEntry x) {
        if (x != null) {
            super.copyFrom(x);
            if (x instanceof CmisWorkspace) {
                CmisWorkspace y = (CmisWorkspace) x;
                // The tree is created here, using the source's flat setting, when the copy
                // constructor has left it null.
                if (tree == null)
                    tree = new ItemMetadata(y.flat);
                tree.copyFrom(y.tree);
                setUrl(y.getUrl());
            }
        }
    }


    /**
     * A non-null tree version replaces the title outright, and the supplied value is dropped.
     */
    @Override
    public void setNameChecked(String value, boolean clean ) {
        if (tree != null) {
            String version = tree.getVersion();
            if (version != null) {
                title = version;
            } else
                super.setNameChecked(value, clean );
        } else
            super.setNameChecked( value, clean );
    }

    public ItemMetadata storageName() {
        return tree;
    }

    public void resetTree() {
        tree = new ItemMetadata(flat);
    }

    public CmisWorkspace copy3() {
        return new CmisWorkspace(this);
    }

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        if (url != null && url.toString().contains("root") ) {
            if (getWorkspaceId() != null && !getWorkspaceId().equals("root")) {
                try {
                    url = new URL(url.toString().replace("root", getWorkspaceId()));
                }
                catch (MalformedURLException e) {
                }
            } else {
                if (this.url != null) {
                    if (this.url.toString().contains("root")) {
                    }
                }
            }
        }
        // A null argument never clears the stored URL, and an equal URL string is not reassigned.
        if (url != null)
            if (this.url == null || (this.url != null && !this.url.toString().equals(url.toString()))) {
                if (this.url == null) {
                    if (url != null) {
                        if (url.toString().contains("root")) {
                        }
                    }
                }
                this.url = url;
            }
    }

    @Override
    public CmisFolder copyFolder() {
        return this.copy3();
    }

    @Override
    public Object clone() {
        return copy3();
    }

    /**
     * Only objects of exactly this class can compare equal. When both alternate URLs are set they
     * alone decide; otherwise the superclass comparison applies.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || (!o.getClass().equals(getClass())))
            return false;
        CmisWorkspace other = (CmisWorkspace) o;
        return other.getAlternateUrl() != null && getAlternateUrl() != null? getAlternateUrl().equals( other.getAlternateUrl() ) : super.equals( o );
    }

    @Override
    public CmisEntry copy() {
        return copy3();
    }

    @Override
    public void setComment(String comment) {
        // ignore comment
    }

    /**
     * The id doubles as the workspace id, which setUrl then uses when rewriting "root".
     */
    @Override
    public void setId(String id) {
        super.setId(id);
        setWorkspaceId(id);
    }
}
