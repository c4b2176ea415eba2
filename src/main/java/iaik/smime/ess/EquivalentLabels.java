package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.DebugCMS;
import iaik.utils.CryptoUtils;

/**
 * This class implements the EquivalentLabels attribute value which holds
 * a list of equivalent security labels.
 *
 */
public class EquivalentLabels extends ESSAttributeValue {

	/**
	 * ESSSecurityLabel class, loaded on the first decode and reused as the element type for
	 * parseSequenceOf.
	 */
	static Class labelClass;
	/**
	 * Debug flag
	 */
	private static boolean debugMode = false;
	/**
	 * The <tt>ObjectID</tt> allows to uniquely identify the <tt>EquivalentLabels</tt>
	 * attribute.
	 * @see iaik.asn1.structures.Attribute
	 */
	public static final ObjectID oid;
	static Class equivalentLabelsClass;
	/**
	 * May be null. Every method treats null and an empty array as no labels, except equals, where
	 * null and empty differ.
	 */
	private ESSSecurityLabel[] labels;
	static {
		EquivalentLabels.debugMode = DebugCMS.getDebugMode() && EquivalentLabels.debugMode;
		ObjectID so = null;
		Class c = null;
		so = ObjectID.equivalentLabels;
		if (equivalentLabelsClass != null)
			c = equivalentLabelsClass;
		else {
			c = loadClass("iaik.smime.ess.EquivalentLabels");
			equivalentLabelsClass = c;
		}
		// Registers this class for the equivalentLabels OID so that generic attribute decoding can
		// create it.
		Attribute.register(so, c);
		oid = ObjectID.equivalentLabels;
	}

	/**
	 * Creates an empty EquivalentLabels object.
	 */
	public EquivalentLabels() {
	}

	/**
	 * Creates a new <tt>EquivalentLabels</tt> attribute value from
	 * the ASN.1 encoded data.
	 *
	 * @param asn1 the ASN.1 encoded EquivalentLabels data.
	 *
	 * @exception CodingException If the passed data has not been successfully decoded.
	 */

	public EquivalentLabels(ASN1Object asn1)
			throws CodingException {
		this();
		decode(asn1);
	}

	/**
	 * Creates a new <tt>EquivalentLabels</tt> attribute value from
	 * the array of label objects.
	 * @param labels The <tt>ESSSecurityLabel[]</tt>.
	 */
	public EquivalentLabels(ESSSecurityLabel[] labels) {
		this();
		// The array is kept by reference, not copied.
		this.labels = labels;
	}

	static Class loadClass(String arg) {
		try {
			return Class.forName(arg);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	/**
	 * Allows to check, whether the set of <tt>SecurityLabels</tt> in the
	 * <tt>EquivalentLabels</tt> are unique according its security policy <tt>ObjectID</tt>s.
	 * @return an array with two elements with non-unique <tt>SecurityPolicyIdentifiers</tt>
	 *         or null if there are no such. Additionally it will return null if there are no
	 *         or only one <tt>ESSSecurityLabel</tt> in this <tt>EquivalentLabels</tt>
	 */
	public ESSSecurityLabel[] checkForUniqueness() {
		if ((this.labels != null) && (this.labels.length > 0)) {
			// Returns the first clashing pair in scan order: for policies A, B, A the result is
			// labels[0] and labels[2]. With a single label the outer loop does not run.
			for (int i = 0; i < this.labels.length - 1; i++) {
				ObjectID policyId = this.labels[i].getSecurityPolicyIdentifier();
				for (int j = i + 1; j < this.labels.length; j++) {
					if (policyId.equals(this.labels[j].getSecurityPolicyIdentifier())) {
						return new ESSSecurityLabel[]{this.labels[i], this.labels[j]};
					}
				}
			}
		}
		return null;
	}

	/**
	 * Decodes a <tt>EquivalentLabels</tt> from an ASN.1 structure. If the passed
	 * <tt>ASN1Object</tt> can not be decoded to an <tt>EquivalentLabels</tt> an
	 * <tt>CodingException</tt> is thrown.
	 *
	 * @param asn1 The <tt>ASN1Object</tt> to be decoded.
	 * @exception CodingException If the passed <tt>ASN1Object</tt> has not
	 * been decoded successfully
	 */
	public void decode(ASN1Object asn1)
			throws CodingException {
		Class c = null;
		if (labelClass != null)
			c = labelClass;
		else {
			c = loadClass("iaik.smime.ess.ESSSecurityLabel");
			labelClass = c;
		}
		// Each element of the SEQUENCE OF is decoded as an ESSSecurityLabel.
		this.labels = (ESSSecurityLabel[])ASN.parseSequenceOf(asn1, c);

	}

	/**
	 * Compares this object to another object for equality.
	 *
	 * @param obj  The object this EquivalentLabels is compared to.
	 *
	 * @return <code>true</code> if this <code>EquivalentLabels</code> and <code>obj</code>
	 * contain the same labels; otherwise false.
	 */
	public boolean equals(Object obj) {
		boolean result = false;
		if (this == obj) {
			result = true;
		} else {
			if (obj instanceof EquivalentLabels) {
				EquivalentLabels other = (EquivalentLabels)obj;
				// Compares DER encodings, so the same labels in a different order are not equal.
				if ((this.labels != null) && (other.labels != null)) {
					result = false;
					try {
						byte[] own = DerCoder.encode(this.toASN1Object());
						byte[] newObj = DerCoder.encode(other.toASN1Object());
						result = CryptoUtils.equalsBlock(own, newObj);
					} catch (CodingException cdex) {
					}
				} else if ((this.labels == null) && (other.labels == null)) {
					// Two instances without labels are equal; one null and one non-null array
					// never are.
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Returns the <tt>ObjectID</tt> of a <tt>EquivalentLabels</tt>
	 * attribute value.
	 * @return <tt>ObjectID</tt> of a <tt>EquivalentLabels</tt>
	 * attribute value.
	 */
	public ObjectID getAttributeType() {
		return EquivalentLabels.oid;
	}

	/**
	 * Allows to retrieve the <tt>ESSSecurityLabel</tt> in this <tt>EquivalentLabels</tt>
	 * which corresponds with the passed <tt>ObjectID</tt> determining its <tt>SecurityPolicyIdentifier</tt>.
	 * @param sid The <tt>ObjectID</tt> of that value for which the <tt>ESSSecurityLabel</tt> is wanted.
	 * @return The <tt>ESSSecurityLabel</tt> which contains a <tt>SecurityPolicyIdentifier</tt> according the
	 *         <tt>ObjectID</tt> in the passed parameter. Returns null if there is no such object in the list.
	 */
	public ESSSecurityLabel getESSSecurityLabel(ObjectID sid) {
		if ((this.labels != null) && (this.labels.length > 0)) {
			for (int i = 0; i < this.labels.length; i++) {
				// Returns the first label with that policy identifier; later duplicates are never
				// reached.
				if (this.labels[i].getSecurityPolicyIdentifier().equals(sid)) {
					return this.labels[i];
				}
			}
		}
		return null;
	}

	/**
	 * Returns all security labels within this <tt>EquivalentLabels</tt>.
	 * @return an array of <tt>ESSSecurityLabel</tt> objects containing all
	 *         labels within this <tt>EquivalentLabels</tt>.
	 */
	public ESSSecurityLabel[] getESSSecurityLabels() {
		return this.labels;
	}

	public int hashCode() {
		// Equal objects with labels share the first label's encoding, and so its policy
		// identifier, which is all ESSSecurityLabel.hashCode uses.
		return (this.labels != null) && (this.labels.length > 0) ? this.labels[0].hashCode() : super.hashCode();
	}

	/*
	* Returns the ASN.1 representation of this object
	*
	* @return the ASN.1 representation of this object
	*/
	public ASN1Object toASN1Object() throws CodingException {
		return ASN.createSequenceOf(this.labels);
	}

	/**
	 * Returns a string representing this EquivalentLabels in short form.
	 * @return A <tt>String</tt> which contains a one line representation
	 * of this <tt>EquivalentLabels</tt>.
	 */
	public String toString() {
		return toString(false);
	}

	/**
	 * verbose prints each label in full; otherwise only their policy names, comma separated.
	 */
	public String toString(boolean verbose) {
		StringBuffer out = new StringBuffer();
		if ((this.labels != null) && (this.labels.length > 0)) {
			int count = this.labels.length;
			out.append("This EquivalentLabels contains " + count + " security label" + (count == 1 ? ":\n" : "s:\n"));
			for (int i = 0; i < count; i++) {
				if (verbose) {
					out.append("ESSSecurityLabel No " + (i + 1) + ":\n");
					out.append(this.labels[i].toString(true) + "\n");
				} else {
					if (i > 0) {
						out.append(", ");
					}
					ObjectID oid = this.labels[i].getSecurityPolicyIdentifier();
					out.append(oid.getName());
				}
			}
		} else {
			out.append("This EquivalentLabels does not contain any ESSSecurityLabel");
		}
		return out.toString();
	}

}
