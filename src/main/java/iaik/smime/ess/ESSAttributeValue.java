package iaik.smime.ess;

import iaik.asn1.structures.AttributeValue;

/**
 * Base class of the attribute values defined by the Enhanced Security Services for S/MIME
 * (RFC 2634): ContentHints, ContentIdentifier, ContentReference, ESSSecurityLabel,
 * EquivalentLabels, ReceiptRequest, SigningCertificate, MLExpansionHistory.
 */
public abstract class ESSAttributeValue extends AttributeValue {

}
