/*
 * Wraps a document's content in a CMIS Atom entry that is streamed out, not built whole in memory.
 * The constructor renders two fixed UTF-8 byte arrays: the header, which runs up to the opening
 * content tag, and the trailer, which holds the closing tag and the CMIS property block. read()
 * then emits the header, the Base64-encoded content and the trailer, tracked by one shared
 * position. prepare() sets up the encoder and the total length, so it must run again whenever the
 * content is rewound.
 */
package com.talrania.android.utils.cmis.document;

import com.talrania.android.utils.common.Base64;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.xml.XmlEscaper;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AtomEntryStream extends InputStream {
	
  /**
   * The content is null for an entry that has properties only; in that case the output has no
   * content element and the length is 0.
   */
  private final InputStream content;
  /**
   * The raw byte count of the content, not its Base64 length.
   */
  private long               contentLength;
  /**
   * The expected output size: header, plus 4 encoded bytes for each started 3-byte group of
   * content, plus trailer.
   */
  private int                totalLength;
  private Base64 encoder      = null;
  /**
   * Within the header and trailer this counts output bytes. Within the content section it counts
   * raw content bytes read, not encoded bytes written, so it is not a plain offset into the
   * output.
   */
  private int                position     = 0;
  private byte[]             headerBytes  = null;
  private byte[]             trailerBytes = null;
  
  public AtomEntryStream(DocumentItem doc, InputStream content) throws IOException {
    
    // available() gives the full size only for a file or a byte array: other content is read
    // into memory first, so that all of it is sent and its length declared.
    if (content!=null && !(content instanceof FileInputStream) && !(content instanceof ByteArrayInputStream))
      content = new ByteArrayInputStream(com.google.common.io.ByteStreams.toByteArray(content));
    this.content = content;
    // The length comes from available() at construction time, the full size of the content kept.
    if (this.content!=null)
    	contentLength = this.content.available();
    else
    	contentLength = 0;

    StringBuilder b = new StringBuilder(250);
    
    b.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
     .append("<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:cmisra=\"http://docs.oasis-open.org/ns/cmis/restatom/200908/\" xmlns:cmis=\"http://docs.oasis-open.org/ns/cmis/core/200908/\">");
    if (doc.getId2()!=null) {
      b.append("<id>");
      XmlEscaper.escape(b, doc.getId2()).append("</id>");
    }
    b.append("<title>");
    XmlEscaper.escape(b, doc.getName()).append("</title>");
    if (this.content!=null) {
      b.append("<content type=\"");
      XmlEscaper.escape(b, doc.getContentType()!=null ? doc.getContentType() : "application/octet-stream").append("\">");
    }
    headerBytes = b.toString().getBytes(com.google.common.base.Charsets.UTF_8);

    b.setLength(0);
    if (this.content!=null) {
      b.append("</content>");
    }
    
    b.append("<cmisra:object><cmis:properties>");
    if (doc.getId2()!=null)
        appendProperty(b,"propertyId", "cmis:objectId", doc.getId2());
    appendProperty(b,"propertyString", "cmis:name", doc.getName());
    // The base and object type properties are sent when there is content or when the document has
    // no id2 yet, as for a new object. A properties-only update of an existing object leaves them
    // out.
    if (content!=null || doc.getId2()==null) {
        appendProperty(b,"propertyId", "cmis:baseTypeId", "cmis:document");
        appendProperty(b,"propertyId", "cmis:objectTypeId", (doc.hasLocalFile() ? doc.getTypeId() : "cmis:document"));
    }

    //Add summary
    if (!StringUtils.isNullOrEmpty(doc.getDescription()))
        appendProperty(b,"propertyString", "atom:summary", doc.getDescription());

    appendProperty(b,"propertyString", "cmis:contentStreamFileName", doc.getName2());
    if (this.content!=null) {
        // The declared length is the raw byte count from available(), not the size of the Base64
        // text in the body.
        appendProperty(b, "propertyInteger", "cmis:contentStreamLength", "" + contentLength);
    }
    if (content!=null || doc.getId2()==null)
        appendProperty(b,"propertyString",  "cmis:contentStreamMimeType", doc.getContentType()!=null ? doc.getContentType() : "application/octet-stream");
    b.append("</cmis:properties></cmisra:object>")
     .append("</entry>");    
    trailerBytes = b.toString().getBytes(com.google.common.base.Charsets.UTF_8);
    
    prepare(false);
  }
  
  /**
   * Writes one CMIS property element with a single escaped value. The type and definition id are
   * appended unescaped, so callers pass only fixed names.
   */
  private void appendProperty(StringBuilder b, String propType, String name, String value) {
      b.append("<cmis:").append(propType).append(" propertyDefinitionId=\"").append(name).append("\">")
              .append("<cmis:value>");
      XmlEscaper.escape(b, value)
              .append("</cmis:value>")
              .append("</cmis:").append(propType).append(">");

  }

  /**
   * On reset the content is rewound first and a new encoder is made, so no encoder state from the
   * earlier pass carries over. The encoder buffer is capped at 32 KiB. Example: contentLength 10
   * gives 10/3*4 = 12, and 10%3 != 0 adds 4, so there are 16 encoded bytes between header and
   * trailer.
   */
  private void prepare(boolean reset) throws IOException {
    if (content!=null) {
      if (reset)
        content.reset();
      encoder = new Base64(Math.min(32*1024, (int)contentLength), 0);
    } else
      contentLength = 0;
    totalLength = (int)(contentLength/3*4) + headerBytes.length + trailerBytes.length;
    if (contentLength%3!=0)
      totalLength+=4;
  }
  
  public long getContentLength() {
    return contentLength;
  }
  
  @Override
  public int available() {
    if (position<=headerBytes.length)
      return totalLength - position;
    long done = Math.min(position - headerBytes.length, contentLength);
    long used = headerBytes.length + done/3*4 + ((done%3!=0) ? 4 : 0) + (position - headerBytes.length - done);
    return (int)Math.max(0, totalLength - used);
  }
  
  @Override
  public void close() throws IOException {
    if (content!=null)
        content.close();
  }
  
  @Override
  public void mark(int readlimit) {}
  
  @Override
  public boolean markSupported() {
    return false;
  }
  
  @Override
  public int read() throws IOException {
    byte[] b = new byte[1];
    if (read(b, 0, 1)==1)
      return b[0] & 0xFF;
    return -1;
  }
  
  @Override
  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }
  
  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    int avail = 0;
    // Loops over the three sections in order until len bytes are filled or the stream runs out. A
    // return of -1 happens only when nothing at all could be copied.
    while (avail<len) {
      
      if (position<headerBytes.length) {
        int to_avail = headerBytes.length - position;
        if (to_avail>len)
          to_avail = len;
        System.arraycopy(headerBytes, position, b, off, to_avail);
        position += to_avail;
        avail += to_avail;
        off += to_avail;
        
      } else if (position<headerBytes.length+contentLength) {
        
        // Turns the free room in b into a raw byte count. When getLineLength() is positive, 2
        // bytes are held back for each full line. The room is then rounded down to whole 4-byte
        // groups and turned into 3 raw bytes each. Example: 100 bytes of room and line length 0
        // give 25*3 = 75 raw bytes, which encode to 100.
        int enc_len = len - avail - ((encoder.getLineLength()>0) ? ((len-avail)/encoder.getLineLength())*2 : 0);
        enc_len = (enc_len/4)*3;
        // The request is capped so that it never reads past contentLength.
        if (enc_len>headerBytes.length+contentLength-position)
          enc_len = (int)(headerBytes.length+contentLength-position);
        // With fewer than 4 bytes of room, enc_len becomes 0 and the loop stops with whatever it
        // has filled so far.
        if (enc_len>0) {
          byte[] content_bytes = new byte[enc_len];
          int content_avail = content.read(content_bytes, 0, content_bytes.length);
          if (content_avail>0) {
            String s;
            // Only a read that is a whole multiple of 3 bytes is drained from the encoder. A
            // partial group goes through encodeChunkView instead.
            if (content_avail%3==0) {
              s = encoder.encodeChunk(content_bytes, 0, content_avail).drain().toString();
            } else { // incomplete 3-byte block: encode without draining the encoder
              s = encoder.encodeChunkView(content_bytes, 0, content_avail).toString();
            }
            byte[] sbyte = s.getBytes(com.google.common.base.Charsets.UTF_8);
            System.arraycopy(sbyte, 0, b, off, sbyte.length);
            // position moves by raw bytes read, while avail and off move by encoded bytes written.
            position += content_avail;
            avail += sbyte.length;
            off += sbyte.length;
            
          } else if (content_avail<0) {
            // end of content encountered -> set position at the end of payload and go forward
            position = (int)(headerBytes.length+contentLength);
          }
        } else
          break;
        
      } else if (position<headerBytes.length+trailerBytes.length+contentLength) {
        
        // This is the number of trailer bytes still unsent. The trailer offset is position minus
        // the header and content lengths.
        int to_avail = (int)(trailerBytes.length - position + headerBytes.length + contentLength);
        if (to_avail>len - avail)
          to_avail = len - avail;
        System.arraycopy(trailerBytes, (int)(position - headerBytes.length - contentLength), b, off, to_avail);
        position += to_avail;
        avail += to_avail;
        off += to_avail;

      } else {
        
        break;
        
      }
      
    }
    
    return (avail==0) ? -1 : avail;
  }
  
  @Override
  public void reset() throws IOException {
    position = 0;
    // The position is cleared before prepare(true) rewinds the content, so the next read starts
    // with the header again.
    prepare(true);
  }
  
  @Override
  public long skip(long n) throws IOException {
    // super.skip reads and throws away bytes through read(), so anything skipped past the header
    // is consumed as encoded output.
    if (position>headerBytes.length) {
      return super.skip(n);
    }
    // Requests that reach beyond the header move position to the header's end, and the rest is
    // skipped through read().
    if (n>headerBytes.length-position) {
      long r = 0;
      r += headerBytes.length-position;
      position += r;
      r += super.skip(n-r);
      return r;
    } else
      position += n;
    return n;
  }
}
