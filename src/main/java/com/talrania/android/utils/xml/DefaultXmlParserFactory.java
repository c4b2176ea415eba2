/*
 * Default factory returning a new SaxXmlParser on each call.
 */
package com.talrania.android.utils.xml;

public class DefaultXmlParserFactory implements XmlParserFactory {

    @Override
    public XmlParser createParser() {
        return new SaxXmlParser();
    }

}
