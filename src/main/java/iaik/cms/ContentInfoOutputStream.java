package iaik.cms;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class provides functionality to encode CMS types from output-streams.
 * 
 */

public class ContentInfoOutputStream extends OutputStream
{

	/**
	 * The OID of the object contained in this chunk.
	 */
	private ObjectID contentType;

	/**
	 * The output-stream we send our data to
	 */
	private OutputStream out;

	/**
	 * Whether subsequent calls of close() are passed to the internal output-stream
	 * default is true
	 */
	private boolean passThroughClose = true;

	private boolean headerWritten;

	private ContentInfoOutputStream()
	{}

	/**
	 * Creates a OutputStream-object which encodes a specified content-type.
	 * 
	 * @param contentType the OID of the object which follows
	 * @param out the output-stream where to write to
	 */
	public ContentInfoOutputStream(ObjectID contentType, OutputStream out)
	{
		this();
		this.out = out;
		this.contentType = contentType;
	}
	
	/**
	 * Writes the header, the ContentType and the beginning of the content.
	 * 
	 * @throws IOException if an io-error occurs writing to the underlying stream
	 */
	private void writeHeader() throws IOException
	{
		if (!headerWritten) {
			out.write(new byte[] {(byte) 0x30, (byte) 0x80});
				
			// the ContentType
			out.write(DerCoder.encode(contentType));
			
			out.write(new byte[] {(byte) 0xA0, (byte) 0x80});
			
			headerWritten = true;
		}
	}

	/**
	 * closes the ContentInfo-OutputStream
	 * when using close() on this stream (as error recovery) it will first output the mark
	 * that indicates the end of the ContentInfo
	 */
	public void close() throws IOException
	{
		if (!headerWritten) writeHeader();
		//closing the ContentInfo with a double EOC
		out.write(new byte[2]);
		out.write(new byte[2]);
		if(passThroughClose) out.close();
	}

	/**
	 * flushes the inner stream
	 * 
	 * @exception IOException if an io-error occurs writing to the underlying stream
	 */
	public void flush() throws IOException
	{
		if (!headerWritten) writeHeader();
		out.flush();
	}

	/**
	 * Returns the content
	 * 
	 * @return the contentType
	 */
	public ObjectID getContentType()
	{
		return contentType;
	}

	/**
	 * Returns whether subsequent calls to close() are passed through to the output stream
	 * 
	 * @return whether subsequent calls to close() are passed through
	 */
	public boolean isPassThroughClose()
	{
		return passThroughClose;
	}

	/**
	 * Sets whether subsequent call to close() are to be passed through to the output stream
	 * 
	 * @param passThroughClose the passThroughClose to set
	 */
	public void setPassThroughClose(boolean passThroughClose)
	{
		this.passThroughClose = passThroughClose;
	}

	/**
	 * Returns a String representation of this OutputStream
	 */
	public String toString()
	{
		return "ContentType: " + contentType.getName();
	}

	/**
	 * This method writes one byte to the output-stream.
	 * 
	 * @param b The byte to write to the output-stream.
	 * @exception IOException if an error occurs writing to the output-stream.
	 */
	public void write(int b) throws IOException
	{
		write(new byte[] {(byte)(b & 0xff)}, 0, 1);
	}

	/**
	 * Writes bytes to the output-stream.
	 * @param b the bytes to write out to the output-stream.
	 * 
	 * @exception IOException if an error occurs writing to the output-stream.
	 */
	public void write(byte[] b) throws IOException
	{
		write(b, 0, b.length);
	}

	/**
	 * Writes bytes to the output-stream.
	 * @param b the bytes to write out to the output-stream.
	 * @param off the offset i the given array b to write the content to the output-stream
	 * @param len the length of the bytes we read from the given array b and write to the output-stream 
	 * 
	 * @exception IOException if an error occurs writing to the output-stream.
	 */
	public void write(byte[] b, int off, int len) throws IOException
	{
		// make sure the header has been written first
		if (!headerWritten) writeHeader();

		out.write(b, off, len);
	}
}
