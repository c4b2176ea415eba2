package iaik.pki.pathvalidation;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.SubjectAltName;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * An ExtensionHandler that applies the name constraints to the subject
 * distinguished name and to the subject alternative name extension.
 */
class SubjectNameConstraintsHandler extends ExtensionHandler {
  /**
   * Both are set from the validation status on every handleExtension call, and the check methods
   * read them, so those methods must not run before that call.
   */
  protected ExcludedSubtrees excludedSubtrees_ = null;
  protected PermittedSubtrees permittedSubtrees_ = null;
  /**
   * The transaction id used for logging.
   */
  protected TransactionId transactionId_ = null;

  //
  // Constructor and methods
  //

  protected SubjectNameConstraintsHandler() {
  }

  /**
   * Checks the given subject alternative name.
   *
   * @param ob   Is an Object, of the class corresponding to the supplied type
   * @param type Is an int corresponding to the type of the value
   * @return true if the given ob is allowed or there is no constraint for this
   * type, false otherwise.
   */
  private boolean checkGeneralName(Object ob, int type) {
    // Starting at true and combining with &= means any failing check makes the result false.
    boolean result = true;
    // The case values are the GeneralName choice tags: 1 rfc822Name, 2 dNSName, 4 directoryName, 6
    // URI, 7 iPAddress. The value is cast to the class that tag implies.
    switch (type) {
      case 2:
        result &= checkDnsName((String) ob);
        break;
      case 1:
        result &= checkRfc822Name((String) ob);
        break;
      case 6:
        result &= checkUri((String) ob);
        break;
      case 7:
        result &= checkIpAddress((String) ob);
        break;
      case 4:
        result &= checkDirectoryName((Name) ob);
        break;

      // other types are not supported by the subtree constraints
      default:
        log_.debug(transactionId_,
            "Invalid GeneralName type for " + "SubjectAltName extension: " +
                type, null);
        // Any other tag has no constraint here, so this name passes.
        result = true;
        break;
    }
    return result;
  }

  /**
   * Check whether the given IP address is permitted.
   *
   * @param ob The IP address
   * @return true if the given IP address is permitted.
   */
  private boolean checkIpAddress(String ob) {
    boolean trueFlag = true;
    boolean falseFlag = false;
    // Exclusions come first: one excluded match rejects the address even when a permitted subtree
    // would also match it.
    Collection children = excludedSubtrees_.ipAddresses;
    if (!NameConstraintsBase.isPlaceholder(children)) {
      Iterator iterator = children.iterator();
      while (iterator.hasNext()) {
        if ((excludedSubtrees_.matchesIpAddress(ob, (String) iterator.next()))) {
          // no further run needed
          return falseFlag;
        }
      }
    }
    // A permitted list holding only the placeholder places no restriction. Any other permitted
    // list, including an empty one, requires at least one match.
    children = permittedSubtrees_.ipAddresses;
    if (!NameConstraintsBase.isPlaceholder(children)) {
      Iterator iterator = children.iterator();
      while (iterator.hasNext()) {
        if ((permittedSubtrees_
            .matchesIpAddress(ob, (String) iterator.next()))) {
          return trueFlag;
        }
      }
      return falseFlag;
    }
    return trueFlag;
  }

  /**
   * Checks whether the given DNS hostname is permitted.
   *
   * @param hostname The DNS hostname
   * @return true if the given hostname is permitted.
   */
  private boolean checkDnsName(String hostname) {
    boolean trueFlag = true;
    boolean falseFlag = false;
    // DNS names are compared case-insensitively
    String lcHostname = hostname.toLowerCase();

    Collection children = excludedSubtrees_.dNSNames;
    if (!NameConstraintsBase.isPlaceholder(children)) {
      Iterator iterator = children.iterator();
      while (iterator.hasNext()) {
        // The last argument is what a placeholder entry mixed in with real entries yields: false
        // here, so it excludes nothing, and true in the permitted loop, so it admits every host.
        if ((excludedSubtrees_
            .matchesDnsName(lcHostname, (String) iterator.next(), false))) {
          // already rejected
          return falseFlag;
        }
      }
    }

    children = permittedSubtrees_.dNSNames;
    if (!NameConstraintsBase.isPlaceholder(children)) {
      Iterator iterator = children.iterator();
      while (iterator.hasNext()) {
        if ((permittedSubtrees_
            .matchesDnsName(lcHostname, (String) iterator.next(), true))) {
          // is permitted now
          return trueFlag;
        }
      }
      // we have to reject the host implicitly
      return falseFlag;
    }
    return trueFlag;
  }

  /**
   * Checks whether the given directory name is permitted.
   *
   * @param directoryName The directory name
   * @return true if the given directory name is permitted.
   */
  private boolean checkDirectoryName(Name directoryName) {
    // Starts as false, so a null name is rejected.
    boolean result = false;

    if (directoryName == null) {
      return result;
    }

    // An emailAddress attribute in the DN must also pass the rfc822Name constraints before the DN
    // is matched against directory subtrees.
    String emailAddress = directoryName.getRDN(ObjectID.emailAddress);
    if (emailAddress != null) {
      // the email address is checked as rfc822Name and removed from the
      // directory name
      if (checkRfc822Name(emailAddress)) {
        // Directory subtrees are then matched against the name without its emailAddress attribute.
        directoryName = stripEmailAddress(directoryName);
      } else {
        // a rejected email address rejects the directory name as well
        return result;
      }
    }

    // The name passes only if it lies outside every excluded subtree and, unless the permitted
    // list is the placeholder, inside one permitted subtree.
    Collection subtrees = excludedSubtrees_.directoryNames;
    if (NameConstraintsBase.isPlaceholder(subtrees) ||
        !excludedSubtrees_.matchesDirectoryName(directoryName, subtrees)) {

      subtrees = permittedSubtrees_.directoryNames;
      if (NameConstraintsBase.isPlaceholder(subtrees) ||
          permittedSubtrees_.matchesDirectoryName(directoryName, subtrees)) {
        result = true;
      }
    }

    return result;
  }

  /**
   * Checks whether the given URI is permitted.
   *
   * @param uri The URI
   * @return true if the given URI is permitted.
   */
  private boolean checkUri(String uri) {
    boolean trueFlag = true;
    boolean falseFlag = false;
    // for the case-insensitive regex match.
    String lcUri = uri.toLowerCase();

    Collection children = excludedSubtrees_.uriNames;
    if (!NameConstraintsBase.isPlaceholder(children)) {
      Iterator iterator = children.iterator();
      while (iterator.hasNext()) {
        if ((excludedSubtrees_
            .matchesDomainRegex(lcUri, (String) iterator.next()))) {
          return falseFlag;
        }
      }
    }

    children = permittedSubtrees_.uriNames;
    if (!NameConstraintsBase.isPlaceholder(children)) {
      Iterator iterator = children.iterator();
      while (iterator.hasNext()) {
        if (permittedSubtrees_
            .matchesDomainRegex(lcUri, (String) iterator.next())) {
          return trueFlag;
        }
      }
      // we have to reject the URI
      return falseFlag;
    }
    return trueFlag;
  }

  /**
   * Checks whether the given RFC822Name is permitted.
   *
   * @param email the email address
   * @return true if the given email address is permitted.
   */
  private boolean checkRfc822Name(String email) {
    boolean trueFlag = true;
    boolean falseFlag = false;
    email = email.toLowerCase();
    String domain = email.substring(email.indexOf('@') + 1);

    Collection children = excludedSubtrees_.rfc822Names;
    if (!NameConstraintsBase.isPlaceholder(children)) {
      Iterator iterator = children.iterator();
      while (iterator.hasNext()) {
        if ((excludedSubtrees_
            .matchesRfc822Name(email, domain, (String) iterator.next(),
                false))) {
          return falseFlag;
        }
      }
    }

    children = permittedSubtrees_.rfc822Names;
    if (!NameConstraintsBase.isPlaceholder(children)) {
      Iterator iterator = children.iterator();
      while (iterator.hasNext()) {
        if ((permittedSubtrees_
            .matchesRfc822Name(email, domain, (String) iterator.next(),
                true))) {
          return trueFlag;
        }
      }
      return falseFlag;
    }
    return trueFlag;
  }

  /**
   * Checks the given GeneralNames object.
   *
   * @param generalNames
   * @return true if the given generalNames are allowed
   */
  public boolean checkGeneralNames(GeneralNames generalNames) {
    Enumeration enumeration = generalNames.getNames();
    boolean result = true;

    GeneralName name;
    while (enumeration.hasMoreElements()) {
      name = (GeneralName) enumeration.nextElement();
      // &= does not short-circuit, so every name is checked and logged even after one has failed.
      result &= checkGeneralName(name.getName(), name.getType());
    }
    return result;
  }

  /**
   * Checks the Subject DN of the certificate and the email address RDN.
   *
   * @param subjectDN
   * @return true if the given subject DN is allowed
   */
  public boolean checkSubjectDN(Name subjectDN) {
    // With no directory name constraints only the emailAddress attribute of the DN is tested,
    // against the rfc822Name constraints.
    if (NameConstraintsBase.isPlaceholder(permittedSubtrees_.directoryNames) &&
        NameConstraintsBase.isPlaceholder(excludedSubtrees_.directoryNames)) {
      String emailAddress =
          (subjectDN == null) ? null : subjectDN.getRDN(ObjectID.emailAddress);
      return emailAddress == null || checkRfc822Name(emailAddress);
    }
    return checkDirectoryName(subjectDN);
  }

  /**
   * Returns a new DirectoryName without EmailAddress.
   *
   * @param dirName
   * @return a new instance of the DirectoryName without the RDN
   * EmailAddress, or the given DirectoryName if it could not be copied
   */
  public Name stripEmailAddress(Name dirName) {
    Name directoryName;
    try {
      // Re-encoding gives a separate Name, so removing the RDN leaves the caller's Name untouched.
      // On a coding failure the original is returned with its emailAddress attribute still
      // present.
      directoryName = new Name(dirName.toASN1Object());
    } catch (CodingException ex) {
      // work with the original one
      return dirName;
    }
    if (directoryName.removeRDN(ObjectID.emailAddress)) {
      log_.debug(transactionId_, "Removed EmailAddress from DirectoryName.",
          null);
    }
    return directoryName;
  }

  //
  // Overridden methods
  //

  @Override
  public boolean handleExtension(ValidationStatus validatorStatus_,
      X509Certificate certificate_, V3Extension extension_,
      TransactionId trId) {
    log_.debug(trId, "Applying NameConstraints to SubjectDN and SubjectAltName.",
        null);
    // These fields carry state from this call into the check methods, so an instance serves one
    // validation at a time.
    transactionId_ = trId;
    excludedSubtrees_ = validatorStatus_.getExcludedSubtrees();
    permittedSubtrees_ = validatorStatus_.getPermittedSubtrees();

    SubjectAltName san;
    Name subjectDN = (Name) (certificate_.getSubjectDN());
    GeneralNames subjectAltNames = null;
    // Only a SubjectAltName extension supplies names; any other extension type is treated as no
    // alternative names.
    if (extension_ instanceof SubjectAltName) {
      san = (SubjectAltName) extension_;
      subjectAltNames = san.getGeneralNames();
    }

    if (subjectDN == null && subjectAltNames == null) {
      // at least one of them must be present
      log_.info(trId, "Could not apply name constraints. " +
          "Neither SubjectDN nor SubjectAltName present.", null);
      return false;
    }
    // An empty DN fails only when an extension is present and non-critical. With a null extension
    // this test is skipped.
    if (subjectDN != null && subjectDN.isEmpty() && extension_ != null &&
        !extension_.isCritical()) {
      // an empty SubjectDN requires a critical SubjectAltName extension
      log_.info(trId,
          "No SubjectDN, but SubjectAltName extension is not critical.", null);
      return false;
    }

    boolean result = true;

    // subject DN
    result &= checkSubjectDN(subjectDN);
    if (subjectAltNames != null) {
      result &= checkGeneralNames(subjectAltNames);
    }

    return result;
  }
}
