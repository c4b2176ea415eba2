package iaik.cms.attributes;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.cms.DebugCMS;

import java.util.Date;

/**
 * The signing-time attribute type specifies the time at which the signer claims
 * to have performed the signing process.
 *
 *
 * <pre>
 * Time ::= CHOICE {
 *   utcTime  UTCTime,
 *   generalTime  GeneralizedTime
 * }
 * SigningTime ::= Time
 * </pre>
 * @see ChoiceOfTime
 */
public class SigningTime extends AttributeValue {

  /**
   * Debug switch.
   */
  private static boolean debugMode = false;

  static {
    debugMode = (DebugCMS.getDebugMode() && debugMode);
  }

  /**
   * The object identifier for this attribute.
   */
  public static final ObjectID oid;

  /**
   * Cached class object of this class, used for registration.
   */
  static Class cachedClass;

  // static initializer
  static {
    // Registering the class with Attribute lets attributes of this type decode into SigningTime.
    // This runs once, when the class is loaded.
    oid = ObjectID.signingTime;
    Attribute.register(oid, (SigningTime.cachedClass != null)
      ? SigningTime.cachedClass
      : (SigningTime.cachedClass = loadClass("iaik.cms.attributes.SigningTime")));
  }

  /**
   * The time as an ChoiceOfTime structure.
   */
  private ChoiceOfTime time;

  /**
   * The constructor. The signing time is set to the current time.
   */
  public SigningTime() {
    // The time is taken when the object is constructed, not when it is encoded.
    this(new Date());
  }

  /**
   * The constructor. Decodes the signing time from the given ASN.1 object,
   * a CHOICE of UTCTime or GeneralizedTime:
   * <pre>
   * Time ::= CHOICE {
   *   utcTime  UTCTime,
   *   generalTime  GeneralizedTime
   * }
   * </pre>
   *
   * @param asn1 the encoded signing time as a CHOICE of UTCTime or GeneralizedTime value
   *
   * @exception CodingException if the ASN.1 encoding is not valid
   */
  public SigningTime(final ASN1Object asn1) throws CodingException {
    // No default time is set first, so the decoded value is the only source of time.
    decode(asn1);
  }

  /**
   * The constructor. Creates a new SigningTime object.
   *
   * @param time the signing time
   *
   */
  public SigningTime(final Date time) {
    this.time = new ChoiceOfTime(time, true);
  }

  /**
   * Create a new SigningTime object.
   *
   * @param time Date the signing time
   * @param tagging    the ASN type to use for the time value
   *
   */
  public SigningTime(final Date time, final ASN tagging) {
    this.time = new ChoiceOfTime(time, tagging);
  }

  /**
   * Helper method to load a class.
   *
   * @param name the name of the class to load
   * @return the loaded class
   */
  static Class loadClass(final String name) {
    try {
      return Class.forName(name);
    } catch (final ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Decode the SigningTime from the given ASN.1 object.
   *
   * @param asn1 the ASN.1 object from which to decode the signing time
   *
   * @exception CodingException if the encoding is not valid
   */
  @Override
  public void decode(final ASN1Object asn1) throws CodingException {
    // This replaces any time set by a constructor.
    this.time = new ChoiceOfTime(asn1);
  }

  /**
   * Compares this object with another object.
   *
   * @param o object to be compared with this one
   */
  @Override
  public boolean equals(final Object o) {
    // same class and same content?
    return (this == o)
      || (((o instanceof SigningTime) && toString().equals(((SigningTime) o).toString())));
  }

  /**
   * Get the date and time information set for this signing time.
   *
   * @return the date and time as a Date object
   */
  public Date get() {
    // null is returned only when no time is held.
    return (this.time == null) ? null : this.time.getDate();
  }

  /**
   * Get the type of this attribute.
   *
   * @return this returns the object identifier for this attribute
   */
  @Override
  public ObjectID getAttributeType() {
    return SigningTime.oid;
  }

  /**
   * Returns a hash code value for this object.
   *
   * @return a hash code value for this object.
   */
  @Override
  public int hashCode() {
    // This is derived from toString, as equals is, so objects that compare equal share a hash
    // code.
    return toString().hashCode();
  }

  /**
   * Create the corresponding ASN.1 DER-encoded structure.
   *
   * @return this structure as an ASN1Object
   *
   */
  @Override
  public ASN1Object toASN1Object() {
    try {
      // toASN1Object cannot declare CodingException, so the checked exception is raised here and
      // passed through sneakyThrow.
      if (this.time == null) {
        throw new CodingException("Missing signing time value!");
      }
      // Any Throwable from the conversion is rethrown unchanged rather than wrapped.
      return this.time.toASN1Object();
    } catch (final Throwable thrown) {
      // rethrow checked exceptions without declaring them
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Get the informative string representation of the signing time.
   *
   * @return the informative string representation of the signing time
   */
  @Override
  public String toString() {
    // This throws NullPointerException if time is null, and equals and hashCode depend on it.
    return this.time.toString();
  }

  /**
   * Throws the given throwable without requiring it to be declared.
   *
   * @param thrown the throwable to throw
   * @return never returns normally
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call site, and the cast is erased, so the original
    // checked exception propagates undeclared. The return type only lets callers write throw.
    throw (T) thrown;
  }

}
