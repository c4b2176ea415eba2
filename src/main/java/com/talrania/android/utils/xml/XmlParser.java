/*
 * Contract for parsing an XML stream and reporting its elements to a tree of handlers rooted at
 * the given XmlElementHandler.
 */
package com.talrania.android.utils.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public interface XmlParser {

    void parse(InputStream input, XmlElementHandler handler) throws IOException, ParserConfigurationException, SAXException;

}
