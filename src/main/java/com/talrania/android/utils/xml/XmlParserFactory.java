/*
 * Supplies XmlParser instances; the default gives SaxXmlParser.
 */
package com.talrania.android.utils.xml;

public interface XmlParserFactory {

    XmlParser createParser();

}
