package iaik.pki.pathvalidation;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralSubtree;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.utils.StringUtil;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Abstract base class for ExcludedSubtrees and PermittedSubtrees.
 * <p/>
 * This class contains essential definitions used in handling NameConstraints
 * extensions, in both PermittedSubtrees and ExcludedSubtrees.
 * Defines RFC822/DNS/URI/Directory/IP name matching methods, general name
 * processing methods and toString() generation methods.
 */
abstract class NameConstraintsBase {

  //
  // Constants
  // Values that act as placeholders in the collections
  //

  public static final String EMPTY_VALUE = " ", NO_VALUE = EMPTY_VALUE,
      ANY_VALUE = EMPTY_VALUE, BLANK_VALUE = EMPTY_VALUE,
      PLACEHOLDER_VALUE = EMPTY_VALUE, UNSET_VALUE = EMPTY_VALUE;

  //
  // static members
  //

  /**
   * The logging interface
   */
  protected static Log log = LogFactory.getLog("pki");

  //
  // members
  //

  public Collection rfc822Names, dNSNames, x400Addresses, directoryNames,
      uriNames, ipAddresses;

  //
  // Constructor
  //

  /**
   * Constructor; every collection initially holds only the placeholder value.
   */
  public NameConstraintsBase() {
    // Each collection starts with only the placeholder, which isPlaceholder reads as no constraint
    // of this type. All six are Stacks, so they are also Vectors, which matchesDirectoryName's
    // cast relies on.
    rfc822Names = new Stack();
    rfc822Names.add(EMPTY_VALUE);

    dNSNames = new Stack();
    dNSNames.add(EMPTY_VALUE);
    x400Addresses = new Stack();
    x400Addresses.add(EMPTY_VALUE);
    directoryNames = new Stack();
    directoryNames.add(EMPTY_VALUE);
    uriNames = new Stack();
    uriNames.add(EMPTY_VALUE);
    ipAddresses = new Stack();
    ipAddresses.add(EMPTY_VALUE);
  }

  /**
   * The method checks, whether the given Collection has a PLACEHOLDER as
   * single value.
   *
   * @return true if the Collection has the placeholder value as one and
   * only entry
   * @param coll The Collection, which will be checked.
   */
  public static boolean isPlaceholder(Collection coll) {
    // True only for exactly one entry equal to the placeholder. All placeholder constants are the
    // same string, so any of them matches. An empty collection returns false and so counts as a
    // real constraint.
    if (coll.contains(PLACEHOLDER_VALUE) && coll.size() == 1) {
      return true;
    }
    return false;
  }

  //
  // Abstract methods
  //

  /**
   * Adds a DNS subtree.
   *
   * @param subtrees the current subtrees
   * @param gName    the subtree base
   * @param firstRun true for the first subtree processed
   * @return modified subtrees
   */
  abstract protected Collection addDnsSubtree(Collection subtrees,
      GeneralName gName, boolean firstRun);

  /**
   * Adds an String representation of the given Collection of subtrees to the
   * given StringBuffer, with the given label.
   *
   * @param label     The label used for all subtrees
   * @param buf       The StringBuffer to append the result to
   * @param baseNames The Collection to represent
   * @param indent    The indentation
   */
  abstract protected void appendSubtrees(String label, StringBuffer buf,
      Collection baseNames, String indent);

  //
  // Name matching methods
  //

  /**
   * Checks whether the given name lies within one of the given directory
   * name subtrees.
   *
   * @param name     the name to check
   * @param subtrees a Vector of Vectors holding the RDNs of each subtree
   * @return true if the name lies within one of the subtrees, or if the name
   * is empty and these are permitted subtrees
   */
  protected boolean matchesDirectoryName(Name name, Collection subtrees) {
    boolean result = false;
    // The cast requires a Vector, and each element must itself be a Vector of RDNs.
    Vector vector = (Vector) subtrees;
    Iterator subtreeIterator;

    Collection subtreeStacks = new Stack();

    // Each subtree is copied into a fresh Stack, so the stored Vectors are not consumed. Pushing
    // in vector order means pop yields the last RDN first.
    for (int i = vector.size() - 1; i >= 0; i--) {
      Vector subtreeVector = (Vector) vector.elementAt(i);
      Stack subtreeStack = new Stack();
      for (int j = 0; j < subtreeVector.size(); j++) {
        subtreeStack.push(subtreeVector.elementAt(j));
      }
      subtreeStacks.add(subtreeStack);
    }

    // An empty name lies inside every permitted subtree. For excluded subtrees it goes on to the
    // loop, where only a subtree with no RDNs matches it.
    if (name.isEmpty() && this instanceof PermittedSubtrees) {
      return true;
    }

    for (subtreeIterator = subtreeStacks.iterator();
         subtreeIterator.hasNext(); ) {
      Enumeration nameValueEnum = name.elements();
      Stack subtreeNameStack = (Stack) subtreeIterator.next();
      boolean matches;
      // A subtree matches when all of its RDNs equal the name's leading RDNs; extra RDNs in the
      // name are allowed. Example: a 2-RDN subtree matches a 3-RDN name whose first two RDNs are
      // equal to it.
      for (; ; ) {
        if (subtreeNameStack.isEmpty()) {
          matches = true;
          break;
        }
        // Name is shorter than the subtree, or values don't match
        if (!nameValueEnum.hasMoreElements() ||
            !((RDN) nameValueEnum.nextElement()).
                equals((RDN) subtreeNameStack.pop())) {
          matches = false;
          break;
        }
      }
      if (matches) {
        return true;
      }
    }

    return result;
  }

  /**
   * Converts the given wildcard constraint into a regular expression and
   * checks whether it is found in the given value.
   *
   * @param domain The value to check.
   * @param regexp The constraint to apply.
   * @return boolean true if there was a match, false otherwise.
   */
  protected boolean matchesDomainRegex(String domain, String regexp) {
    // Dots must be escaped before '*' becomes ".*", or the dot of the wildcard would be escaped as
    // well. Example: "*.h.test" becomes ".*\.h\.test".
    regexp = StringUtil.replaceAll(regexp, ".", "\\.");
    regexp = StringUtil.replaceAll(regexp, "*", ".*");
    String thisRegex = "";
    if (regexp.startsWith("\\.")) {
      thisRegex = "(([a-z][0-9][.])*|^)" + regexp + "([:/]|$)";
    } else {
      thisRegex = "([/:@]|^)" + regexp + "([:/]|$)";
    }

    Pattern pattern = Pattern.compile(thisRegex);
    Matcher matcher = pattern.matcher(domain);
    return matcher.find();
  }

  /**
   * Check, whether the given email matches the given subtree.
   *
   * @param email          the e-mail address
   * @param emailDomain    the domain-part of the e-mail address
   * @param subtree        the currently handled constraint
   * @param checkPermitted the result returned if the constraint is the
   *                       placeholder value
   * @return boolean
   * @throws IllegalArgumentException if the email contains no '@'
   */
  protected boolean matchesRfc822Name(String email, String emailDomain,
      String subtree, boolean checkPermitted) {
    // This check comes before the placeholder test, so even a placeholder entry throws for an
    // address without '@'.
    if (email.indexOf("@") == -1) {
      throw new IllegalArgumentException("Could" +
          " not apply name constraint to \"" + email +
          "\". Not a valid email address.");
    }
    boolean result = checkPermitted;

    if (!subtree.equals(EMPTY_VALUE)) {
      if (subtree.indexOf('@') != -1) {
        // constraint is a full mailbox or ends with one
        result = email.endsWith(subtree);
      } else {
        // constraint is a host or domain
        result = matchesUriHost(emailDomain, subtree);
      }
    }
    return result;
  }

  /**
   * Check, whether the given host DNS name matches the given subtree.
   *
   * @param host           the DNS hostname
   * @param subtree        the currently handled constraint
   * @param checkPermitted the result returned if the constraint is the
   *                       placeholder value
   * @return boolean
   */
  protected boolean matchesDnsName(String host, String subtree,
      boolean checkPermitted) {
    boolean result = checkPermitted;

    if (!subtree.equals(EMPTY_VALUE)) {
      if (!subtree.equals(EMPTY_VALUE) && !subtree.equals(".")) {
        // A constraint without a leading dot matches the equal host or any host below it. Example:
        // "h.test" matches "h.test" and "a.h.test" but not "ah.test".
        if (!subtree.startsWith(".")) {
          if (host.equals(subtree)) {
            return true;
          }
          subtree = "." + subtree;
        }
        result = host.endsWith(subtree);
      } else {
        // A constraint of "." matches every host.
        result = true;
      }
    }

    return result;
  }

  //
  // Name adding methods
  //

  /**
   * Processes the given GeneralSubtrees into the name collections.
   *
   * @param subtrees the subtrees to process
   * @param critical whether the name constraints extension is critical
   * @param trId     the transaction id used for logging
   * @return false if an unsupported minimum or maximum was found in a
   * critical extension, true otherwise
   */
  public boolean processSubtrees(GeneralSubtree[] subtrees, boolean critical,
      TransactionId trId) {
    boolean result = false;
    String type = "permitted";

    if (this instanceof ExcludedSubtrees) {
      type = "excluded";
    }

    log.debug(trId, subtrees.length + " " + type +
        " constraints included ...", null);

    GeneralSubtree subtree;
    GeneralName tempGName;
    boolean firstRun = true;
    for (int i = 0; i < subtrees.length; i++) {
      subtree = subtrees[i];

      String alertAction = " Rejecting certificate.";
      if (!critical) {
        alertAction = " Ignoring.";
      }
      // only a minimum of 0 is supported
      if (subtree.getMinimum() != 0) {
        // For a non-critical extension the subtree is only logged and is still added with its
        // base, ignoring the minimum. The maximum below is handled the same way.
        log.info(
            trId, "Minimum base distance != 0 not supported." + alertAction,
            null);
        if (critical) {
          return result;
        }
      }
      // a maximum is not supported
      if (subtree.getMaximum() != -1) {
        log.info(
            trId, "Maximum base distance not supported." + alertAction, null);
        if (critical) {
          return result;
        }
      }

      tempGName = subtree.getBase();
      log.debug(
          trId, "Constraint number " + (i + 1) + ": " + tempGName.getName(),
          null);

      // Tags as in GeneralName: 1 rfc822Name, 2 dNSName, 4 directoryName, 6 URI, 7 iPAddress.
      // x400Address (3) falls to default, so x400Addresses keeps its placeholder.
      switch (tempGName.getType()) {
        case 4:
          directoryNames =
              addDirectorySubtree(directoryNames, tempGName, firstRun);
          break;

        case 1:
          rfc822Names = addRfc822Subtree(rfc822Names, tempGName, firstRun);
          break;

        case 2:
          dNSNames = addDnsSubtree(dNSNames, tempGName, firstRun);
          break;

        case 6:
          uriNames = addUriSubtree(uriNames, tempGName, firstRun);
          break;

        case 7:
          ipAddresses = addIpSubtree(ipAddresses, tempGName, firstRun);
          break;

        default:
          log.debug(
              trId, "Invalid GeneralName type in the " + type + " subtree:\n" +
                  tempGName + ", " + this.toString(), null);
      }
      // firstRun is true only for the first subtree of the array, whatever its type. A type that
      // first appears at a later index receives false.
      if (firstRun) {
        firstRun = false;
      }
    } // subtrees

    log.debug(
        trId, type + "Subtrees after processing " + type + " constraints:\n" +
        this.toString(), null);
    // Also true when entries were skipped as non-critical or of an unknown type.
    return true;
  }

  protected abstract Collection addIpSubtree(Collection subtrees,
      GeneralName gName, boolean firstRun);

  /**
   * Checks whether the given IPv4 or IPv6 address is covered by the given
   * address constraint.
   *
   * @param ipAddress the address to check
   * @param subtree   the address constraint
   * @return true if both values are valid and the address is covered by the
   * constraint, false otherwise.
   */
  protected boolean matchesIpAddress(String ipAddress, String subtree) {
    // The constraint and the address are each tried as IPv4, then IPv6. If either is invalid there
    // is no match, so an unparsable excluded entry excludes nothing and an unparsable permitted
    // entry admits nothing.
    IpAddressConstraint addressConstraint = new IPv4Constraint(subtree);
    if (!addressConstraint.isIpv4Valid()) {
      addressConstraint = new IPv6Constraint(subtree);
      if (!addressConstraint.isIpv6Valid()) {
        return false;
      }
    }

    IpAddressConstraint ipConstraint = new IPv4Constraint(ipAddress);
    if (!ipConstraint.isIpv4Valid()) {
      ipConstraint = new IPv6Constraint(ipAddress);
      if (!ipConstraint.isIpv6Valid()) {
        return false;
      }
    }

    if (ipConstraint.covers(addressConstraint)) {
      return true;
    }
    return false;
  }

  protected abstract Collection addUriSubtree(Collection subtrees,
      GeneralName gName, boolean firstRun);

  /**
   * Checks whether the given host matches the given constraint. A constraint
   * starting with '.' matches all hosts ending with it, any other constraint
   * only the equal host.
   *
   * @param host    the host to check
   * @param subtree the constraint
   * @return true if the host matches the constraint
   */
  protected boolean matchesUriHost(String host,
      String subtree) {
    // Example: ".h.test" matches "a.h.test" but not "h.test".
    if (subtree.startsWith(".")) {
      return host.endsWith(subtree);
    }
    return host.equals(subtree);
  }

  /**
   * Adds an RFC822 name subtree.
   *
   * @param subtrees the current subtrees
   * @param gName    the subtree base
   * @param firstRun true for the first subtree processed
   * @return modified subtrees
   */
  protected abstract Collection addRfc822Subtree(Collection subtrees,
      GeneralName gName, boolean firstRun);

  /**
   * Adds a directory name subtree.
   *
   * @param subtrees the current subtrees
   * @param gName    the subtree base
   * @param firstRun true for the first subtree processed
   * @return modified subtrees
   */
  protected abstract Collection addDirectorySubtree(Collection subtrees,
      GeneralName gName, boolean firstRun);

  //
  // String generation methods
  //

  @Override
  public String toString() {
    StringBuffer result = new StringBuffer();
    appendSubtrees("rfc822Name", result, rfc822Names, EMPTY_VALUE);
    appendSubtrees("dNSName", result, dNSNames, EMPTY_VALUE);
    appendSubtrees("x400Address", result, x400Addresses, EMPTY_VALUE);
    appendSubtrees("directoryName", result, directoryNames, EMPTY_VALUE);
    appendSubtrees("URI", result, uriNames, EMPTY_VALUE);
    appendSubtrees("iPAddress", result, ipAddresses, EMPTY_VALUE);
    // Drops the final character left by the last appendSubtrees call.
    result.setLength(result.length() - 1);
    return result.toString();
  }
}
