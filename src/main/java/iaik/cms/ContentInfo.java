package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.TracedInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * This class represents the CMS type ContentInfo.
 * 
 */
public class ContentInfo
{

	/**
	 * The content of this ContentInfo as DerInputStream.
	 */
	private DerInputStream content_;

	/**
	 * Flag indicating whether the content has already been parsed, default is false. Maybe it
	 * it nor possible to parse the content (f.e. if the content is not an ASN1Object)
	 */
	private boolean parsed_ = false;

	/**
	 * The content-type of this ContentInfo.
	 */
	private ObjectID contentType_;

	/**
	 * The content of this ContentInfo.
	 */
	private Content theContent_;
	
	/**
	 * The content factory
	 */
	private static ContentFactory contentFactory_;

	/**
	 * The content class
	 */
	static Class contentClass_;
   	
	/**
	 * The names of the Implementation classes of the content types
	 */
	private static final HashMap contentImplNames = new HashMap(10);

	static {
		try {
			String className = Utils.getIaikProviderVersion() >= 3.17
			 ? ""
			 : "";
			contentFactory_ = (ContentFactory) Class.forName(className).newInstance();
		} catch (Throwable e) {
			// use default
			contentFactory_ = new NewInstanceContentFactory();
		}

		contentImplNames.put(ObjectID.cms_data, "iaik.cms.Data");
		contentImplNames.put(ObjectID.cms_digestedData, "iaik.cms.DigestedData");
		contentImplNames.put(ObjectID.cms_signedData, "iaik.cms.SignedData");
		contentImplNames.put(ObjectID.cms_envelopedData, "iaik.cms.EnvelopedData");
		contentImplNames.put(ObjectID.cms_encryptedData, "iaik.cms.EncryptedData");
		contentImplNames.put(ObjectID.cms_authData, "iaik.cms.AuthenticatedData");
		contentImplNames.put(ContentInfoStream.authEnvelopedDataType, "iaik.cms.AuthEnvelopedData");
		
		contentImplNames.put(ContentInfoStream.compressedDataType, "iaik.cms.CompressedData");
		contentImplNames.put(ObjectID.receipt, "iaik.smime.ess.Receipt");
	};

	/**
	 * indicates if the content should be kept encoded.
	 */
	private static boolean keepEncoded = false;

	/**
	 * The byte-encoded content.
	 */
	private byte[] encodedContent;

	private ContentInfo()
	{}

	/**
	 * Decodes the ContentInfo from an ASN1Object.
	 * 
	 * @param obj
	 *            the ASN1Object representation of this ContentInfo.
	 * 
	 * @exception CMSParsingException
	 *                if the ContentInfo cannot be parsed from the coded bytes.
	 */
	public ContentInfo(ASN1Object obj) throws CMSParsingException
	{
		this();
		ByteArrayInputStream bais = new ByteArrayInputStream(DerCoder.encode(obj));
		try {
			decode(new DerInputStream(bais));
		}
		catch (IOException e) {
			throw new CMSParsingException("Error parsing ContentInfo: " + e.getMessage());
		}
	}

	/**
	 * Create a ContentInfo object.
	 * 
	 * @param content
	 *            The content of the ContentInfo.
	 */
	public ContentInfo(Content content)
	{
		this();

		contentType_ = content.getContentType();
		theContent_ = content;
	}

	/**
	 * Reads the ContentInfo from a Stream.
	 * 
	 * @param in
	 *            The stream from which the object is read.
	 *
	 * @exception CMSParsingException if the ContentInfo cannot be parsed from the coded bytes.
	 * @exception IOException if an I/O error occurs
	 */
	public ContentInfo(InputStream in) 
			throws CMSParsingException, IOException
	{
		this();

		if (in instanceof DerInputStream)
			decode((DerInputStream) in);
		else
			decode(new DerInputStream(in));
	}

	/**
	 * Parse the content.
	 * 
	 * @exception CMSParsingException if the ContentInfo cannot be parsed from the coded bytes.
	 * @exception IOException if an I/O error occurs
	 */
	private void parseContent() 
			throws CMSParsingException, IOException
	{	
		if (content_ == null) {
			return;
		}

		// the contents
		try {
			theContent_ = create(contentType_);
		}
		catch (CMSException cmsEx) {
			throw new CMSParsingException(cmsEx.getMessage());
		}

		if (keepEncoded) {
			TracedInputStream tracedIn = new TracedInputStream(content_);
			theContent_.decode(tracedIn);
			encodedContent = tracedIn.getTracedData();
			// read the EOC explicitely
			content_.readEOC();
		}	
		else {
			theContent_.decode(content_);
		}
	     parsed_ = true;
	}	    

	/**
	 * Loads the class with the given name.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex){
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	/**
	 * Create a Content class for the specified OID (if existent).
	 * 
	 * @param oid the object ID of the content to create.
	 * @return a Content for that class
	 * 
	 * @exception CMSException  
	 */
	public static Content create(ObjectID oid) throws CMSException
	{
		Content result = null;
		try {
			result = (Content)contentFactory_.create(
					(contentClass_ != null) ?
					contentClass_ : 
					(contentClass_ = loadClass("iaik.cms.Content")),
					oid, false
			);
		}
		catch (Exception i) {
			// no ContentFactory registered for this content-type, try it manually
			String className = (String) contentImplNames.get(oid);
			if (className == null) {
				throw new CMSException("No implementation for " + oid.getName());
			}
			
			try {
				Class clazz = Class.forName(className);
				if (clazz == null) {
					throw new CMSException("No implementation for " + oid.getName());
				}
				register(oid, clazz);
				result = (Content) contentFactory_.create(
						(contentClass_ != null) ?
						contentClass_ : 
						(contentClass_ = loadClass("iaik.cms.Content")),
						oid, false
			);
			}
			catch (ClassNotFoundException ex) {
				throw new CMSException(ex.toString());
			}
			catch (InstantiationException ex) {
				throw new CMSException(ex.toString());
			}
		}

		return result;
	}

	/**
	 * Create a Content from ASN1Object for the specified OID (if existent).
	 * 
	 * @param oid the object ID of the content to create.
	 * @param content the asn.1 object where this content should be obtained from
	 * @return Content the created Content for that class.
	 * 
	 * @throws CMSParsingException if parsing the CMS fails (CMSParsingException is a descendant of CMSException)   
	 */
	public static Content create(ObjectID oid, ASN1Object content) throws CMSParsingException
	{
		Content result = null;
		try {
			result = create(oid);
			result.decode(content);
		}
		catch (CMSException cms) {
			throw new CMSParsingException(cms.getMessage());
		}
		return result;
	}

	/**
	 * Decide wether the content should be kept encoded or if the usual decoding
	 * is preferred.
	 * 
	 * @param keepEncoded
	 *            true to keep the encoded bytes of the content.
	 */
	public static void keepEncodedContent(boolean keepEncoded)
	{
		ContentInfo.keepEncoded = keepEncoded;
	}

	/**
	 * This registers the class for the given content-type.
	 * 
	 * @param obj
	 *            the class for the given OID.
	 * @param contentType
	 *            the content-type.
	 */
	public static void register(ObjectID contentType, Class obj) {
		contentFactory_.register(
				(contentClass_ != null) ?
				contentClass_ : 
				(contentClass_ = loadClass("iaik.cms.Content")),
				contentType, obj
		);
	}
	
	/**
	 * Decodes the ContentInfo from a DerInputStream.
	 * 
	 * @param decoder
	 *            the DerInputStream from which the contets are read.
	 * 
	 * @exception CMSParsingException
	 *                if the ContentInfo cannot be parsed from the coded bytes
	 * @exception IOException if an I/O error occurs
	 */
	protected void decode(DerInputStream decoder) 
			throws CMSParsingException, IOException
	{
		DerInputStream der = decoder.readSequence();

		// first the ContentType
		contentType_ = der.readObjectID(); // is for example signedData

		// then the content
		content_ = der.readContextSpecific(); 

		if (keepEncoded) {
			parseContent();
		}
	}

	/**
	 * This method returns the content of the ContentInfo; the content is parsed
	 * if this has not been done yet.
	 *
	 * @return the content of the ContentInfo.
	 */
	public Content getContent() {
		if (theContent_ == null) {
			try {
				parseContent();
			} catch(Exception e) {
				throw new CMSRuntimeException("Error parsing content: " + e.toString());
			}
		}

		return theContent_;
	}
	
	/**
	 * This method returns the content of this ContentInfo as DerInputStream, to be able to read 
	 * large amounts of data without allocating them 
	 * 
	 * @return the inputStream with the content of this ContentInfo
	 */
	public InputStream getContentInputStream() {
		InputStream contentInput = null;
		
		if (encodedContent != null) {
			contentInput = new ByteArrayInputStream(encodedContent);	
		}
		else if (content_ != null) { 
			parsed_ = true;
			contentInput = content_;
		}
		
		return contentInput;
	}

	/**
	 * This method returns the content-type of the ContentInfo.
	 *
	 * @return the content-type of the ContentInfo.
	 */
	public ObjectID getContentType() {
		return contentType_;
	}

	/**
	 * This method returns the encoded ContentInfo.
	 *
	 * @return the encoded ContentInfo.
	 *
	 * @exception CMSException if the contenInfo object is not well-formed.
	 */
	public byte[] getEncoded() throws CMSException {
		return toByteArray();
	}

	/**
	 * This method sets the content of the ContentInfo. Use this method for the construction of a
	 * ContentInfo.
	 *
	 * @param content the content
	 */
	public void setContent(Content content) {
		contentType_ = content.getContentType();
		theContent_ = content;
	}

	/**
	 * This method returns the ContentInfo as an ASN1Object.
	 *
	 * @return the ContentInfo-Object as an ASN1Object.
	 *
	 * @exception CMSException if the ContentInfo-Object is not well-formed.
	 */
	public ASN1Object toASN1Object() throws CMSException
	{
		// check whether the contentType_ is set
		if (contentType_ == null) {
			throw new CMSException("Cannot create ASN.1 object. At least the content type must be set!");
		}
		
		boolean useIndefLength = false;
		if (theContent_ != null && theContent_.getBlockSize() > 0) {
			useIndefLength = true;
		}
		ConstructedType contentInfo = new SEQUENCE(useIndefLength);

		// first the ContentType
		contentInfo.addComponent(contentType_); // is for example signedData.

		// check whether content is parsed
		if (!parsed_) {
			try {
				parseContent();
			}
			catch(IOException ioEx) {
				throw new CMSException(ioEx.getMessage());
			}
		}	

		// then to the content itself
		if (theContent_ == null) {
			throw new CMSException("CMS ContentInfo with empty content not allowed!");
		}
		else {
			ASN1Object contentASN1 = new CON_SPEC(0, theContent_.toASN1Object());
			// content is a constructed explicit type [0]
			contentASN1.setIndefiniteLength(useIndefLength);
			contentInfo.addComponent(contentASN1);
		}
		return contentInfo;
	}

	/**
	 * This method returns the ContentInfo asn the DER encoded byte-array.
	 *
	 * @return the encoded ContentInfo-Object.
	 *
	 * @exception CMSException if the ContentInfo-Object is not well-formed.
	 */
	public byte[] toByteArray() throws CMSException
	{
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DerCoder.encodeTo(toASN1Object(), baos);
			return baos.toByteArray();
		}
		catch(IOException ioEx) {
			throw new CMSException(ioEx.getMessage());
		}
	}

	/**
	 * Returns the ASN.1/DER internal textual representation for the ASN1Object.
	 *
	 * @return an ASN.1/DER internal representation of this ASN1Object
	 */
	public String toString()
	{
		return toString(false);
	}

	/**
	 * This method returns the ContentInfo-Object as a String.
	 *
	 * @param lineSeparator whether the single values shall be separated by a new line
	 * @return the ContentInfo as a String.
	 */
	public String toString(boolean lineSeparator)
	{
		StringBuffer buffer = new StringBuffer();

		buffer.append("ContentType: " + contentType_.getName() + " {\n");
		if (theContent_ == null) {
			buffer.append("No content!\n");
		}
		else {
			buffer.append(theContent_.toString(lineSeparator) + "\n}");
		}

		return buffer.toString();
	}
	
	/**
	 * Writes the ContentInfo-object DER-encoded to an OutputStream
	 * 
	 * @param out
	 *            the OutputStream where to write to
	 * 
	 * @exception CMSException if the ContentInfo-object cannot be encoded properly
	 * @exception IOException if an I/O error occurs
	 */
	public void writeTo(OutputStream out) throws CMSException, IOException
	{
		DerCoder.encodeTo(toASN1Object(), out);
	}
}
