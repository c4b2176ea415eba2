/*
 * Turns SAX events into calls on a stack of XmlElementHandler objects linked through their parent
 * field. At each start tag the current handler may return a child, which then becomes current.
 * When a tag ends the current handler's scope, control returns to its parent, which is told about
 * that same tag. Text is buffered only for elements the current handler accepts and is passed to
 * onValue at the closing tag. Warnings and errors are rethrown, so any of them aborts the parse.
 */
package com.talrania.android.utils.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxDispatchHandler extends DefaultHandler {

    private XmlElementHandler currentHandler = null;
    private String currentElement = null;
    private boolean collecting = false;
    private final StringBuilder text = new StringBuilder(100);

    public SaxDispatchHandler(final XmlElementHandler rootHandler) {
        this.currentHandler = rootHandler;
        // The root has no parent, so endElement never pops past it.
        this.currentHandler.setParent(null);
    }

    @Override
    public void characters(final char[] ch, final int start, final int length) {
        if (this.collecting) {
            this.text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(final String uri, final String localName, final String name) {
        if (this.collecting) {
            if (this.currentElement != null) {
                // here we have a value for the current collecting handler
                this.currentHandler.onValue(this.currentElement, this.text.toString());
            }
        }
        // Collecting stops at every closing tag. For <a><b>x</b></a>, onValue gets ("b", "x") and
        // receives nothing for a.
        this.collecting = false;

        if (this.currentHandler.endsElement(name)) {
            // the current handler ends here
            final XmlElementHandler parent = this.currentHandler.getParent();
            if (parent != null) {
                this.currentHandler.setParent(null);
                // The parent's endsElement result is ignored, so each closing tag pops at most one
                // level.
                this.currentHandler = parent;
                // notify parent on child ending
                this.currentHandler.endsElement(name);
            }
        }
        this.currentElement = null;
    }

    @Override
    public void error(final SAXParseException e) throws SAXParseException {
        throw e;
    }

    @Override
    public void fatalError(final SAXParseException e) throws SAXParseException {
        throw e;
    }

    @Override
    public void startElement(final String uri, final String localName, final String name, final Attributes attributes) {
        this.currentElement = name;

        this.collecting = false;

        final XmlElementHandler newHandler = this.currentHandler.beginElement(this.currentElement, attributes);
        if (newHandler != null && !newHandler.equals(this.currentHandler)) {
            // there is a handler for the new element
            newHandler.setParent(this.currentHandler);
            this.currentHandler = newHandler;
        }

        this.collecting = this.currentHandler.acceptsElement(this.currentElement);

        if (this.collecting) {
            this.text.setLength(0);
        }
    }

    @Override
    public void warning(final SAXParseException e) throws SAXParseException {
        throw e;
    }

}
