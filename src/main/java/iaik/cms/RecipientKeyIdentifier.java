package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.util.Date;

/**
 * This class encapsulates a recipient key identifier.
 * <p>
 * 	ASN.1 syntax:
 *	RecipientKeyIdentifier ::= SEQUENCE {
 *		subjectKeyIdentifier SubjectKeyIdentifier,
 *		date GeneralizedTime OPTIONAL,
 *		other OtherKeyAttribute OPTIONAL
 *  }
 */
public class RecipientKeyIdentifier implements CertificateIdentifier {

	// the required subjectKeyIdentifier
	SubjectKeyID subjectKeyIdentifier;
	// the optional date
	Date date;
	// the optional otherKeyAttribute
	OtherKeyAttribute otherKeyAttribute;

	/**
	 * Creates an empty RecipientKeyIdentifier.
	 */
	public RecipientKeyIdentifier() {
	}

	/**
	 * Creates a RecipientKeyIdentifier object from the given ASN.1-object.
	 * 
	 * @param asn1Object
	 *    The ASN.1-object to be converted into a RecipientKeyIdentifier.
	 * @exception CodingException
	 *    if a decoding error occurred.
	 */
	public RecipientKeyIdentifier(ASN1Object asn1Object) throws CodingException {
		// Optional fields absent from the input keep their current values, which is null when
		// called from this constructor.
		decode(asn1Object);
	}
	
	/**
	 * Creates a RecipientKeyIdentifier object from the given SubjectKeyID. 
	 * 
	 * @param subjectKeyIdentifier
	 *    The SubjectKeyID used to identify the recipient.
	 */
	public RecipientKeyIdentifier(SubjectKeyID subjectKeyIdentifier) {
		// subjectKeyIdentifier is required by the syntax, and hashCode and toString rely on it
		// being set.
		if (subjectKeyIdentifier == null)
			throw new IllegalArgumentException("Cannot create a RecipientKeyIdentifier with no SubjectKeyIdentifier");

		this.subjectKeyIdentifier = subjectKeyIdentifier;
	}
	
	/**
	 * Creates a RecipientKeyIdentifier object from the given Certificate. 
	 * 
	 * @param cert
	 *   The certificate used to create the RecipientKeyIdentifer.
	 * @exception X509ExtensionException
	 *   When an error occurred during parsing the given certificate.
	 */
	public RecipientKeyIdentifier(X509Certificate cert) throws X509ExtensionException {
		// Any X509ExtensionException from SubjectKeyID propagates, leaving no object.
		this.subjectKeyIdentifier = new SubjectKeyID(cert);
	}


	/**
	 * Decodes a RecipientKeyIdentifier from the given ASN.1-object.
	 * 
	 * @param asn1Object
	 *    the ASN.1-object to be converted into a RecipientKeyIdentifier.
	 * @exception CodingException
	 *    if a decoding error occurred.
	 */
	@Override
	public void decode(ASN1Object asn1Object) throws CodingException {
		int numComponents = asn1Object.countComponents();
		// try to get the SubjectKeyIdentifier...
		this.subjectKeyIdentifier = new SubjectKeyID(asn1Object.getComponentAt(0));
		if (this.subjectKeyIdentifier == null)
			throw new CodingException("Invalid RecipientKeyIdentifier. Missing SubjectKeyIdentifier!");
		
		// At most three components are allowed: subjectKeyIdentifier, date and other.
		if (numComponents > 3)
			throw new CodingException("Cannot create RecipientKeyIdentifier. Invalid number of components: " + numComponents);
		for (int i=1; i< numComponents; i++){
			// A component is recognized as the date only by its GeneralizedTime tag. Anything
			// else, including a UTCTime, is parsed as OtherKeyAttribute. For example, components
			// (SKI, other, GeneralizedTime) are rejected because the time sits at index 2.
			if (asn1Object.getComponentAt(i).isA(ASN.GeneralizedTime)) {
				// the date has to be the second component
				if(i!=1)
					throw new CodingException("Invalid RecipientKeyIdentifier. Date is not second component!");
				
				ChoiceOfTime choice = new ChoiceOfTime(asn1Object.getComponentAt(i));
				this.date = choice.getDate();
			}
			else
				// try to parse the otherKeyAttribute
				this.otherKeyAttribute = new OtherKeyAttribute(asn1Object.getComponentAt(i));

		}
	}

	/**
	 * Compares this RecipientKeyIdentifier with the other one.
	 *
	 * @param other the other RecipientKeyIdentifier.
	 * @return <code>true</code> if the RecipientKeyIdentifier are equal;
	 *         <code>false</code> otherwise.
	 */
	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if (this == other)
			result = true;

		else if (other instanceof RecipientKeyIdentifier) {
			RecipientKeyIdentifier o = (RecipientKeyIdentifier) other;
			// All three parts must match, and an unset part matches only an unset part.
			if (this.hasSubjectKeyIdentifier(o.getSubjectKeyIdentifier()) &&
				this.hasDate(o.getDate()) &&
				this.hasOtherKeyAttribute(o.getOtherKeyAttribute())) {
				result = true;
			}
		}
		return result;
	}


	/**
	 * Returns the optional date of this RecipientKeyIdentifier.
	 *
	 * @return the date or <tt>null</tt> if there is no date.
	 */
	public Date getDate(){
		return this.date;
	}
		
	/*
	 * (non-Javadoc)
	 * 
	 * @see iaik.cms.CertificateIdentifier#getKeyIdType()
	 */
	@Override
	public int getKeyIdType() {
		return 2;
	}

	/* (non-Javadoc)
	 * @see iaik.cms.CertificateIdentifier#getKeyIdTypeName()
	 */
	@Override
	public String getKeyIdTypeName() {
		return "RecipientKeyIdentifier";
	}


	/**
	 * Returns the otherKeyAttribute of this RecipientKeyIdentifier.
	 *
	 * @return the otherKeyAttribute or <tt>null</tt> if it is not set.
	 */
	public OtherKeyAttribute getOtherKeyAttribute(){
		return this.otherKeyAttribute;
	}
	
	/**
	 * Returns the SubjectKeyIdentifier of this RecipientKeyIdentifier.
	 *
	 * @return the SubjectKeyIdentifier identifing the recipient.
	 */
	public SubjectKeyID getSubjectKeyIdentifier(){
		return this.subjectKeyIdentifier;
	}

	
	/**
	 * Checks whether this RecipientKeyIdentifier equals the given optional date.
	 *
	 * @param date the Date
	 * @return <code>true</code> if the date is the same as this
	 *          RecipientKeyIdentifier's, <code>false</code> otherwise.
	 */
	public boolean hasDate(Date date){
		boolean result = false;
		if(this.date != null && date != null){
			result = this.date.equals(date);
		} else {
		    // equal only if both dates are unset
		    result = this.date == null && date == null;
		}
		return result;
	}

	/**
	 * Checks whether this RecipientKeyIdentifier equals the given other KeyAttribute.
	 *
	 * @param otherKeyAttribute the other KeyAttribute
	 * @return <code>true</code> if the otherKeyAttribute is the same as this
	 *          RecipientKeyIdentifier's, <code>false</code> otherwise.
	 */
	public boolean hasOtherKeyAttribute(OtherKeyAttribute otherKeyAttribute){
		boolean result = false;
		if(this.otherKeyAttribute != null && otherKeyAttribute != null){
			result = this.otherKeyAttribute.equals(otherKeyAttribute);
		} else {
		    // equal only if both otherKeyAttributes are unset
		    result = this.otherKeyAttribute == null && otherKeyAttribute == null;
		}
		return result;
	}

	/**
	 * Checks whether this RecipientKeyIdentifier equals the given SubjectKeyIdentifier.
	 *
	 * @param subjectKeid the SubjectKeyIdentifier
	 * @return <code>true</code> if the subjectKeid is the same as this
	 *          RecipientKeyIdentifier's, <code>false</code> otherwise.
	 */
	public boolean hasSubjectKeyIdentifier(SubjectKeyID subjectKeid){
		boolean result = false;
		if(this.subjectKeyIdentifier != null && subjectKeid != null){
			result = this.subjectKeyIdentifier.equals(subjectKeid);
		} else {
		    // equal only if both subjectKeyIdentifiers are unset
		    result = this.subjectKeyIdentifier == null && subjectKeid == null;
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Uses only subjectKeyIdentifier. This stays consistent with equals, since equal
		// identifiers always share it. It requires subjectKeyIdentifier to be set, which the empty
		// constructor does not do.
		return subjectKeyIdentifier.hashCode();
	}
	
	/**
	 * Checks if this RecipientKeyIdentifier identifies the given certificate.
	 *
	 * @param cert the recipient's X.509 certificate.
	 * @return <code>true</code> if this RecipientKeyIdentifier identifies the given
	 *         certificate, <code>false</code> otherwise.
	 */
	@Override
	public boolean identifiesCert(X509Certificate cert) {
		// Only the subject key identifier is compared; date and otherKeyAttribute play no part. A
		// certificate from which no SubjectKeyID can be built yields false instead of an
		// exception.
		boolean result = false;
		SubjectKeyID certSubjKeID;
		try {
			certSubjKeID = new SubjectKeyID(cert);
			result = this.subjectKeyIdentifier.equals(certSubjKeID);
		} catch (X509ExtensionException e) {
			result = false;
		}
		return result;
	}
	
	/**
	 * Set the optional date of this RecipientKeyIdentifier.
	 *
	 * @param d the date.
	 */
	public void setDate(Date d){
		this.date = d;
	}

	/**
	 * Set the otherKeyAttribute of this RecipientKeyIdentifier.
	 *
	 * @param otherAttr the otherKeyAttribute.
	 */
	public void setOtherKeyAttribute(OtherKeyAttribute otherAttr){
		this.otherKeyAttribute = otherAttr;
	}

	/**
	 * Returns the RecipientKeyIdentifier as an ASN.1-object.
	 * 
	 * @return the RecipientKeyIdentifier as an ASN.1-object.
	 */
	@Override
	public ASN1Object toASN1Object() {
		// Component order must match decode: the date, if any, follows subjectKeyIdentifier
		// directly, and otherKeyAttribute comes last.
		SEQUENCE result = new SEQUENCE();

		// the required subjectKeyIdentifier
		result.addComponent(this.subjectKeyIdentifier.toASN1Object());

		// the optional date
		if(this.date != null) {
		    // Always written as GeneralizedTime, because decode recognizes the date only by that
		    // tag.
		    ChoiceOfTime asn1Date = new ChoiceOfTime(date);
		    asn1Date.setEncodingType(ASN.GeneralizedTime);
			result.addComponent(asn1Date.toASN1Object());
		}

		// the optional otherKeyAttribute
		if(this.otherKeyAttribute != null)
			result.addComponent(this.otherKeyAttribute.toASN1Object());

		return result;
	}

	/**
	 * Returns the state of the RecipientKeyIdentifier as a string.
	 * 
	 * @return the state of the RecipientKeyIdentifier as a string.
	 */
	@Override
	public String toString() {
		// Requires subjectKeyIdentifier to be set.
		StringBuffer result = new StringBuffer();
		result.append("subjectKeyIdentifier: " + this.subjectKeyIdentifier.toString());
		if(this.date != null)
			result.append("\ndate: " + this.date.toString());
		if(this.otherKeyAttribute != null)
			result.append("\nother: " + this.otherKeyAttribute.toString());
		
		return result.toString();
	}
}
