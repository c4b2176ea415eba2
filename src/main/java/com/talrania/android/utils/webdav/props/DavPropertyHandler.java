/*
 * Copies WebDAV property values into a CmisEntry as the XML parser reports them. acceptsElement
 * names the five properties handled, and onValue maps each one. Both dates are tried first with
 * the CMIS workspace date format and then with an HTTP-style date pattern, and a value that
 * neither format reads leaves the date unchanged. Display name, content length and content type
 * are stored only when the entry is a DocumentItem.
 */
package com.talrania.android.utils.webdav.props;

import com.talrania.android.utils.cmis.atom.WorkspaceParser;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.xml.XmlElementHandler;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.xml.sax.Attributes;

public class DavPropertyHandler
        extends XmlElementHandler
{
    @SuppressWarnings("hiding")
    protected final CmisEntry resource;


    public DavPropertyHandler(CmisEntry resource)
    {
        this.resource = resource;
    }


    protected static SimpleDateFormat createDateFormat()
    {
        // Locale.UK keeps day and month names in English on any device locale, and a new instance
        // per call avoids sharing a SimpleDateFormat, which is not thread-safe.
        return new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.UK);
    }


    @Override
    @SuppressWarnings("unused")
    public XmlElementHandler beginElement(String qName, Attributes attrs)
    {
        return null;
    }


    @SuppressWarnings("boxing")
    @Override
    public void onValue(String qName, String value)
    {
        if (qNameMatches(qName, "creationdate"))
        {
            try
            {
                this.resource.setCreationDate(WorkspaceParser.createDateFormat().parse(value));
            }
            catch (java.text.ParseException ex)
            {
                try
                {
                    // Fri, 08 Apr 2011 12:34:56 GMT
                    this.resource.setCreationDate(createDateFormat().parse(value));
                }
                catch (java.text.ParseException e2)
                {
                }
            }
        }
        else if (qNameMatches(qName, "getlastmodified"))
        {
            try
            {
                this.resource.setModifiedDate(WorkspaceParser.createDateFormat().parse(value));
            }
            catch (java.text.ParseException ex)
            {
                try
                {
                    // Fri, 08 Apr 2011 12:34:56 GMT
                    this.resource.setModifiedDate(createDateFormat().parse(value));
                }
                catch (java.text.ParseException e2)
                {
                }
            }
        }
        else if (this.resource instanceof DocumentItem)
        {
            if (qNameMatches(qName, "displayname"))
            {
                ((DocumentItem) this.resource).setName2(value);
            }
            else if (qNameMatches(qName, "getcontentlength"))
            {
                try
                {
                    ((DocumentItem) this.resource).setSize(Long.parseLong(value));
                }
                catch (NumberFormatException ex)
                {
                }
            }
            else if (qNameMatches(qName, "getcontenttype"))
            {
                ((DocumentItem) this.resource).setContentType(value);
            }
        }
    }


    @Override
    @SuppressWarnings("unused")
    public boolean endsElement(String qName)
    {
        return false;
    }


    @Override
    public boolean acceptsElement(String qName)
    {
        // The same five names that onValue handles; every other name is rejected.
        return
            qNameMatches(qName, "creationdate")
            || qNameMatches(qName, "displayname")
            || qNameMatches(qName, "getcontentlength")
            || qNameMatches(qName, "getcontenttype")
            || qNameMatches(qName, "getlastmodified");
    }
}
