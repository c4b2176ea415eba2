package iaik.cms;

import iaik.asn1.ASN1Object;

/**
 * A CMS content type that is parsed from and encoded to an ASN1Object (the content of a
 * ContentInfo).
 */
public interface Content extends ContentStream {

  /**
   * Decodes the content from the given ASN1Object.
   * @param obj the content as ASN1Object
   * @exception CMSParsingException if the content cannot be parsed
   */
  public void decode(ASN1Object obj) throws CMSParsingException;

}
