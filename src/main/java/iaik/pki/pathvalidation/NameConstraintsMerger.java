package iaik.pki.pathvalidation;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.pki.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Set;
import java.util.Stack;

/**
 * This class may be used to merge name constraints. The merger starts with name constraints that specify no
 * constraint and then adds the constraints of further certificates to the constraint lists.
 */
class NameConstraintsMerger extends NameConstraintsBase {
    /** our class's logging facility */
    protected static Log log = LogFactory.getLog("pki");

    /**
     * Merge the given directory name into the current directory constraints. If one of the permitted directory
     * subtrees contains the given name, the name becomes the only permitted subtree. Otherwise every permitted
     * subtree that does not match the given name is removed.
     *
     * @param directorySet the directory set
     * @param dirName      the directory name
     * @return the directory set
     */
    private Collection filterByDirectoryName(Collection directorySet, GeneralName dirName) {
        // The cast assumes the general name holds a directory name. Any other content throws
        // ClassCastException.
        Name name = (Name) dirName.getName();
        // a permitted name that contains the given name replaces all other subtrees
        Iterator iterator = directorySet.iterator();
        // If some permitted stack holds the given Name object itself as an element, the result
        // becomes a new stack holding only that name. The passed set is then left unchanged.
        while (iterator.hasNext()) {
            Stack permitedName = (Stack) iterator.next();
            if (permitedName.contains(name)) {
                directorySet = new Stack();
                ((Stack) directorySet).add(name);
                return directorySet;
            }
        }

        // matchDirectoryNameStack pops RDNs off each permitted stack while comparing. Stacks that
        // stay in the set may therefore be changed in place.
        iterator = directorySet.iterator();
        while (iterator.hasNext()) {
            Stack permittedName = (Stack) iterator.next();
            Stack newName = matchDirectoryNameStack(permittedName, name);
            if (newName.empty()) {
                iterator.remove();
            } else if (newName != permittedName) {
                permittedName.clear();
                permittedName.addAll(newName);
            }
        }
        return directorySet;
    }

    /**
     * Merges a new URI constraint into the given list of URI constraints.
     */
    private Collection mergeEmailConstraint(Collection emailConstraints, String newConstraint) {
        Iterator iterator = emailConstraints.iterator();
        while (iterator.hasNext()) {
            String oldConstraint = (String) iterator.next();
            // The collection is changed right before returning, so the iterator is never used
            // again and no ConcurrentModificationException can occur.
            if (oldConstraint.equals(newConstraint)) {
                emailConstraints.clear();
                // An exact match leaves only that constraint in the same collection
                // instead of merging.
                emailConstraints.add(newConstraint);
                return emailConstraints;
            }
        }

        // Each old constraint is merged with the new one, and the old collection is emptied as it
        // is read. Only non-empty merge results go into the returned stack, because
        // mergeUriConstraint returns "" when the pair does not overlap.
        iterator = emailConstraints.iterator();
        Collection newEmailConstraints = new Stack();
        while (iterator.hasNext()) {
            String oldEmailConstraint = (String) iterator.next();
            String emailConstraint = mergeUriConstraint(oldEmailConstraint, newConstraint);
            iterator.remove();
            if (!emailConstraint.equals("")) {
                newEmailConstraints.add(emailConstraint);
            }
        }
        return newEmailConstraints;
    }

    /**
     * Compares the permitted RDN stack with the given name. The permitted stack is consumed while comparing; if the
     * given name is longer than the permitted subtree, the stack is refilled with the RDNs of the given name.
     * An empty stack is returned if the names do not match.
     */
    private Stack matchDirectoryNameStack(Stack permittedName, Name name) {
        // Matching pops permittedName, so the clone keeps the full permitted subtree. That subtree
        // is returned when the given name is shorter.
        Stack permittedNameCopy = (Stack) permittedName.clone();
        int size = permittedName.size();
        boolean isNewName = false;

        // status becomes 1 once an RDN has matched. It stays 0 for a name without RDNs, and the
        // permitted stack is then returned as it is.
        int status = 0;
        int count = 0;
        Enumeration nameEnum = name.elements();
        while (nameEnum.hasMoreElements()) {
            count++;
            // The top of each stack holds the first RDN of its name, because stacks are filled by
            // pushing in reverse order. Popping therefore compares the RDNs in name order.
            if (!permittedName.empty()) {
                RDN stackRdn = (RDN) permittedName.pop();
                RDN nameRdn = (RDN) nameEnum.nextElement();

                if (nameRdn.equals(stackRdn)) {
                    status = 1;
                } else {
                    // A mismatch returns the emptied stack, and callers treat an empty stack as no
                    // match.
                    permittedName.clear();
                    return permittedName;
                }
            } else {
                // count was already incremented, so it ends one above size here. For example, with
                // a permitted stack of 2 RDNs and a name of 3, count is 3.
                isNewName = true;
                break;
            }
        }

        Stack newName = permittedName;
        if (status != 0) {
            // If the name has no more RDNs than the permitted subtree, the untouched clone is the
            // result. For example, a 2-RDN name against a 3-RDN subtree gives count 2 < size 3.
            if (count <= size) {
                newName = permittedNameCopy;
            } else if (count > size) {
                isNewName = true;
            }
        }

        // A longer given name replaces the subtree. Its RDNs are pushed last to first so the first
        // RDN ends on top, the same layout addDirectorySubtree builds.
        if (isNewName) {
            newName.clear();
            Enumeration rdnEnum = name.elements();
            ArrayList stack = new ArrayList();
            while (rdnEnum.hasMoreElements()) {
                stack.add(rdnEnum.nextElement());
            }

            ListIterator it = stack.listIterator(stack.size());
            while (it.hasPrevious()) {
                newName.push(it.previous());
            }
        }

        return newName;
    }

    /**
     * Adds a DNS name constraint to the given set of DNS name constraints.
     */
    private Collection addEmailConstraint(Collection emailSet, String name) {
        // An exact match makes the result a new stack that holds only that name.
        Iterator iterator = emailSet.iterator();
        while (iterator.hasNext()) {
            String oldName = (String) iterator.next();
            if (oldName.equals(name)) {
                emailSet = new Stack();
                ((Stack) emailSet).push(name);
                return emailSet;
            }
        }

        // Every entry is intersected with the name: the narrower of the two is kept when one lies
        // within the other, otherwise the entry is dropped. An empty set gives an empty result.
        iterator = emailSet.iterator();
        Collection newEmailSet = new Stack();
        while (iterator.hasNext()) {
            String oldName = (String) iterator.next();
            if (matchesUriHost(name, oldName)) {
                newEmailSet.add(name);
            } else if (matchesUriHost(oldName, name)) {
                newEmailSet.add(oldName);
            }
        }
        return newEmailSet;

    }

    /**
     * Merges a new IP address constraint into the given list of IP address constraints.
     */
    private Collection reduceEmailConstraints(Collection iPConstraintList, String iPConstraint) {
        // An exact match leaves only that constraint in the same list. The return follows at
        // once, so the iterator is not reused.
        Iterator iterator = iPConstraintList.iterator();
        while (iterator.hasNext()) {
            String ipConstraint = (String) iterator.next();
            if (ipConstraint.equals(iPConstraint)) {
                iPConstraintList.clear();
                iPConstraintList.add(iPConstraint);
                return iPConstraintList;
            }
        }
        // Every old entry is merged with the new constraint, and null results, which mean no
        // overlap, are dropped. The old list is not emptied; only the returned list carries the
        // result.
        iterator = iPConstraintList.iterator();
        Collection newConstraintList = new Stack();
        while (iterator.hasNext()) {
            String oldIPConstraint = (String) iterator.next();
            String newConstraint = mergeIpConstraint(oldIPConstraint, iPConstraint);
            if (newConstraint != null) {
                newConstraintList.add(newConstraint);
            }
        }

        return newConstraintList;
    }

    /**
     * Returns null when the two constraints do not overlap. A single space on either side yields
     * the other value unchanged.
     */
    private String mergeDomainConstraint(String dnsName1, String dnsName2) {
        String result = dnsName1;
        if (!dnsName2.equals(" ")) {
            if (dnsName1.equals(" ")) {
                result = dnsName2;
            } else if (!dnsName1.equals(dnsName2)) {
                result = null;
                // A mailbox (containing '@') is kept only when its host part matches the domain
                // constraint. Two different mailboxes give null.
                if (dnsName1.indexOf('@') != -1) {
                    if (dnsName2.indexOf('@') == -1) {
                        if (matchesUriHost(dnsName1.substring(dnsName1.indexOf('@') + 1), dnsName2)) {
                            result = dnsName1;
                        }
                    }
                } else {
                    if (dnsName2.indexOf('@') != -1) {
                        if (matchesUriHost(dnsName2.substring(dnsName2.indexOf('@') + 1), dnsName1)) {
                            result = dnsName2;
                        }
                    } else if (dnsName2.startsWith(".") && dnsName1.endsWith(dnsName2)) {
                        result = dnsName1;
                    } else if (dnsName1.startsWith(".") && dnsName2.endsWith(dnsName1)) {
                        result = dnsName2;
                    }
                }
            }
        }

        return result;
    }

    private String mergeIpConstraint(String ipConstraint1, String ipConstraint2) {
        String justifiedConstraint = ipConstraint1;

        // Each value is parsed as IPv4 first and falls back to IPv6 when that parse is not valid.
        IpAddressConstraint ipAddress1 = new IPv4Constraint(ipConstraint1);
        if (!ipAddress1.isIpv4Valid()) {
            ipAddress1 = new IPv6Constraint(ipConstraint1);
        }

        IpAddressConstraint ipAddress2 = new IPv4Constraint(ipConstraint2);
        if (!ipAddress2.isIpv4Valid()) {
            ipAddress2 = new IPv6Constraint(ipConstraint2);
        }

        if (ipAddress1.sameSubnetMask(ipAddress2)) {
            // Equal masks with different addresses give null, because the two ranges are disjoint.
            if (!ipAddress1.sameAddress(ipAddress2)) {
                justifiedConstraint = null;
            }
        } else {
            if (ipAddress1.sameAddress(ipAddress2)) {
                // When the addresses are equal but the masks differ, the mask words are compared
                // in order. The constraint whose first differing word is larger is returned.
                long[] addressArray1 = ipAddress1.subnetMaskValue();
                long[] addressArray2 = ipAddress2.subnetMaskValue();
                for (int i = 0; i < addressArray1.length;  i++) {
                    if (addressArray1[i] > addressArray2[i]) {
                        return ipConstraint1;
                    } else if (addressArray1[i] < addressArray2[i]) {
                        return ipConstraint2;
                    }
                }
            }
            // a.covers(b) means that a lies within b: the narrower constraint is returned, null if
            // neither lies within the other.
            if (!ipAddress1.covers(ipAddress2)) {
                justifiedConstraint = ipAddress2.covers(ipAddress1) ? ipConstraint2 : null;
            }
        }
        return justifiedConstraint;
    }

    private String mergeUriConstraint(String uriConstraint1, String uriConstraint2) {
        String justifiedConstraint = "";
        String[] testStr = new String[2];
        testStr[0] = uriConstraint1;
        testStr[1] = uriConstraint2;
        // cut off the path after the host part
        for (int strNum = 0; strNum < testStr.length; strNum++) {
            String str = testStr[strNum];
            boolean checkSlash = false;
            for (int i = 0; i < str.length(); i++) {
                if (str.charAt(i) == '.') {
                    checkSlash = true;
                }
                if ((checkSlash) && (str.charAt(i) == '/')) {
                    str = str.substring(0, i);
                    testStr[strNum] = str;
                    break;
                }
            }
        }

        String host1 = testStr[0];
        String host2 = testStr[1];
        // charAt(length - 1) throws StringIndexOutOfBoundsException for an empty first constraint,
        // so it must be non-empty.
        if (host1.charAt(host1.length() - 1) == '/') {
            host1 = host1.substring(0, host1.length() - 1);
        }
        // When one host starts with '.' and ends with the other, that constraint is returned with
        // its path intact.
        if (host1.length() > host2.length()) {
            if (host1.startsWith(".")) {
                if (host1.endsWith(host2)) {
                    return uriConstraint1;
                }
            }
        } else if (host1.length() < host2.length()) {
            if (host2.startsWith(".")) {
                if (host2.endsWith(host1)) {
                    return uriConstraint2;
                }
            }
        }

        // An empty result means no overlap, and callers drop it.
        if (matchesDomainRegex(host2, host1)) {
            justifiedConstraint = host1;
        }

        return justifiedConstraint;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Collection addDnsSubtree(Collection dnsNames, GeneralName o, boolean andGrant) {
        // Lowercased so later equals and endsWith checks ignore case.
        String name = ((String) o.getName()).toLowerCase();
        // The first real constraint replaces the placeholder instead of being merged with it.
        if (isPlaceholder(dnsNames)) {
            dnsNames.clear();
            dnsNames.add(name);
        } else {
            if (StringUtil.isAnEmptyString(name)) {
                //do nothing
            } else if (name.equals("")) {
                dnsNames.clear();
            } else {
                // Without andGrant the name is simply appended; with it, it is merged through
                // addEmailConstraint.
                if (!andGrant) {
                    dnsNames.add(name);
                } else {
                    dnsNames = addEmailConstraint(dnsNames, name);
                }
            }
        }
        return dnsNames;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void appendSubtrees(String header, StringBuffer s, Collection oldSet, String permitAllValue) {
        s.append(header);
        s.append(": ");
        // The empty check must come before contains(permitAllValue): an empty set means nothing is
        // permitted.
        if (oldSet == null) {
            s.append("null");
        } else if (oldSet.isEmpty()) {
            s.append("No name is permitted.");
        } else if (oldSet.contains(permitAllValue)) {
            s.append("All names are permitted.");
        } else {
            s.append(oldSet);
        }
        s.append(System.getProperty("line.separator"));
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected Collection addIpSubtree(Collection ipSubtrees, GeneralName o, boolean andGrant) {
        // Unlike DNS and URI names, IP constraints are not lowercased.
        String name = (String) o.getName();
        if (isPlaceholder(ipSubtrees)) {
            ipSubtrees.clear();
            ipSubtrees.add(name);
        } else {
            if (StringUtil.isAnEmptyString(name)) {
                //do nothing
            } else if (name.equals("")) {
                ipSubtrees.clear();
            } else {
                // Without andGrant the name is appended; otherwise the list is replaced by the
                // merged result.
                if (!andGrant) {
                    ipSubtrees.add(name);
                } else {
                    ipSubtrees = reduceEmailConstraints(ipSubtrees, name);
                }
            }
        }
        return ipSubtrees;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected Collection addUriSubtree(Collection uriSubtrees, GeneralName name, boolean andGrant) {
        // Lowercased so host comparisons ignore case.
        String uriConstraint = ((String) name.getName()).toLowerCase();
        if (isPlaceholder(uriSubtrees)) {
            uriSubtrees.clear();
            uriSubtrees.add(uriConstraint);
        } else {
            if (StringUtil.isAnEmptyString(uriConstraint)) {
                //do nothing
            } else if (uriConstraint.equals("")) {
                uriSubtrees.clear();
            } else {
                if (!andGrant) {
                    uriSubtrees.add(uriConstraint);
                } else {
                    uriSubtrees = mergeEmailConstraint(uriSubtrees, uriConstraint);
                }
            }
        }
        return uriSubtrees;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Collection addRfc822Subtree(Collection rfc822Names, GeneralName name, boolean andGrant) {
        // Results always go into a fresh HashSet, so duplicates collapse and the passed collection
        // is never changed. An empty input always yields an empty set, so no constraint is ever
        // added to it.
        Set justifiedConstraints = new HashSet();
        String rfc822Name = ((String) name.getName()).toLowerCase();
        if (!rfc822Names.isEmpty()) {
            Iterator iterator = rfc822Names.iterator();
            while (iterator.hasNext()) {
                String rfc822Constraint = null;
                // With andGrant each existing constraint is merged with the new name, and null
                // results are dropped. Without it, the new name is stored once even though it is
                // added on every pass.
                if (andGrant) {
                    rfc822Constraint = mergeDomainConstraint(rfc822Name, (String) iterator.next());
                } else {
                    justifiedConstraints.add(iterator.next());
                    justifiedConstraints.add(rfc822Name);
                }
                if (rfc822Constraint != null) {
                    justifiedConstraints.add(rfc822Constraint);
                }
            }
            return justifiedConstraints;
        } else {
            return justifiedConstraints;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Collection addDirectorySubtree(Collection directorySet, GeneralName gn, boolean andGrant) {
        Name name = (Name) gn.getName();
        // An empty directory name leaves the constraints unchanged.
        if (name.isEmpty()) {
            return directorySet;
        }
        if (isPlaceholder(directorySet)) {
            directorySet.clear();

            Enumeration rdnEnum = name.elements();
            ArrayList stack = new ArrayList();
            Stack newTree = new Stack();
            while (rdnEnum.hasMoreElements()) {
                stack.add(rdnEnum.nextElement());
            }

            // Pushing last to first puts the name's first RDN on top, which
            // matchDirectoryNameStack relies on when popping.
            ListIterator it = stack.listIterator(stack.size());
            while (it.hasPrevious()) {
                newTree.push(it.previous());
            }
            directorySet.add(newTree);
        } else {
            if (andGrant) {
                directorySet = filterByDirectoryName(directorySet, gn);
            } else {
                Enumeration rdnEnum = name.elements();
                Stack cur = new Stack();
                Stack newTree = new Stack();
                while (rdnEnum.hasMoreElements()) {
                    cur.add(rdnEnum.nextElement());
                }

                // Same reverse push as above, so every stored stack has the first RDN on top.
                ListIterator it = cur.listIterator(cur.size());
                while (it.hasPrevious()) {
                    newTree.push(it.previous());
                }
                directorySet.add(newTree);
            }
        }
        return directorySet;
    }
}
