/*
 * Parses an Atom-style feed and sorts object ids by their "synchronize" property. Properties are
 * gathered inside each entry element; when the entry closes, its objectId goes to the included or
 * excluded list depending on whether that property reads "included" or "excluded", ignoring case,
 * and the gathered properties are cleared before the next entry.
 */
package com.evnetia.android.cmis.client.sync;

import com.talrania.android.utils.cmis.atom.PropertyParser;
import com.talrania.android.utils.xml.XmlElementHandler;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.List;

public class SyncListParser extends PropertyParser
{
    /**
     * True between the start and end of an entry; outside entries elements are not collected as
     * properties.
     */
    private boolean inEntry = false;
    private final List<String> includedIds = new ArrayList<String>(20);
    private final List<String> excludedIds = new ArrayList<String>(20);

    public SyncListParser()
    {
        super(true);
    }

    @Override
    public XmlElementHandler beginElement(String name, Attributes pAtts)
    {
        if (XmlElementHandler.qNameMatches(name, "entry"))
        {
            inEntry = true;
        }
        else if (inEntry)
        {
            // Only elements nested in an entry become properties.
            startProperty(name, pAtts);
        }

        return null;
    }

    public List<String> getIncludedIds()
    {
        return includedIds;
    }

    @Override
    protected void applyValue(String pName, String pStringValue)
    {
        // unused
    }

    @Override
    protected void applyDisplayName(String pLocalName, String pDisplayName)
    {
        // unused
    }

    @Override
    public void onValue(String localName, String pValue)
    {
        // Forwards text values to the base parser so they are stored on the current property.
        handleValue(localName, pValue);
    }

    @Override
    public boolean endsElement(String name)
    {

        if (XmlElementHandler.qNameMatches(name, "entry"))
        {
            inEntry = false;

            // Entries without an objectId, or without a synchronize property, are skipped.
            final Property prop = findProperty("objectId");

            if (prop != null)
            {
                final Property syncProp = findProperty("synchronize");

                if (syncProp != null)
                {
                    // Any value other than included or excluded leaves the id in neither list.
                    if (syncProp.getValue().equalsIgnoreCase("included"))
                    {
                        includedIds.add(prop.getValue());
                    }
                    else if (syncProp.getValue().equalsIgnoreCase("excluded"))
                    {
                        excludedIds.add(prop.getValue());
                    }
                }
            }

            // Clearing here keeps one entry's properties from being found while handling the next
            // entry.
            getProperties().clear();
        }
        else if (inEntry)
        {
            endProperty(name);
        }
        return false;
    }

    @Override
    public boolean acceptsElement( String qName )
    {
        // Accepts text only while a property value is being read.
        return isInPropertyValue( qName );
    }
}
