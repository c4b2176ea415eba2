package com.talrania.android.utils.cryptoservice.protocol;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParserException;

import com.talrania.android.utils.common.StringUtils;

/**
 * Name whose string form spells out the email address attribute with its
 * full name instead of its short name.
 */
public class EmailAwareName extends Name {

	/**
	 * @param asn1
	 *            which builds Name
	 * @throws CodingException
	 *             on parsing error
	 * @see iaik.asn1.ASN1Object
	 */
	public EmailAwareName(final ASN1Object asn1) throws CodingException {
		super(asn1);
	}

	/**
	 * Used to enable caller to wrap name.
	 * 
	 * @param original
	 *            which is going to be converted
	 * @return EmailAwareName or null on parsing error
	 * @see EmailAwareName
	 */
	public static EmailAwareName fromName(final Name original) {
		EmailAwareName name = null;
		try {
			// Rebuilds the name from its ASN.1 form. A CodingException is swallowed and null is
			// returned, so callers must check the result.
			name = new EmailAwareName(original.toASN1Object());
		} catch (final CodingException ex) {
		}
		return name;
	}

	/**
	 * If the name contains email address data, the short name of the email
	 * address attribute is replaced with its full "emailAddress" name.
	 * 
	 * @return extended name
	 * @see iaik.asn1.structures.Name
	 */
	@Override
	public String getName() {
		final String name = super.getName();

		try {
			final String contains = getRDN(ObjectID.emailAddress, true);
			// Only rewrite when both strings are non-empty and the email RDN text occurs in the
			// name.
			if (!(StringUtils.isNullOrEmpty(name) || StringUtils.isNullOrEmpty(contains))
					&& name.contains(contains)) {
				// Every occurrence of the RDN text is replaced. Within it only the first short
				// name is swapped for the full name. A parser exception falls through to the
				// unmodified name.
				return name.replace(
						contains,
						contains.replaceFirst(
								ObjectID.emailAddress.getShortName(),
								ObjectID.emailAddress.getName()));
			}
		} catch (final RFC2253NameParserException ex) {
		}

		return name;
	}
}
