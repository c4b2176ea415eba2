package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.EncryptedContentInfoStream;
import iaik.cms.KeyIdentifier;
import iaik.cms.OriginatorInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.Utils;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.crypto.SecretKey;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePartDataSource;

/**
 * S/MIME enveloped-data content. A parsed object keeps its source in dataSource, and writeTo
 * copies those bytes unchanged. Changing recipients, the symmetric key or the recipient list
 * clears dataSource, so the next writeTo encrypts the message again instead of copying the old
 * envelope.
 */
public class EncryptedContent extends SMimeContent
{
    private SMimeEncrypted encryptedContent;


    /**
     * Create a new <code>EncryptedContent</code> object.
     */
    public EncryptedContent()
    {
        // The default type is application with the pkcs7 MIME subtype and file name smime.p7m;
        // setSMimeType then adds smime-type=enveloped-data.
        this.contentType = new ContentType("application", SMimeParameters.mimeType,
                null);
        this.contentType.setParameter("name", "smime.p7m");
        setSMimeType();
    }


    /**
     * Create a new <code>EncryptedContent</code> object from the specified
     * <code>CryptoContent</code>.
     *
     * @param content a <code>CryptoContent</code> to use
     */
    public EncryptedContent(CryptoContent content)
    {
        this();
        setContent(content, content.getContentType());
        // Adds smime-type=enveloped-data again after setContent has run, so the parameter is set
        // on the content type in effect at that point.
        setSMimeType();
    }


    /**
     * Read an encrypted Content of the input stream.
     *
     * @param in an <code>InputStream</code> to read the data from
     */
    public EncryptedContent(InputStream in) throws IOException
    {
        this(new MimePartDataSource(SMimeUtil.parseMimeMessage(in)));
    }


    /**
     * Create a new <code>EncryptedContent</code> object from the specified
     * <code>DataSource</code>.
     *
     * @param dataSource a <code>DataSource</code> to read from
     */
    public EncryptedContent(DataSource dataSource)
    {
        this();
        try {
            // The source is parsed first; dataSource is only kept if parsing succeeds, so writeTo
            // never copies bytes that did not parse as an envelope.
            this.encryptedContent = new SMimeEncrypted(dataSource.getInputStream());
            this.dataSource = dataSource;

            try {
                // The source's own content type replaces the default; if it cannot be parsed, the
                // default from this() stays, with its name and smime-type parameters.
                this.contentType = new ContentType(dataSource.getContentType());
            } catch (Exception e) {
                // keep the default content type
            }
        } catch (Throwable undeclared) {
            // Rethrows checked exceptions such as IOException unchanged, although the constructor
            // declares none.
            throw sneakyThrow(undeclared);
        }
    }


    /**
     * Specify the recipient information.
     *
     * @param recipientCert the certificate of the recipient
     * @param keyEncryptionAlg the algorithm to encrypt the symmetric key with
     * @param keyEncryptionParam the algorithm parameters to encrypt the
     * symmetric key with
     * @param numBits the number of bits of the symmetric key to use
     * @return the key pair returned for this recipient, if any
     * @exception SMimeException if an internal error occurs
     */
    public KeyPair addRecipient(X509Certificate recipientCert,
            AlgorithmID keyEncryptionAlg, AlgorithmID keyEncryptionParam,
            int numBits)
        throws SMimeException
    {
        if (this.encryptedContent == null) {
            this.encryptedContent = new SMimeEncrypted();
        }

        // Clears dataSource so writeTo builds a new envelope that includes this recipient, instead
        // of copying the parsed bytes.
        this.dataSource = null;

        return this.encryptedContent.addRecipient(recipientCert,
                keyEncryptionAlg, keyEncryptionParam, numBits);
    }


    /**
     * Add a new recipient specified by the given
     * <code>RecipientInfo</code>.
     *
     * @param recipientInfo the recipient info
     */
    public void addRecipient(RecipientInfo recipientInfo)
    {
        if (this.encryptedContent == null) {
            this.encryptedContent = new SMimeEncrypted();
        }

        this.encryptedContent.addRecipientInfo(recipientInfo);
        this.dataSource = null;
    }


    /**
     * Add a recipient specified by its certificate and key encryption
     * algorithm.
     *
     * @param recipientCert the certificate of the recipient
     * @param keyEncryptionAlg the algorithm to encrypt the symmetric key with
     */
    public void addRecipient(X509Certificate recipientCert,
            AlgorithmID keyEncryptionAlg)
    {
        if (this.encryptedContent == null) {
            this.encryptedContent = new SMimeEncrypted();
        }

        this.encryptedContent.addRecipient(recipientCert,
                keyEncryptionAlg);
        this.dataSource = null;
    }


    /**
     * Decrypt the symmetric key.
     *
     * @param privateKey the recipient's private key to decrypt the symmetric
     * key with
     * @param version the version of the EnvelopedContent
     * @return the symmetric key
     * @exception SMimeException if no EnvelopedData is included or the key
     * cannot be decrypted
     */
    public SecretKey decryptSymmetricKey(Key privateKey, int version)
        throws SMimeException
    {
        if (this.encryptedContent == null) {
            throw new SMimeException
                ("Cannot decrypt key; no EnvelopedData included");
        }

        return this.encryptedContent.decryptSymmetricKey(privateKey, version);
    }


    /**
     * Decrypt the symmetric key.
     *
     * @param privateKey the recipient's private key to decrypt the symmetric
     * key with
     * @param keyID the key identifier to find the <code>RecipientInfo</code>
     * entry for decryption
     * @return the symmetric key
     * @exception SMimeException if no EnvelopedData is included or the key
     * cannot be decrypted
     */
    public SecretKey decryptSymmetricKey(Key privateKey, KeyIdentifier keyID)
    {
        try {
            if (this.encryptedContent == null) {
                throw new SMimeException
                    ("Cannot decrypt key; no EnvelopedData included");
            }

            return this.encryptedContent.decryptSymmetricKey(privateKey, keyID);
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }


    /**
     * Decrypt the symmetric key.
     *
     * @param privateKey the recipient's private key to decrypt the symmetric
     * key with
     * @param recipientCert the encryption key certificate of the recipient
     * @return the symmetric key
     * @exception SMimeException if no EnvelopedData is included or the key
     * cannot be decrypted
     */
    public SecretKey decryptSymmetricKey(Key privateKey,
            X509Certificate recipientCert)
        throws SMimeException
    {
        if (this.encryptedContent == null) {
            throw new SMimeException
                ("Cannot decrypt key; no EnvelopedData included");
        }

        return this.encryptedContent.decryptSymmetricKey(privateKey,
                recipientCert);
    }


    public InputStream getContentInputStream() throws IOException
    {
        InputStream cin = null;

        // Without a data handler, the stream comes straight from the envelope object.
        if (this.dataHandler == null) {

            cin =  this.encryptedContent.getInputStream();
        } else if (this.message == null) {
            throw new NullPointerException("No message to read!");
        } else {
            // The message is written by a separate thread into a pipe while the caller reads the
            // other end. Piped streams must be used from two threads, or a full pipe blocks
            // forever.
            PartWriterThread writer = null;

            try {
                PipedOutputStream os = new PipedOutputStream();
                cin = new PipedInputStream(os);

                writer = new PartWriterThread(this.message, os);
                writer.start();
            } finally {
                if (writer != null) {
                    // This only sees an error the writer has recorded by this point.
                    Throwable exception = writer.getException();

                    if (exception != null) {

                        throw new IOException
                            ("Error reading content: " + exception.toString());
                    }
                }
            }
        }

        return cin;
    }


    /**
     * Returns a <code>DataHandler</code> according to the
     * <code>InputStream</code> of this nested Part.
     *
     * @return a <code>DataHandler</code> object
     */
    @Override
    public DataHandler getDataHandler()
    {
      try {
        // Built lazily on first call and then cached. The parsed MimeMessage is stored in message,
        // which getContentInputStream and writeTo depend on. If this returns null, writeTo has no
        // message to encrypt.
        if (this.dataHandler == null && this.encryptedContent != null) {

            InputStream in = this.encryptedContent.getInputStream();

            if (in != null) {
                in = new BufferedInputStream(in);

                // When a temp directory is configured, the stream first goes through
                // SMimeUtil.bufferContent before parsing.
                if(SMimeParameters.hasTempDirectory()) {
                    try {
                        in = SMimeUtil.bufferContent(in);
                    } catch (IOException e) {
                        throw new MessagingException(e.toString());
                    }
                }

                this.message = new MimeMessage(null, in);
                this.dataHandler = this.message.getDataHandler();

                SMimeParameters.setDataHandlerCommandMap(this.dataHandler);
            }
        }

        return this.dataHandler;
      } catch (Throwable undeclared) {
        // MessagingException from parsing the decrypted message is passed on undeclared
        throw sneakyThrow(undeclared);
      }
    }

    /**
     * Return the content encryption algorithm.
     *
     * @return the AlgorithmID
     */
    public AlgorithmID getEncryptionAlgorithm()
    {
        AlgorithmID encryptionAlgID = null;

        if (this.encryptedContent != null) {
            EncryptedContentInfoStream encInfo =
                this.encryptedContent.getEncryptedContentInfo();

            if (encInfo != null) {
                encryptionAlgID = encInfo.getContentEncryptionAlgorithm();
            }
        }

        return encryptionAlgID;
    }


    /**
     * Return <code>OriginatorInfo</code> for this EnvelopedData.
     *
     * @return the OriginatorInfo
     */
    public OriginatorInfo getOriginatorInfo()
    {
        OriginatorInfo originatorInfo = null;

        if (this.encryptedContent != null) {
            originatorInfo = this.encryptedContent.getOriginatorInfo();
        }

        return originatorInfo;
    }


    /**
     * Get the index of the <code>RecipientInfo</code> that corresponds to
     * the specified recipient certificate.
     *
     * @param recipientCert the certificate of the supposed recipient
     * @return the index of a <code>RecipientInfo</code> that matches, or
     * <code>-1</code> if none is available
     */
    public int getRecipientInfoIndex(X509Certificate recipientCert)
    {
        int matchingID = -1;

        if (this.encryptedContent != null) {
            matchingID = this.encryptedContent.getRecipientInfoIndex(recipientCert);
        }

        return matchingID;
    }


    /**
     * Return an array of <code>RecipientInfo</code> objects.
     *
     * @return RecipientInfo[]
     */
    public RecipientInfo[] getRecipientInfos()
    {
        RecipientInfo[] recipientInfo;

        if (this.encryptedContent != null) {
            recipientInfo = this.encryptedContent.getRecipientInfos();
        } else {
            // Returns an empty array, never null, when no envelope exists.
            recipientInfo = new RecipientInfo[0];
        }

        return recipientInfo;
    }


    /**
     * Get the S/MIME type of this content.
     *
     * @return the S/MIME type as a <code>String</code>.
     */
    @Override
    public String getSMimeType()
    {
        return "enveloped-data";
    }


    /**
     * Specify the algorithm to use for symmetric encryption.
     *
     * @param encAlg specifies the symmetric encryption algorithm
     * @param numBits the number of bits of the symmetric key to use
     */
    public void setEncryptionAlgorithm(AlgorithmID encAlg, int numBits)
    {
        if (this.encryptedContent == null) {
            this.encryptedContent = new SMimeEncrypted();
        }

        this.encryptedContent.createSymmetricKey(encAlg, numBits, null);

        this.dataSource = null;
    }


    /**
     * Set the symmetric encryption algorithm and key to use.
     *
     * @param encAlg specifies the symmetric encryption algorithm
     * @param symmetricKey the already created symmetric key to use
     */
    public void setEncryptionAlgorithm(AlgorithmID encAlg,
            SecretKey symmetricKey)
    {
        if (this.encryptedContent == null) {
            this.encryptedContent = new SMimeEncrypted();
        }

        this.encryptedContent.setSymmetricKey(encAlg, symmetricKey, null);

        this.dataSource = null;
    }

    /**
     * Set the MIME headers for the specified <code>Part</code> according
     * to S/MIME content.
     *
     * @param part a <code>Part</code> to set headers for
     */
    @Override
    public void setHeaders(Part part)
    {
        try {
            part.setDisposition(Part.ATTACHMENT);
            part.setFileName("smime.p7m");
            part.setHeader("Content-Transfer-Encoding", "base64");
        } catch (MessagingException msgError) {
            throw new InternalErrorException(msgError);
        }
    }


    /**
     * Set <code>OriginatorInfo</code> for this EnvelopedData.
     *
     * @param originatorInfo contains information about the sender
     */
    public void setOriginatorInfo(OriginatorInfo originatorInfo)
    {
        if (this.encryptedContent == null) {
            this.encryptedContent = new SMimeEncrypted();
        }

        // Like the recipient and key setters, this clears dataSource, so writeTo builds a new
        // envelope that includes the originator info.
        this.encryptedContent.setOriginatorInfo(originatorInfo);
        this.dataSource = null;
    }


    /**
     * Set the complete array of <code>RecipientInfo</code> objects.
     *
     * @param newRecipientInfos the RecipientInfo objects
     */
    public void setRecipients(RecipientInfo[] newRecipientInfos)
    {
        if (this.encryptedContent == null) {
            this.encryptedContent = new SMimeEncrypted();
        }

        this.encryptedContent.setRecipientInfos(newRecipientInfos);
        this.dataSource = null;
    }


    /**
     * Set the S/MIME type parameter of the content type header according
     * to this S/MIME content.
     */
    public void setSMimeType(){
        this.contentType.setParameter("smime-type", "enveloped-data");
    }

    /**
     * Set up the cipher with the given recipient key.
     *
     * @param recipientKey the recipient's key
     * @exception InvalidKeyException if the specified key is invalid
     * @exception SMimeException if no EnvelopedData is included or the
     * cipher setup fails
     */
    public void setupCipher(Key recipientKey)
    {
        try {
            if (this.encryptedContent == null) {
                throw new SMimeException
                    ("Cannot setup cipher; no EnvelopedData included");
            }

            try {
                // InvalidKeyException reaches the caller unchanged. Any other failure becomes an
                // SMimeException that carries only the text of the cause.
                this.encryptedContent.setupCipher(recipientKey);
            } catch (InvalidKeyException e) {
                throw e;
            } catch (Exception e) {
                throw new SMimeException("Cipher setup error: " + e.toString());
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }


    /**
     * Write the encrypted content to the specified OutputStream.
     *
     * @param outStream an <code>OutputStream</code> to write the data to
     */
    public void writeTo(OutputStream outStream)
    {
        try {
            // Writing order: the original source bytes if available, otherwise a fresh encryption
            // of the parsed message.
            if (this.dataSource != null) {
                InputStream ins = null;

                if ((ins = this.dataSource.getInputStream()) != null) {
                    try {
                        // Copies in 8 KB chunks. The source stream is closed even if the copy
                        // fails.
                        Utils.copyStream(ins, outStream, new byte[8192]);
                    } finally {
                        if (ins != null) {
                            try {
                                ins.close();
                            } catch (IOException e) {
                                // ignore
                            }
                        }
                    }

                    // The copy is complete, so nothing is encrypted.
                    return;
                }
            }

            // Encrypting needs both the data handler and the parsed message, as set up by
            // getDataHandler.
            if (this.dataHandler != null && this.message != null) {

                if (this.encryptedContent == null) {
                    throw new NullPointerException("Cannot encrypt message! " +
                            "Missing encryption information " +
                            "(algorithm, recipientInfo...)");
                }

                try {
                    // The cipher is initialised before the writer thread starts, so an unknown
                    // algorithm fails without leaving a thread writing into the pipe.
                    this.encryptedContent.initCipher();
                } catch (NoSuchAlgorithmException e) {
                    throw new MessagingException("Cannot encrypt message; " +
                            "cipher setup error: " + e.toString());
                }

                // The writer thread feeds the plain MIME message into the pipe. This thread reads
                // it from the other end, encrypts it and writes it in blockSize chunks.
                PipedOutputStream theq = new PipedOutputStream();
                InputStream theis = new PipedInputStream(theq);
                PartWriterThread writer =
                    new PartWriterThread(this.message, theq);

                writer.start();

                try {
                    this.encryptedContent.setInputStream(theis);
                    this.encryptedContent.writeTo(outStream, this.blockSize);
                } catch (Exception e) {
                    throw new MessagingException(e.toString());
                } finally {

                    if (theis != null) {
                        try {
                            // Closing the reading end makes further writes by the writer thread
                            // fail instead of blocking once this thread stops reading.
                            theis.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }

                    if (writer != null) {
                        // The writer's error is checked after encryption. Because it is thrown
                        // from finally, it replaces any exception raised in the try block.
                        Throwable exception = writer.getException();

                        if (exception != null) {
                            throw new MessagingException(exception.toString());
                        }
                    }
                }
            } else {
                throw new NullPointerException
                    ("Cannot send message! No content data available!");
            }
        } catch (Throwable undeclared) {
            // Checked exceptions pass through unwrapped, although writeTo declares none.
            throw sneakyThrow(undeclared);
        }
    }


    /**
     * Rethrow the given throwable without declaring it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is erased at run time, so a checked exception is thrown without being
        // declared. The RuntimeException return type only lets callers write "throw
        // sneakyThrow(e)".
        throw (T) thrown;
    }
}
