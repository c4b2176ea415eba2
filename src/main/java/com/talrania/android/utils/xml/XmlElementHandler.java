/*
 * Base class for handlers driven by SaxDispatchHandler. beginElement may return a child handler,
 * or itself or null to stay current. acceptsElement decides whether text is collected, onValue
 * receives that text, and endsElement returns true when a tag closes this handler's scope. The
 * parent link is transient and is set by the dispatcher.
 */
package com.talrania.android.utils.xml;

import com.talrania.android.utils.logging.Log2;

import java.io.Serializable;

import org.xml.sax.Attributes;

public abstract class XmlElementHandler implements Serializable {

    protected static final Log2 LOG = Log2.getLogger(XmlElementHandler.class);

    private transient XmlElementHandler parent = null;

    protected static String getAttribute(final Attributes atts, final String attribute) {
        String result = atts.getValue(attribute);
        if (result == null) {
            for (int i = 0; i < atts.getLength(); i++) {
                if (qNameMatches(atts.getQName(i), attribute)) {
                    result = atts.getValue(i);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Example: "xlink:href" and "HREF" are not equal as wholes, but the part after the colon at
     * index 5 has 4 characters, matching the local name's length, and it equals the local name
     * ignoring case.
     */
    protected static boolean qNameMatches(final String qName, final String localName) {
        // ensure that also for local name without prefix the matching is possible
        boolean result = qName.equalsIgnoreCase(localName);
        if (!result) {
            // compare local name parts only
            final int idx = qName.indexOf(':');
            if (idx > 0 && qName.length() - idx - 1 == localName.length()) {
                result = qName.regionMatches(true, idx + 1, localName, 0, localName.length());
            }
        }
        return result;
    }

    public abstract XmlElementHandler beginElement(String name, Attributes atts);

    public abstract void onValue(String name, String value);

    public abstract boolean endsElement(String name);

    public abstract boolean acceptsElement(String name);

    protected final XmlElementHandler getParent() {
        return this.parent;
    }

    protected final void setParent(final XmlElementHandler newParent) {
        this.parent = newParent;
    }

}
