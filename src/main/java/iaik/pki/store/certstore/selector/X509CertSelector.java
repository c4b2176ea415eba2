package iaik.pki.store.certstore.selector;

import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.email.EmailCertSelector;
import iaik.pki.store.certstore.selector.is.IssuerSerialCertSelector;
import iaik.pki.store.certstore.selector.kv.KeyValueCertSelector;
import iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelector;
import iaik.pki.store.certstore.selector.ski.SubjectKeyIdentifierCertSelector;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Arrays;

/**
 * This class implements a {@link iaik.pki.store.certstore.selector.CertSelector} object that is used to select 
 * X.509 certificates from a collection of certificates.
 *
 */
public class X509CertSelector 
implements CertSelector,
	EmailCertSelector,
	IssuerSerialCertSelector,
	KeyValueCertSelector,
	SubjectDNCertSelector,
	SubjectKeyIdentifierCertSelector
{
	
	// the logger
	protected static Log log_ = LogFactory.getLog("pki");
	
	// IssuerDN to match
	protected Name issuerDN_ = null;
	// normalized IssuerDN
	protected String normalizedIssuer_ = null;

	// subjectDN to match
	protected Name subjectDN_ = null;
	// normalized subject
	protected String  normalizedSubject_ = null;

	// serial number to match
	protected BigInteger serialNumber_ = null;

	// main email address to match
	protected String emailAddress_ = null;

	// SubjectKeyIdentifier extension to match
	protected SubjectKeyIdentifier subjectKeyIdentifier_ = null;

	// the public key to match
	protected PublicKey publicKey_ = null;
	
	// key name of the public key to match
	protected String keyName_ = null;


	/**
	 * Get the main email address this {@link X509CertSelector} selects certificates with.
	 * 
	 * @return 				the email address set with {@link #setEmailAddress(String name)} 
	 * 						or <code>null</code> if it was not set
	 */
	public String getEmailAddress() {
		return emailAddress_;
	}

	/**
	 * Returns the normalized issuerDN this {@link X509CertSelector} selects certificates with.
	 * @return 				the normalized issuerDN that was set with {@link #setIssuerDN(Name)} or 
	 * 						{@link #setIssuerDN(X509Certificate)} or <code>null</code> if the issuerDN was not set
	 */
	public String getNormalizedIssuer() {
		return normalizedIssuer_;
	}

	/**
	 * Returns the normalized subjectDN this {@link X509CertSelector} selects certificates with.
	 * 
	 * @return 				the normalized subjectDN that was set with {@link #setSubjectDN(Name)} 
	 * 						or {@link #setSubjectDN(X509Certificate)} or <code>null</code> if the subjectDN was not set
	 */
	public String getNormalizedSubjectDN() {
		return normalizedSubject_;
	}

	/**
	 * Get the public key this {@link X509CertSelector} selects certificates with.
	 * 
	 * @return 				the public key that was set with {@link #setPublicKey(X509Certificate)} 
	 * 						or {@link #setPublicKey(PublicKey)} or <code>null</code> if the public key was not set yet.
	 */
	public PublicKey getPublicKey() {
		return publicKey_;
	}

	/**
	 * Get the serial number this {@link X509CertSelector} selects certificates with.
	 * 
	 * @return 				the serial number that was set with {@link #setSerialNumber(BigInteger)} 
	 * 						or <code>null</code> if the serial number was not set.
	 */
	public BigInteger getSerialNumber() {
		return serialNumber_;
	}

	/**
	 * Get the subjectDN this {@link X509CertSelector} selects certificates with.
	 * 
	 * @return 				the subjectDN that was set with {@link #setSubjectDN(Name)} 
	 * 						or {@link #setSubjectDN(X509Certificate)} or <code>null</code> if the subjectDN was not set
	 */
	public Name getSubjectDN() {
		return subjectDN_;
	}

	/**
	 * Get the SubjectKeyIdentifier this {@link X509CertSelector} selects certificates with.
	 * 
	 * @return 				the SubjectKeyIdentifier that was set with {@link #setSubjectKeyIdentifier(X509Certificate)} 
	 * 						or {@link #setSubjectKeyIdentifier(SubjectKeyIdentifier)} 
	 * 						or <code>null</code> if it was not set yet.
	 */
	public SubjectKeyIdentifier getSubjectKeyIdentifier() {
		return subjectKeyIdentifier_;
	}	

	/**
	 * Check whether the passed certificate matches the certificate selection criteria.
	 * 
	 * @param cert			the certificate to check
	 * @return 				<code>true</code> if the certificate matches all set selection criteria 
	 * 						or no selection were set, otherwise <code>false</code>
	 * @exception CertStoreException if an error occurs.
	 */
	public boolean matches(X509Certificate cert, TransactionId transactionId) 
	throws CertStoreException {		

		// if no selection criterions set, certificate matches
		boolean noSelectionCriterionSet = true;

		// check SubjectDN if set
		if (normalizedSubject_ != null) {
			// The subject is compared only as a normalized string, never as a Name object, so the
			// match is exactly as strict as NameUtils normalization. The cast expects the
			// certificate's subject principal to be a Name. A selector with no criterion set
			// matches every certificate.
			try {
				// get normalized config name of certificate and compare it to name
				String normalizedSubject = NameUtils.getNormalizedName((Name)cert.getSubjectDN()); 
	
				if (! normalizedSubject.equals(normalizedSubject_)) {
					log_.debug(transactionId, 
								new StringBuffer("SubjectDN of selected certificate (")
									.append(normalizedSubject)
									.append(") does not match the SubjectDN (")
									.append(normalizedSubject_)
									.append(") searched for.").toString(), 
								null);

					// Criteria are combined with AND. The first one that fails returns false, and
					// the criteria after it are not evaluated.
					return false;
				}
				
				// at least one search criteria set
				noSelectionCriterionSet = false;
			
			} catch (UtilsException e) {
				// The UtilsException is not passed on as the cause. Only the certificate's subject
				// name ends up in the message.
				throw new CertStoreException(
						new StringBuffer("Error normalizing subjectDN: \"")
							.append(cert.getSubjectDN().getName())
						.append("\".").toString(),
						null,
						new StringBuffer().append(getClass().getName()).append(":1").toString()
					);
			}
		}

		// check IssuerDN if set
		if (normalizedIssuer_ != null) {
			try {
				// get normalized config name of certificate and compare it to name
				String normalizedIssuer = NameUtils.getNormalizedName((Name)cert.getIssuerDN());

				// As with the subject, the issuer matches only when the normalized strings are
				// exactly equal.
				if (! normalizedIssuer.equals(normalizedIssuer_)) {
					log_.debug(transactionId, 
							new StringBuffer("IssuerDN of selected certificate (")
								.append(normalizedIssuer)
								.append(") does not match the IssuerDN (")
								.append(normalizedIssuer_)
								.append(") searched for.").toString(), 
							null);
					
					return false;
				}
				
				// at least one search criteria set
				noSelectionCriterionSet = false;
				
			} catch (UtilsException e) {
				throw new CertStoreException(
						new StringBuffer("Error normalizing issuerDN: \"")
							.append(cert.getIssuerDN().getName())
							.append("\".").toString(),
						null,
						new StringBuffer().append(getClass().getName()).append(":1").toString()
				);
			}
		}

		// check serial number if set
		if (serialNumber_ != null) {

			// Serial numbers are compared by numeric value. A null serial from the certificate
			// gives a mismatch, not an exception.
			if (! serialNumber_.equals(cert.getSerialNumber())) {
				log_.debug(transactionId, 
						new StringBuffer("Serial number of selected certificate (")
							.append(cert.getSerialNumber())
							.append(") does not match the serial number (")
							.append(serialNumber_)
							.append(") searched for.").toString(), 
						null);
				
				return false;
			}

			// at least one search criteria set
			noSelectionCriterionSet = false;
		}
		
		// check public key if set
		if (publicKey_ != null) {
			
			// Keys match when their encoded forms are equal byte for byte, so key objects of
			// different classes with the same encoding still match. Arrays.equals also treats two
			// null encodings as equal.
			if (! Arrays.equals(publicKey_.getEncoded(), cert.getPublicKey().getEncoded())) {
				log_.debug(transactionId, 
						"Public key of selected certificate does not match the public key searched for.", 
						null);
				
				return false;
			}
			
			// at least one search criteria set
			noSelectionCriterionSet = false;
		}

		// check SubjectKeyIdentifier extension if set.
		if (subjectKeyIdentifier_ != null) {
			try {
				// get the SubjectKeyIndentifier extension of the certificate and compare with the set extension
				SubjectKeyIdentifier ski = (SubjectKeyIdentifier) cert.getExtension(SubjectKeyIdentifier.oid);
	
				// A certificate without the extension is a mismatch, not an error. Only a failure
				// to read an extension that is present throws.
				if (ski == null) {
					log_.debug(transactionId, 
							new StringBuffer("No SubjectKeyIdentifier extension included in certificate \"")
						.append(cert.getSubjectDN())
						.append("\", serial number: \"")
						.append(cert.getSerialNumber())
						.append("\"").toString(),
						null);
					// as the SubjectKeyIdentifier extension was set as a selection criterion and the 
					// certificate has no such extension included, the certificate clearly doesn't match
					return false;
				}
	
				// Only the key identifier byte arrays are compared.
				if (! Arrays.equals(subjectKeyIdentifier_.get(), ski.get())) {
					log_.debug(transactionId, 
							"SubjectKeyIdentifier of selected certificate does not match the SubjectKeyIdentifier searched for.", 
							null);
				
					return false;
				}
				
				// at least one search criteria set
				noSelectionCriterionSet = false;
				
			} catch (X509ExtensionInitException e) {
				throw new CertStoreException(
					new StringBuffer("Error getting SubjectKeyIdentifier of certificate (subjectDN: \"")
					.append(cert.getSubjectDN())
			        .append("\", serial number: \"")
			        .append(cert.getSerialNumber())
			        .append("\").").toString(),
			        e,
			        new StringBuffer().append(getClass().getName()).append(":3").toString()
				);
			}
		}

		
		// check emailAddress if set
		if (emailAddress_ != null) {
			// check whether the email address is included in the emailAddress extensions of the certificate
			// no extension included => EXIT loop
			String[] emailAddresses = cert.getEmailAddresses();
			
			boolean matches = false;			
			// An empty address array leaves matches false. A certificate without email addresses
			// therefore never matches once an address criterion is set.
			for (int i = 0; i < emailAddresses.length; i++) {
				// Case is ignored for the whole address, local part included. One matching address
				// among several is enough.
				if (emailAddresses[i].equalsIgnoreCase(emailAddress_)) {
					// found => match
					matches = true;
					break;
				}
			}
			
			if (! matches) {
				// no email address matched => return false
				log_.debug(transactionId, 
						new StringBuffer("None of the email addresses included in the selected matches the email address (")
				            .append(emailAddress_)
				            .append(") searched for.").toString(), 
				        null);
				
				return false;
			}

			// at least one search criteria set
			noSelectionCriterionSet = false;
		}

		// certificate matches
		if (noSelectionCriterionSet) {
			// no selection criterion set => all certificates match
			log_.info(transactionId, "Selected certificate matches because no search criteria set.", null);
		}
			
		// certificate matches
		return true;
	}

	/**
	 * Set the email address this {@link X509CertSelector} selects certificates with.
	 * 
	 * @param emailAddress 	the email address to set
	 */
	public void setEmailAddress(String emailAddress) {
		// Null is accepted and clears the email criterion. Only this setter and setSerialNumber
		// can remove a criterion once it is set; the other setters reject null.
		emailAddress_ = emailAddress;
	}

	/**
	 * Set the IssuerDN this {@link X509CertSelector} selects certificates with.
	 * 
	 * @param issuerDN			the issuerDN to set
	 * @throws CertStoreException 	if an error occurs normalizing the passed IssuerDN
	 */
	public void setIssuerDN(Name issuerDN) 
	throws CertStoreException {
		if (issuerDN == null) {
			throw new NullPointerException("Argument \"issuerDN\" must not be null.");
		}

		// issuerDN_ is assigned before normalization. If normalization throws, issuerDN_ already
		// holds the new name while normalizedIssuer_ keeps its previous value.
		issuerDN_ = issuerDN;
		
		try {
			normalizedIssuer_ = NameUtils.getNormalizedName(issuerDN_);
		} catch (UtilsException e) {
			throw new CertStoreException(
					new StringBuffer("Error normaliting IssuerDN: ")
				.append(issuerDN_.getName())
				.append(".").toString(),
				null,
				new StringBuffer().append(getClass().getName()).append(":4").toString()
			);
		}
	}

	/**
	 * Set the (normalized) issuerDN of the passed X.509 certificate as IssuerDN 
	 * this {@link X509CertSelector} selects certificates with.
	 * 
	 * @param cert			the X.509 certificate whose issuerDN to set.
	 * @throws CertStoreException 	if an error occurs normalizing the passed IssuerDN
	 */
	public void setIssuerDN(X509Certificate cert) throws CertStoreException {
		if (cert == null) {
			throw new NullPointerException("Argument \"certificate\" must not be null.");
		}

		// The cast requires the certificate's issuer principal to be a Name. issuerDN_ is replaced
		// before normalization, as in the Name overload.
		issuerDN_ = (Name) cert.getIssuerDN();
		
		try {
			normalizedIssuer_ = NameUtils.getNormalizedName(issuerDN_);
		} catch (UtilsException e) {
			throw new CertStoreException(
					new StringBuffer("Error normalizing IssuerDN: ")
            			.append(issuerDN_.getName())
            			.append(".").toString(),
            		null,
            		new StringBuffer().append(getClass().getName()).append(":3").toString()
            	);
		}
	}

	/**
	 * Set the (normalized) issuerDN this {@link X509CertSelector} selects certificates with.
	 * 
	 * @param normalizedIssuerDN		the normalized issuerDN
	 * @throws CertStoreException 	if an error occurs normalizing the passed IssuerDN
	 */
	public void setIssuerDN(String normalizedIssuerDN) 
	throws CertStoreException {
		if (normalizedIssuerDN == null) {
			throw new NullPointerException("Argument \"issuerDN\" must not be null.");
		}

		try {
			// Only normalizedIssuer_ is set here. issuerDN_ keeps whatever it held before.
			// matches() reads only the normalized value, so that value alone decides issuer
			// matching.
			normalizedIssuer_ = NameUtils.getNormalizedName(normalizedIssuerDN);
		} catch (UtilsException e) {
			throw new CertStoreException(
					new StringBuffer("Error normalizing IssuerDN: ")
            			.append(normalizedIssuerDN)
            			.append(".").toString(),
        			null,
        			new StringBuffer().append(getClass().getName()).append(":5").toString()
 				);
		}
	}

	/**
	 * Set the public key of the passed X.509 certificate as public key 
	 * this {@link X509CertSelector} selects certificates with.
	 * 
	 * @param cert			the X.509 certificate whose public key to set
	 */
	public void setPublicKey(X509Certificate cert) {
		if (cert == null) {
			throw new NullPointerException("Argument \"certificate\" must not be null.");
		}

		// The certificate's key object is stored. Matching later compares its encoding, not the
		// object.
		publicKey_ = cert.getPublicKey();
	}

	/**
	 * Set the public key this {@link X509CertSelector} selects certificates with.
	 * 
	 * @param publicKey	 	the public key to set
	 */
	public void setPublicKey(PublicKey publicKey) {
		if (publicKey == null) {
			throw new NullPointerException("Argument \"publicKey\" must not be null.");
		}

		// Stored as given. matches() calls getEncoded() on it for every certificate checked.
		publicKey_ = publicKey;
	}

	/**
	 * Set the serial number this {@link X509CertSelector} selects certificates with.
	 * 
	 * @param serialNumber 	the serial number to set
	 */
	public void setSerialNumber(BigInteger serialNumber) {
		// Null is accepted and clears the serial number criterion.
		serialNumber_ = serialNumber;
	}

	/**
	 * Set the subjectDN this {@link X509CertSelector} selects certificates with.
	 * 
	 * @param subjectDN			the subjectDN to set
	 * @throws CertStoreException 	
	 * 					if an error occurs normalizing the passed subjectDN
	 */
	public void setSubjectDN(Name subjectDN) 
	throws CertStoreException {
		if (subjectDN == null){
			throw new NullPointerException("Argument \"subjectDN\" must not be null.");
		}

		// subjectDN_ is assigned before normalization. If normalization throws, subjectDN_ already
		// holds the new name while normalizedSubject_ keeps its previous value.
		subjectDN_ = subjectDN;
		
		try {
			normalizedSubject_ = NameUtils.getNormalizedName(subjectDN_);
		} catch (UtilsException e) {
			throw new CertStoreException(
					"Error parsing subjectDN.", 
					null,
					new StringBuffer().append(getClass().getName()).append(":1").toString()
			);
		}
	}
	
	/**
	 * Set the (normalized) subjectDN of the passed X.509 certificate as subjectDN 
	 * this {@link X509CertSelector} selects certificates with.
	 * 
	 * @param cert			the X.509 certificate whose subjectDN to set.
	 * @throws CertStoreException 	
	 * 					if an error occurs normalizing the passed subjectDN
	 */
	public void setSubjectDN(X509Certificate cert) 
	throws CertStoreException {
		if (cert == null){
			throw new NullPointerException("Argument \"certificate\" must not be null.");
		}

		// The cast requires the certificate's subject principal to be a Name.
		subjectDN_ = (Name) cert.getSubjectDN();
		
		try {
			normalizedSubject_ = NameUtils.getNormalizedName(subjectDN_);
		} catch (UtilsException e) {
			throw new CertStoreException(
					new StringBuffer("Error normalizing subjectDN: \"")
						.append(cert.getSubjectDN().getName())
						.append("\".").toString(),
					null,
					new StringBuffer().append(getClass().getName()).append(":1").toString()
			);
		}
	}
	
	/**
	 * Set the (normalized) subjectDN this {@link X509CertSelector} selects certificates with.
	 * 
	 * @param subject		the subjectDN
	 * @throws CertStoreException 	
	 * 				if an error occurs normalizing the passed subjectDN
	 */
	public void setSubjectDN(String subject) 
	throws CertStoreException {
		if (subject == null){
			throw new NullPointerException("Argument \"subjectDN\" must not be null.");
		}

		try {
			// The string is parsed first. If parsing fails, neither field changes. If
			// normalization fails, subjectDN_ already holds the parsed name while
			// normalizedSubject_ keeps its old value.
			subjectDN_ = NameUtils.getName(subject);
			normalizedSubject_ = NameUtils.getNormalizedName(subjectDN_);
		} catch (UtilsException e) {
			throw new CertStoreException(
					new StringBuffer("Error normalizing subject (")
						.append(subject).append(").").toString(),
					null, 
					new StringBuffer().append(getClass().getName()).append(":2").toString()
			);
		}
	}

	/**
	 * Set the SubjectKeyIdentifier the passed certificates has.
	 * @param cert			the certificates whose SubjectKeyIdentifier to set
	 * @throws CertStoreException 	if an error occurs getting the SubjectKeyIdentifier
	 */
	public void setSubjectKeyIdentifier(X509Certificate cert) 
	throws CertStoreException {
		
		if (cert == null){
			throw new NullPointerException("Argument \"cert\" must not be null.");
		}
		
        try {
			// get the SubjectKeyIndentifier extension
			SubjectKeyIdentifier ski = (SubjectKeyIdentifier) cert.getExtension(SubjectKeyIdentifier.oid);

			// Unlike in matches(), where a missing extension is only a mismatch, here it is an
			// error. The previously set identifier stays in place.
			if (ski == null) {
				throw new CertStoreException(
					new StringBuffer("Could not get SubjectKeyIdentifier from certificate (subjectDN: \"")
					.append(cert.getSubjectDN())
			        .append("\", serial number: \"")
			        .append(cert.getSerialNumber())
			        .append("\"). No SubjectKeyIdentifier extension included.").toString(), 
			        null,
					new StringBuffer().append(getClass().getName()).append(":6").toString()
				);
			}
			
			subjectKeyIdentifier_ = ski;
			
        } catch (X509ExtensionInitException e) {
            // Unlike the missing-extension case above, this exception keeps the
            // X509ExtensionInitException as its cause.
            throw new CertStoreException(
                    new StringBuffer("Error getting SubjectKeyIdentifier of certificate (subjectDN: \"")
                    .append(cert.getSubjectDN())
                    .append("\", serial number: \"")
                    .append(cert.getSerialNumber())
                    .append("\").").toString(),
                    e,
                    new StringBuffer().append(getClass().getName()).append(":2").toString()
                    );
        }
	}
	
	/**
	 * Set the SubjectKeyIdentifier this {@link X509CertSelector} selectes certificates with.
	 * 
	 * @param ski		the SubjectKeyIdentifier
	 */
	public void setSubjectKeyIdentifier(SubjectKeyIdentifier ski) {
		
		if (ski == null){
			throw new NullPointerException("Argument \"subjectKeyIdentifier\" must not be null.");
		}
		
		// Stored as given. matches() compares only its get() bytes against each certificate's
		// extension.
		subjectKeyIdentifier_ = ski;
	}

}
