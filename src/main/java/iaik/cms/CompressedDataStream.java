package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputException;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

/**
 * The CMS CompressedDataStream type
 *
 */
public class CompressedDataStream implements ContentStream {

	public final static int IMPLICIT = 1;
	public final static int EXPLICIT = 2;
	
	public final static ObjectID contentType = ContentInfoStream.compressedDataType;
	
	private static boolean debug;

	static {
		debug = false;
		debug = DebugCMS.getDebugMode() && debug;
	}

	/**
	 * The version of this CompressedDataStream.
	 */
	protected int version_ = 0;

	/**
	 * Specifies the compression algorithm used.
	 */
	protected AlgorithmID compressionAlgorithm_;

	/**
	 * The encapsulated content type.
	 */
	protected ObjectID encapContentType_;

	/**
	 * The block size used for indefinite length coding.
	 */
	protected int blockSize_ = 2048;

	/**
	 * The stream containing the data
	 */
	protected InputStream inputStream_;
	
	/**
	 * The implicit or explicit mode for this CompressedDataStream.
	 */
	int mode = IMPLICIT;
	
	/**
	 * 1 if this object has been decoded, 0 otherwise
	 */
	int decoded = 0;
	
	/*
     * The EncapsulatedContentInfo
     */
	EncapsulatedContentInfoStream encapContentInfo;

	/*
	 * The DerInputStream the content is parsed from
	 */
	DerInputStream derInput;

	/*
     * InputStreamCompressEngine
     */
	private InputStreamCompressEngine compressEngine;

	/**
	 * The security provider that may implement additional algorithms.
	 */
	SecurityProvider securityProvider;
	
	/** Hide constructor */
	protected CompressedDataStream(){}

	/**
	 * Construct CompressedDataStream from ObjectID and InputStream
	 * @param contentType the content type
	 * @param is the input stream
	 * @param compressionAlgorithm the compression algorithm used
	 * @param mode the mode (IMPLICIT od EXPLICIT)
	 */
	public CompressedDataStream(ObjectID contentType, InputStream is,
			AlgorithmID compressionAlgorithm, int mode) {
		this();
		if (contentType == null) {
			throw new NullPointerException("No content type specified!");
		}
		if (compressionAlgorithm == null) {
			throw new NullPointerException("No compresseion algorithm specified!");
		}
		if (!((mode == IMPLICIT) || (mode == EXPLICIT))) {
			throw new IllegalArgumentException("Illegal mode specification: " + mode
					+ "! Expected " + IMPLICIT + " (implicit) or " + EXPLICIT
					+ " (explicit)");
		}
		this.encapContentType_ = contentType;
		this.mode = mode;
		inputStream_ = is;
		compressionAlgorithm_ = (AlgorithmID)compressionAlgorithm.clone();
	}

	/**
	 * Construct CompressedDataStream from InputStream
	 * 
	 * @param decoder
	 *            the input stream
	 * @exception DerInputException
	 *                if the input cannot be parsed
	 */
	public CompressedDataStream(InputStream decoder) 
			throws DerInputException, CMSParsingException, EOFException {
		this();
		decode(decoder);
	}
	
	/**
	 * Construct CompressedDataStream from InputStream with the content
	 * type <code>ObjectID.cms_data</code>.
	 * @param is
	 */
	public CompressedDataStream(InputStream is, AlgorithmID compressionAlgorithm, int mode) {
		this(ObjectID.cms_data, is, compressionAlgorithm, mode);
	}
	
	/**
	 * Initialize the InputStreamCompressEngine
	 * @exception NoSuchAlgorithmException
	 *                if the algorithm used has not been found
	 */
	private void initCompressEngine() throws NoSuchAlgorithmException {
		if (compressionAlgorithm_ == null) {
			throw new NullPointerException("Compression algorithm not set!");
		}

		if (inputStream_ == null) {
			throw new NullPointerException("Input data stream not set!");
		}

		SecurityProvider secProv = securityProvider;

		if (secProv == null) {
			secProv = SecurityProvider.getSecurityProvider();
		}
		
		compressEngine = secProv.getInputStreamCompressEngine(compressionAlgorithm_, inputStream_,
				decoded, blockSize_);
		
		inputStream_ = compressEngine.getInputStream();

	}
	
	/**
	 * Parses the EncapsulatedContentInfo and determines the mode from it.
	 * 
	 * @throws DerInputException
	 * @throws CMSParsingException
	 * @throws EOFException
	 */
	void parseEncapsulatedContent() throws DerInputException, CMSParsingException, EOFException {
		encapContentInfo = new EncapsulatedContentInfoStream(derInput);
		encapContentType_ = encapContentInfo.getContentType();
		if (encapContentInfo.hasContent()) {
			mode = IMPLICIT;
            inputStream_ = encapContentInfo.getContentInputStream();				            	
		} else mode = EXPLICIT;
	}

	/**
	 * Decode the specified CompressedDataStream out of the input stream.
	 * 
	 * @param is
	 *            an input stream providing the CompressedDataStream encoding
	 * @exception DerInputException
	 *                if the input cannot be parsed
	 * @exception CMSParsingException
     *                if the CompressedDataStream object is no valid CMS object
	 * @exception EOFException
	 *                if some unexpected end of inpt data occurs.
	 */
	public void decode(InputStream is) throws DerInputException, CMSParsingException, EOFException {
		decoded = 1;

		DerInputStream der = ((is instanceof DerInputStream) ? (DerInputStream) is
				: new DerInputStream(is)).readSequence();

		// an OBJECT IDENTIFIER first means the ContentInfo wrapper is present
		if (der.nextTag() == 6) {
			ObjectID typeID = der.readObjectID();

			if (!typeID.equals(contentType)) {
				throw new CMSParsingException("Content type not CompressedData!");
			}

			derInput = der.readContextSpecific().readSequence();
		} else {
			derInput = der;
		}

		// parse version
		version_ = derInput.readInteger().intValue();

		// parse CompressionAlgorithmIdentifier
		compressionAlgorithm_ = new AlgorithmID(derInput);

		// parse encapContentInfo
		parseEncapsulatedContent();
	}

	/**
	 * Returns the security provider the CompressedDataStream uses to load
	 * additional implementations.
	 * 
	 * @return the security provider used
     */
	public SecurityProvider getSecurityProvider() {
		return securityProvider;
	}

	/**
	 * <p>
	 * Returns the block size used when encoding an ASN1Object via
	 * toASN1Object()
	 * </p>
	 * 
	 * @return the block size used when encoding an ASN1Object
	 * 
	 * @see #toASN1Object()
	 */
	public int getBlockSize() {
		return blockSize_;
	}

	/**
	 * <p>
	 * Returns information about the compression algorithm used
	 * </p>
	 * 
	 * @return the compressionAlgorithm
	 */
	public AlgorithmID getCompressionAlgorithm() {
		return compressionAlgorithm_;
	}
	
	/**
	 * <p>
	 * Returns the content type of the CompressedDataStream
	 * </p>
	 * 
	 * @return the content type of the CompressedDataStream
	 */
	public ObjectID getContentType() {
		return contentType;
	}

    /**
	 * <p>
	 * Returns the content type of the compressed data itself.
	 * </p>
	 * 
	 * @return the encapContentType
	 */
	public ObjectID getEncapsulatedContentType() {
		return encapContentType_;
	}

	/**
	 * Returns the input stream of the compress engine; the engine is
	 * initialized if this has not been done yet.
	 * 
	 * @return the input stream
	 */
	public InputStream getInputStream() throws IOException, NoSuchAlgorithmException {
		if (compressEngine == null) {
			initCompressEngine();
		}
		
		return inputStream_;
	}

	/**
	 * Returns the implicit or explicit compress mode.
	 * 
	 * @return the compress mode (implicit or explicit).
	 */
	public int getMode() {
		return mode;
	}
	
	/**
	 * Returns the version of this CompressedDataStream.
	 * 
	 * @return the version of this CompressedDataStream
	 */
	public int getVersion() {
		return version_;
	}

	/**
	 * Sets a security provider the CompressedDataStream will use to load
	 * additional implementations.
	 * 
	 * @param securityProvider
	 */
	public void setSecurityProvider(SecurityProvider securityProvider) {
		this.securityProvider = securityProvider;
	}

	/**
	 * <p>
	 * Sets the block size to use when using indefinite length coding for
	 * unknown length contents
	 * </p>
	 * 
	 * @param blockSize
	 *            the block size to use
	 */
	public void setBlockSize(int blockSize) {
		blockSize_ = blockSize;
	}

	/**
	 * Sets the input stream of the content and initializes the compress engine.
	 * 
	 * @param detachedContent
	 *            the input stream of the content
	 * @exception IOException
	 *                if any I\\O error occurs
	 * @exception NoSuchAlgorithmException
	 *                if the compression algorithm is not found
	 */
	public void setInputStream(InputStream detachedContent) throws IOException,
			NoSuchAlgorithmException {
		inputStream_ = detachedContent;
		initCompressEngine();
	}
	
	/**
	 * <p>
	 * Returns the CompressedDataStream-Object encoded as ASN1Object
	 * </p>
	 * 
	 * @return the CompressedDataStream-Object encoded as ASN1Object
	 * 
	 * @exception CMSException
	 *                if the object cannot be encoded
	 */
	public ASN1Object toASN1Object() throws CMSException {
		return toASN1Object(blockSize_);
	}

	/**
	 * <p>
	 * Returns the CompressedDataStream-Object encoded as ASN1Object.
	 * </p>
	 * 
	 * @param blockSize
	 *            the chunk length used when encoding an object
	 * @return the CompressedDataStream-Object encoded as ASN1Object
	 * 
     * @exception CMSException
	 *                if the object cannot be encoded
	 */
	protected ASN1Object toASN1Object(int blockSize) throws CMSException {
		if (blockSize <= 0) {
			blockSize = blockSize_;
		}

		if (compressionAlgorithm_ == null) {
			throw new NullPointerException("Compression algorithm not set!");
		}

		if (inputStream_ != null && (compressEngine == null)) {
			try {
				initCompressEngine();
			} catch (NoSuchAlgorithmException e) {
				throw new CMSException(e.toString());
			}			
		}

		if (mode == IMPLICIT) {

			if (inputStream_ == null) {
				throw new NullPointerException("InputStream not set!");
			}

			encapContentInfo = new EncapsulatedContentInfoStream(inputStream_, encapContentType_);
			encapContentInfo.setBlockSize(blockSize);
		} else {
			if (encapContentInfo == null) {
				encapContentInfo = new EncapsulatedContentInfoStream(encapContentType_);
				encapContentInfo.setBlockSize(blockSize);
			}
			
		}

		ConstructedType compressedData = new SEQUENCE(blockSize > 0);

		// first add the version
		compressedData.addComponent(new INTEGER(version_));

		// second add the compressionAlgorithm identifiers
		if (compressionAlgorithm_.getParameter() == null) {
			compressionAlgorithm_.encodeAbsentParametersAsNull(false);
		}
		compressedData.addComponent(compressionAlgorithm_.toASN1Object());

		// third add the EncapsulatedContentInfo
		compressedData.addComponent(encapContentInfo.toASN1Object());
		
		return compressedData;
	}

	/**
	 * Returns the ASN.1/DER internal textual representation for the
	 * ASN1Object.
	 * 
	 * @return a ASN.1/DER internal representation of this ASN1Object
	 */
	public String toString() {
		return toString(false);
	}

	/**
	 * <p>
	 * Returns a String representation of this CompressedDataStream-Object
	 * </p>
	 * 
	 * @param lineSeparator
	 *            not used
	 * @return a String representation for this CompressedDataStream
	 */
	public String toString(boolean lineSeparator) {
		StringBuffer s = new StringBuffer();

		s.append("Version: " + version_ + "\n");
		s.append("compressionAlgorithm: " + compressionAlgorithm_.getName());
		s.append("encapContentInfo: " + encapContentInfo);

		return s.toString();
	}

	/**
	 * <p>
	 * Encodes this CompressedDataStream object and writes the encoded byte
	 * array to the given output stream.
	 * </p>
	 * 
	 * @param out
	 *            the output stream where to write the encoded
	 * 
	 * @exception IOException
	 *                if any I/O error occurs
	 */
	public void writeTo(OutputStream out) 
	throws IOException {
		try {
			DerCoder.encodeTo(toASN1Object(), out);
		} catch (CMSException e) {
			throw new IOException(e.toString());
		}
	}

	/**
	 * <p>
	 * Encodes this CompressedDataStream object and writes the encoded byte
	 * array to the given output stream.
	 * </p>
	 * 
	 * @param out
	 *            the output stream where to write the encoded
	 * @param blockSize
	 *            the block size to use when encoding an object
	 * 
	 * @exception IOException
	 *                if any I/O error occurs
	 */
	public void writeTo(OutputStream out, int blockSize)
	throws IOException {
		try {
			DerCoder.encodeTo(toASN1Object(blockSize), out);
		} catch (CMSException e) {
			throw new IOException(e.toString());
		}
	}

}
