/*
 * Parses XML with the platform SAX parser, whose factory is configured once per instance. The
 * configuration skips validation and namespace handling, enables secure processing, and refuses
 * external entities, XInclude and DOCTYPE declarations. parse wraps the input in
 * DoctypeFilterInputStream and drives a SaxDispatchHandler over the given handler tree, creating a
 * new SAXParser from the shared factory on each call.
 */
package com.talrania.android.utils.xml;

import com.talrania.android.utils.logging.Log2;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxXmlParser implements XmlParser {

    private static final Log2 LOG = Log2.getLogger(SaxXmlParser.class);

    private SAXParserFactory factory = null;

    public SaxXmlParser() {
        this.factory = SAXParserFactory.newInstance();
        configureFactory(this.factory);
    }

    protected static void configureFactory(final SAXParserFactory factory) {
        // disable namespace awareness
        factory.setValidating(false);
        factory.setNamespaceAware(false);
        setFeatureSafely(factory, "http://xml.org/sax/features/namespace-prefixes", true); // ensure that the prefix is passed

        // prevent xml validation
        setFeatureSafely(factory, "http://xml.org/sax/features/validation", false);
        setFeatureSafely(factory, "http://javax.xml.XMLConstants/feature/secure-processing", true);

        // disable downloading external DTDs or entities
        setFeatureSafely(factory, "http://xml.org/sax/features/external-general-entities", false);
        setFeatureSafely(factory, "http://xml.org/sax/features/external-parameter-entities", false);
        try {
            factory.setXIncludeAware(false);
        } catch (final UnsupportedOperationException ignored) {
            // ignore
        }

        // disable external DTDs and DocType Declarations in Document
        setFeatureSafely(factory, "http://apache.org/xml/features/disallow-doctype-decl", true);
    }

    /**
     * A feature the parser does not recognise or support is skipped silently and keeps its
     * default. Where disallow-doctype-decl is skipped, DoctypeFilterInputStream still rejects
     * DOCTYPE at the byte level.
     */
    public static void setFeatureSafely(final SAXParserFactory factory, final String featureID, final boolean isFeatureEnabled) {
        try {
            factory.setFeature(featureID, isFeatureEnabled);
        } catch (ParserConfigurationException | SAXNotRecognizedException | SAXNotSupportedException ignored) {
            // ignore feature and don't enable it
        }
    }

    @Override
    public void parse(final InputStream input, final XmlElementHandler handlerTarget) throws IOException, ParserConfigurationException, SAXException {
        // A null input returns without calling the handler. A DOCTYPE in the stream or any SAX
        // warning ends the parse with an exception.
        if (input != null) {
            final SAXParser parser = this.factory.newSAXParser();
            if (parser != null) {
                final InputStream byteStream = new DoctypeFilterInputStream(input);
                final DefaultHandler xmlHandler = new SaxDispatchHandler(handlerTarget);
                parser.parse(byteStream, xmlHandler);
            }
        }
    }

}
