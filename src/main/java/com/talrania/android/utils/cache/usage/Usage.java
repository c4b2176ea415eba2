/*
 * Per-entry hold contract: acquire and release take or drop a read or write hold at a timestamp,
 * isInUse and isWriteHeld report the current holds, and reset clears them. Acquire and release may
 * fail with HTTP, I/O or XML parsing exceptions.
 */
package com.talrania.android.utils.cache.usage;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.download.HttpException;

import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public interface Usage
{
   int process(Map<String,String> options);
   void reset(long timestamp) throws HttpException;
   void acquire (boolean write, long timestamp) throws HttpException, IOException, ParserConfigurationException, SAXException;
   boolean isInUse();
   void release (boolean write, long timestamp) throws HttpException, IOException, ParserConfigurationException, SAXException;
   boolean isWriteHeld();

   CmisEntry getEntry();
}
