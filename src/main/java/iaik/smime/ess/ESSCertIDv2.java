package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.SecurityProvider;

import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * The ESSCertIDv2 class provides the basic data structures to hold certificate identifiers,
 * based on the SHA-256 hash algorithm. They are used for signing certificate attributes.<p>
 * 
 * <pre>
 * ESSCertIDv2 ::=  SEQUENCE {
 *   hashAlgorithm    AlgorithmIdentifier DEFAULT {sha-256},
 *   certHash        OCTET STRING,
 *   issuerSerial  ESSIssuerSerial OPTIONAL
 * }
 * </pre>
 * 
 */  
public class ESSCertIDv2 extends ESSCertID {

    /**
     * SHA-256 is the DEFAULT value in the ESSCertIDv2 syntax. It is cloned so the shared
     * AlgorithmID.sha256 is not the stored instance.
     */
    private final static AlgorithmID defaultHashAlgorithm2 = (AlgorithmID)AlgorithmID.sha256.clone();

    /**
     * Creates an ESSCertIDv2.
     */
    public ESSCertIDv2() {
      super((AlgorithmID)defaultHashAlgorithm2.clone());
    }

    /**
     * Creates an ESSCertIDv2 from its encoding.
     * 
     * @param asn1 The ASN.1 encoded ESSCertIDv2.
     * @exception CodingException If the ASN.1 encoded ESSCertID cannot be parsed.
     */
    public ESSCertIDv2(ASN1Object asn1) throws CodingException {
      // The superclass constructor calls decode, which calls the overridden decodeHashAlgorithm
      // before this constructor body runs. That method uses only the static default, which is
      // already initialized by then.
      super(asn1);
    }

    /**
     * Creates an ESSCertIDv2 from the given certificate and hash algorithm, 
     * using the default security provider.
     * 
     * @param hashAlgorithm the hash algorithm.
     * @param certificate The certificate to compute the hash for.
     * @param useIssuerSerial Determines whether to include the certificate issuer and serial
     * number (if true) or not.
     * 
     * @exception NoSuchAlgorithmException If the message digest algorithm is not supported.
     * @exception CertificateException if the certificate's data retrieval failed.
     */
    public ESSCertIDv2(AlgorithmID hashAlgorithm, Certificate certificate, boolean useIssuerSerial) 
      throws NoSuchAlgorithmException, CertificateException {
      this(hashAlgorithm, certificate, useIssuerSerial, null);
    }

    /**
     * Creates an ESSCertIDv2 from the given certificate and hash algorithm. 
     * 
     * @param hashAlgorithm the hash algorithm.
     * @param certificate The certificate to compute the hash for.
     * @param useIssuerSerial Determines whether to include the certificate issuer and serial
     * number (if true) or not.
     * @param securityProvider The security provider to use for calculating the cert hash, 
     * or null to use the default security provider. 
     * 
     * @exception NoSuchAlgorithmException If the message digest algorithm is not supported.
     * @exception CertificateException if the certificate's data retrieval failed.
     */
    public ESSCertIDv2(AlgorithmID hashAlgorithm, Certificate certificate, boolean useIssuerSerial, SecurityProvider securityProvider) 
      throws NoSuchAlgorithmException, CertificateException {
      super(hashAlgorithm, certificate, useIssuerSerial, securityProvider);
    }
    
    /**
     * Creates an ESSCertIDv2 from the given certificate. The certificate hash algorithm 
     * is set to its default value (SHA-256).
     * 
     * @param certificate The certificate to compute the hash for.
     * @param useIssuerSerial Determines whether to include the certificate issuer and 
     * serial number (if true) or not.
     * @exception NoSuchAlgorithmException If the message digest algorithm is not supported.
     * @exception CertificateException if the certificate's data retrieval failed.
     */
    public ESSCertIDv2(Certificate certificate, boolean useIssuerSerial) throws NoSuchAlgorithmException, CertificateException {
      this(certificate, useIssuerSerial, null);
    }

    /**
     * Creates an ESSCertIDv2 from the given certificate. The certificate hash algorithm 
     * is set to its default value (SHA-256).
     * 
     * @param certificate The certificate to compute the hash for.
     * @param useIssuerSerial Determines whether to include the certificate issuer and 
     * serial number (if true) or not.
     * @param securityProvider The security provider to use for calculating the cert hash, 
     * or null to use the default security provider. 
     * 
     * @exception NoSuchAlgorithmException If the message digest algorithm is not supported.
     * @exception CertificateException if the certificate's data retrieval failed.
     */
    public ESSCertIDv2(Certificate certificate, boolean useIssuerSerial, SecurityProvider securityProvider) throws NoSuchAlgorithmException, CertificateException {
      this((AlgorithmID)defaultHashAlgorithm2.clone(), certificate, useIssuerSerial, securityProvider);
    }  


    /**
     * Returns the ESSCertID version number.
     * 
     * @return The version number of this ESSCertID.
     */
    @Override
    int getVersion() {
      return 2;
    }

    /**
     * Encodes the given hash algorithm. We omit the algorithm id if the hash algorithm
     * is set to the default hash algorithm identifier (SHA-256).
     *
     * @return The encoded structure.
     */
    @Override
    ASN1Object encodeHashAlgorithm(ASN1Object encoding) {
      // A DEFAULT value is left out of a DER encoding, so the algorithm is written only when it
      // differs from SHA-256.
      if (!hashAlgorithm.equals(defaultHashAlgorithm2)) {
        encoding.addComponent(hashAlgorithm.toASN1Object());
      }
      return encoding;
    }

    /**
     * Decodes the hash OID prior to the cert hash.
     * 
     * @param asn1 The ASN1Object containing the encoding of the ESSCertIDv2.
     * @return The number of components which have already been decoded.
     * @exception CodingException If an error occurred while parsing the hash OID.
     */
    @Override
    int decodeHashAlgorithm(ASN1Object asn1) throws CodingException {
      int consumed = 0;
      // A leading SEQUENCE is an AlgorithmIdentifier and consumes one component. Anything else is
      // taken to be the cert hash, and SHA-256 applies.
      ASN1Object p = asn1.getComponentAt(0);
      if (p.isA(ASN.SEQUENCE)) {
        consumed = 1;
        hashAlgorithm = new AlgorithmID(p);
      } else {
        hashAlgorithm = (AlgorithmID)defaultHashAlgorithm2.clone();
      }
      
      return consumed;
    }

    /* 
     * @see iaik.smime.ess.ESSCertID#identifiesCert(java.security.cert.Certificate)
     */
    @Override
    public boolean identifiesCert(Certificate certificate) throws NoSuchAlgorithmException {
      boolean identifies = true;
      
      try {
        // Recomputes with this instance's own hash algorithm, so an ID made with a non-default
        // algorithm is checked with the same one rather than with SHA-256.
        ESSCertIDv2 temp = new ESSCertIDv2(hashAlgorithm, certificate, issuerSerial != null,
            securityProvider);
        identifies = equals(temp);
      } catch (CertificateException e) {
        identifies = false;
      }
      
      return identifies;
    }

  }
