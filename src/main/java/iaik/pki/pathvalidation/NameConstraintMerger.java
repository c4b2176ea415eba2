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
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Stack;

/**
 * Extends <code>NameConstraintsBase</code> to provide the functionalities
 * required for the "merging strategy" in the name constraints extension
 * handling: the subtrees of the different name forms found along the
 * certificate path are merged into single collections.
 */
class NameConstraintMerger extends NameConstraintsBase {
    /**
     * The logger for dumping information in the log file.
     */
    protected static Log log = LogFactory.getLog("pki");

    /**
     * Merges a <code>GeneralName</code> of type <code>DIRECTORY_NAME</code>
     * with the name constraints included in the specified Collection.
     *
     * @param nameConstraints a Collection containing name constraints
     * @param generalName a GeneralName to be merged into the name constraints
     * @return the merged name constraints
     */
    private Collection mergeDirectoryName(Collection nameConstraints, GeneralName generalName) {
        // check if there is inheritance:
        Name name = (Name)generalName.getName();
        // First looks for an existing constraint that contains name. The search stops at the first
        // hit.
        Iterator itor = nameConstraints.iterator();
        boolean found = false;
        while (!found && itor.hasNext()) {
            // check if name is contained in one of the name constraints:
            found = ((Stack)itor.next()).contains(name);
        }
        // On a hit, every other constraint is dropped and the result holds only name.
        if (found) {
            // then replace the constraints by the name itself
            nameConstraints = new Stack();
            nameConstraints.add(name);
        } else {
            // check if no such name as prefix:
            boolean addSubtree = true;
            // intersect new name with all existing name constraints:
            Collection temp = new Stack();
            // matchDirectoryStack is given a clone of each constraint, so the stored stacks are
            // not consumed. The loop stops at the first non-empty result.
            itor = nameConstraints.iterator();
            while (itor.hasNext()
                    && // stop as soon as one of the constraints matches
                    temp.isEmpty()) {
                temp = matchDirectoryStack((Stack)((Stack)itor.next()).clone(), name);
            }
            if (! temp.isEmpty()) { // then name has been inherited
                addSubtree = false;
            }

            // check if the given name itself is a prefix of any
            // existing name in the name constraints field (permitted):
            if (addSubtree) {
                // it is not a prefix of any name stored in the name constraints; add it:
                Stack directoryName = new Stack();
                // add the GeneralName as a new name constraint:
                Enumeration enumeration = name.elements();

                // Pushing the RDNs in reverse leaves the first RDN of the name on top, so pop()
                // returns them in name order. For example, RDNs [C, O, CN] are pushed as CN, O, C,
                // and C is on top.
                List list = new ArrayList();
                while (enumeration.hasMoreElements()) {
                    list.add(enumeration.nextElement());
                } // end while
                for (ListIterator listItor = list.listIterator(list.size()); listItor.hasPrevious(); ) {
                    RDN rdn = (RDN)listItor.previous();
                    directoryName.push(rdn);
                } // end for
                nameConstraints.add(directoryName);
            } // end if
        } // end if-else
        // Callers must use the return value. On a hit a new collection replaces the argument;
        // otherwise the argument itself is modified.
        return nameConstraints;
    } // end mergeDirectoryName()

    /**
     * Helper method: matches the RDN elements contained in &quot;name&quot;
     * with the ones contained in &quot;directoryStack&quot;. For each included
     * RDN which matches the current top RDN in &quot;directoryStack&quot;, it performs a
     * <code>pop()</code> operation. If a RDN does not match, an empty stack is
     * returned; if &quot;directoryStack&quot; runs out first, a copy of its original
     * content is returned. Otherwise its content is replaced by the RDNs of &quot;name&quot;.
     *
     * @param directoryStack an <code>Stack</code> object containing RDNs
     * @param name a <code>Name</code> object containing RDNs to match with &quot;stack&quot;
     * @return the merged constraints as a <code>Stack</code> object.
     */
    private Stack matchDirectoryStack(Stack directoryStack, Name name) {
        // There are three outcomes. A mismatch returns an empty stack. If the constraint runs out
        // first (constraint [C, O], name C/O/OU), an untouched copy of the constraint is returned.
        // If the name ends first or both end together (constraint [C, O], name C), the stack is
        // refilled with the name.
        boolean fullMatch = false;
        // This copy is taken before the loop, because the loop pops directoryStack.
        Stack ds = (Stack)directoryStack.clone();
        Enumeration enumeration = name.elements();
        while (enumeration.hasMoreElements()) {
            if (! directoryStack.empty()) {
                if (! ((RDN)directoryStack.pop()).equals((RDN)enumeration.nextElement())) {
                    // quit immediately:
                    ds = new Stack();
                    return ds;
                }
                // This only records that at least one RDN matched. For an empty name it stays
                // false and directoryStack is returned unchanged.
                fullMatch = true;
            } else { // directoryStack empty
                // quit immediately:
                return ds;
            }
        } // end while
        // check if Dir-Constraint has been matched until its end:
        if (fullMatch) {
            // replace the constraint with the given name:
            directoryStack.clear();
            // then create a new stack equal to "name":
            enumeration = name.elements();
            List list = new ArrayList();
            while (enumeration.hasMoreElements()) {
                list.add(enumeration.nextElement());
            } // end while
            // store in the stack
            for (ListIterator listItor = list.listIterator(list.size()); listItor.hasPrevious(); ) {
                RDN rdn = (RDN)listItor.previous();
                directoryStack.push(rdn);
            } // end for
        } // end if
        return directoryStack;
    } // end matchDirectoryStack()

    /**
     * Merges a DNS name with the name constraints included in the specified Collection.
     *
     * @param nameConstraints a Collection containing name constraints
     * @param dnsName the name to be merged into the name constraints
     * @return the merged name constraints
     */
    private Collection mergeDnsNames(Collection nameConstraints, String dnsName) {
        // An exact match collapses the collection to that single name.
        Iterator itor = nameConstraints.iterator();
        boolean found = false;
        while (!found && itor.hasNext()) {
            // check if name equals one of the names constraints:
            found = ((String)itor.next()).equals(dnsName);
        } // end while
        if (found) {
            // replace everything by the name itself:
            nameConstraints = new Stack();
            nameConstraints.add(dnsName);
        } else { // check for intersection
            // Each entry is removed from the argument and replaced in temp by its intersection
            // with dnsName. An entry with nothing in common is kept and dnsName is added next to
            // it, so dnsName may appear more than once.
            itor = nameConstraints.iterator();
            Collection temp = new Stack();
            while (itor.hasNext()) {
                String element = (String)itor.next();
                String intersection = intersectDomains(element, dnsName);
                // remove element from model collection
                itor.remove();
                if (intersection.equals("")) {
                    // the two names have nothing in common, hence the "OR": add both
                    temp.add(element);
                    temp.add(dnsName);
                } else {
                    temp.add(intersection);
                }
            }
            nameConstraints = temp;
        }
        return nameConstraints;
    } // end mergeDnsNames()

    /**
     * Merges an email address with the name constraints included in the specified Collection.
     *
     * @param nameConstraints a Collection containing name constraints
     * @param emailAddress the name to be merged into the name constraints
     * @return the merged name constraints
     */
    private Collection mergeEmailAddress(Collection nameConstraints, String emailAddress) {
        Iterator itor;
        boolean addSubtree = true;
        Iterator iterator = nameConstraints.iterator();
        while (iterator.hasNext() && addSubtree) {
            String currentEntry = (String)iterator.next();
            // if the incoming name is not included in the current subtree,
            // we continue processing; otherwise, we leave the set unchanged and
            // set the "addSubtree" flag to "false":
            addSubtree = !currentEntry.equals(emailAddress);
        } // end while
        // An exact match collapses the collection to that single entry.
        if (! addSubtree) {
            nameConstraints = new Stack();
            nameConstraints.add(emailAddress);
        } else { // possible a match of netname+hostname
            // Only the first entry is compared with matchesUriHost. If it matches, it is replaced
            // by emailAddress; otherwise emailAddress is appended. An empty collection is left
            // empty.
            itor = nameConstraints.iterator();
            if (itor.hasNext()) {
                String nc = (String)itor.next();
                if (! matchesUriHost(emailAddress, nc)) {
                    nameConstraints.add(emailAddress);
                } else {
                    itor.remove();
                    nameConstraints.add(emailAddress);
                }
            } // end if
        } // end if-else
        return nameConstraints;
    } // end mergeEmailAddress()

    /**
     * Merges an IP address with the name constraints included in the specified Collection.
     *
     * @param nameConstraints a Collection containing name constraints
     * @param ipAddress the address to be merged into the name constraints
     * @return the merged name constraints
     */
    private Collection mergeUriNames(Collection nameConstraints, String ipAddress) {
        Iterator itor = nameConstraints.iterator();
        boolean found = false;
        while (!found && itor.hasNext()) {
            // check if the address equals one of the names constraints:
            found = ((String)itor.next()).equals(ipAddress);
        } // end while
        // The loop stops on the match, so remove() removes the matching entry, which is then
        // appended. The net effect moves it to the end.
        if (found) {
            // move the matching address to the end:
            itor.remove();
            nameConstraints.add(ipAddress);
        } else { // no intersections; choose the "most inclusive" tree
            // Otherwise every entry is replaced by what selectWiderName picks for it and
            // ipAddress, so ipAddress may appear several times.
            itor = nameConstraints.iterator();
            Collection temp = new Stack();
            while (itor.hasNext()) {
                String element = (String)itor.next();
                String moreInclusive = selectWiderName(element, ipAddress);
                if (moreInclusive == null) {
                    temp.add(element);
                }
                temp.add(moreInclusive);
            }
            nameConstraints = temp;
        }
        return nameConstraints;
    } // end mergeUriNames()

    /**
     * Helper method: intersects the two domains name1 and name2. Each name is
     * first cut at the first '/' following a '.'. If name1 is a sub-domain
     * (starting with '.') ending with name2, name1 is returned; if name2 is a
     * sub-domain ending with name1, name2 is returned. Otherwise name1 is
     * returned if it matches name2, and the string &quot;&quot; (empty) if not.
     *
     * @param name1 the first domain.
     * @param name2 the second domain.
     * @return either name1, name2 or the empty string ("").
     */
    private String intersectDomains(String name1, String name2) {
        // cut each name at the first '/' following a '.'
        String[] resultingNames = new String[] {name1, name2};
        // Each name is cut before the first '/' that follows some '.'. For example,
        // "host.example/path" becomes "host.example", while "/x.y" stays whole because its '/'
        // precedes every '.'.
        int i = 0;
        while (i < resultingNames.length) {
            String currentElement = resultingNames[i];
            boolean anchored = false;
            for (int j = 0; j < currentElement.length(); j++) {
                if (currentElement.charAt(j) == '.') {
                    anchored = true;
                }
                if (anchored && (currentElement.charAt(j) == '/')) {
                    resultingNames[i] = currentElement.substring(0, j);
                    break;
                }
            }
            i++;
        }
        name1 = resultingNames[0];
        name2 = resultingNames[1];

        // strip trailing '/' to ensure substring matching:
        if (name1.charAt(name1.length()-1) == '/') {
            name1 = name1.substring(0, name1.length()-1);
        } // end if
        // The longer name wins only if it starts with '.' and ends with the shorter one. For
        // example, ".dept.example" and "example" give ".dept.example". Names of equal length go
        // straight to the regex test.
        if (name1.length() > name2.length()) {
            if (name1.startsWith(".") && name1.endsWith(name2)) {
                return name1;
            }
        } else if (name1.length() < name2.length()) {
            if (name2.startsWith(".") && name2.endsWith(name1)) {
                return name2;
            }
        } // end if

        // there is some other prefix, or no intersection possible:
        if (! matchesDomainRegex(name2, name1)) {
            name1 = "";
        }
        return name1;
    } // end intersectDomains

    /**
     * Helper method: compares the given IPv4 or IPv6 addresses, and selects
     * the most "inclusive" address.
     *
     * @param ipAddress1 the first IP address
     * @param ipAddress2 the second IP address
     * @return the most inclusive address.
     */
    private String selectWiderName(String ipAddress1, String ipAddress2) {
        // Each address is tried as an IPv4 constraint first and falls back to IPv6 when it is not
        // a valid IPv4 constraint.
        IpAddressConstraint tree1 = new IPv4Constraint(ipAddress1);
        if (! tree1.isIpv4Valid()) {
            tree1 = new IPv6Constraint(ipAddress1);
        }
        IpAddressConstraint tree2 = new IPv4Constraint(ipAddress2);
        if (! tree2.isIpv4Valid()) {
            tree2 = new IPv6Constraint(ipAddress2);
        }
        // tree1.covers(tree2) means that tree1 lies within tree2. If each lies within the other
        // (the same network), the one with fewer mask bits is the wider.
        boolean isSimilar = tree1.covers(tree2);
        if (isSimilar && tree2.covers(tree1)) {
            long[] mask1 = tree1.subnetMaskValue();
            long[] mask2 = tree2.subnetMaskValue();
            isSimilar = (mask1[0] & mask2[0]) == mask2[0] && (mask1[1] & mask2[1]) == mask2[1];
        }
        if (! isSimilar) {
            // keep the first address
            return ipAddress1;
        } // end if
        // else
        return ipAddress2;
    } // end selectWiderName()

    /**
     * Helper method: intersects two email address constraints.
     * A single blank (&quot; &quot;) stands for no constraint, in which case the
     * other value is returned. An address such as &quot;user@corp.example&quot;
     * is compared with a host constraint by its host part; of two domains,
     * the one ending with the other, sub-domain (starting with '.') is returned,
     * e.g. &quot;.corp.example&quot; for &quot;dept.corp.example&quot; and
     * &quot;.corp.example&quot;.
     *
     * @param mostSuitable the first constraint
     * @param leastSuitable the second constraint
     * @return the intersection of both constraints, or <code>null</code> if
     *         they do not intersect.
     */
    private String intersectConstraint(String mostSuitable, String leastSuitable) {
        // A single blank is the no-constraint marker and is checked on both sides before anything
        // else. Two blanks give " ".
        if (leastSuitable.equals(" ")) {
            return mostSuitable;
        } // end if

        if (mostSuitable.equals(" ")) {
            return leastSuitable;
        } // end if

        boolean matchesLeast = mostSuitable.equals(leastSuitable);
        if (! matchesLeast) {
            // A full address is compared with a host or domain by its part after '@' only. Two
            // different full addresses never intersect and give null.
            if (mostSuitable.indexOf('@') != -1) { // compare netnames
                if (leastSuitable.indexOf('@') == -1
                        && matchesUriHost(mostSuitable.substring(mostSuitable.indexOf('@') + 1), leastSuitable)) {
                    return leastSuitable;
                } // end if
                return null;
            } else {
                if (leastSuitable.indexOf('@') != -1) {
                    // then compare the host with the domain:
                    if (matchesUriHost(leastSuitable.substring(leastSuitable.indexOf('@') + 1), mostSuitable)) {
                        return mostSuitable;
                    }
                    return null;
                } else {
                    // For two different domains, the one starting with '.' is returned in either
                    // argument order. For example, "dept.corp.example" and ".corp.example" give
                    // ".corp.example". Different names of equal length give null.
                    boolean isStricter = false;
                    if (leastSuitable.length() > mostSuitable.length()) {
                        if (mostSuitable.startsWith(".") && leastSuitable.endsWith(mostSuitable)) {
                            isStricter = true;
                        }
                    } else {
                        if (leastSuitable.startsWith(".") && mostSuitable.endsWith(leastSuitable)) {
                            isStricter = true;
                            mostSuitable = leastSuitable;
                        }
                    }
                    if (! isStricter) {
                        return null;
                    } // end if
                } // end if-else
            } // end if-else
        } // end if
        return mostSuitable;
    } // end intersectConstraint()

    // implementation of the superclass's abstract methods

    /**
     * Merges the name constraints found in the X509 certificate extension to a
     * single collection of valid DNS names.
     *
     * @param dnsNameSubtree the Collection to add the DNS name to.
     * @param gn the GeneralName to be merged/added.
     * @param isExcludedSubtree should be <code>false</code> to indicate that
     *        a permitted subtree must be merged.
     * @return the Collection of tree names.
     */
    @Override
    protected Collection addDnsSubtree(Collection dnsNameSubtree,
        GeneralName gn, boolean isExcludedSubtree) {

        // The name is lower-cased so that the equals comparisons in the merge helpers ignore case.
        String dnsName = ((String)gn.getName()).toLowerCase();

        // A placeholder collection is replaced by the first real name, whatever isExcludedSubtree
        // says.
        if (isPlaceholder(dnsNameSubtree)) {
            dnsNameSubtree.clear();
            dnsNameSubtree.add(dnsName);
        } else if (! StringUtil.isAnEmptyString(dnsName)) {
            if (dnsName.equals("")) {
                dnsNameSubtree.clear();
            } else if (! isExcludedSubtree) {
                // add all permitted strings to the list of name constraints:
                // this allows for a merging condition
                dnsNameSubtree.add(dnsName);
            } else {
                // check for inclusion of "dnsName":
                dnsNameSubtree = mergeEmailAddress(dnsNameSubtree, dnsName);
            } // end if-else
        } // end if-else
        // Callers must use the return value, because the excluded branch may return a collection
        // other than the argument.
        return dnsNameSubtree;
    } // end addDnsSubtree()

    /**
     * Appends the given collection in the string-buffer.
     *
     * @param title the title.
     * @param checks the StringBuffer to manipulate and which will contain the output of this method.
     * @param collection the collection to append.
     * @param noneName the name indicating that no name is excluded.
     */
    @Override
    protected void appendSubtrees(String title, StringBuffer checks, Collection collection, String noneName) {
        checks.append(title + ": ");
        // Order matters: the empty check comes before contains(noneName), so an empty collection
        // always reads as everything excluded.
        if (collection == null) {
            checks.append("null");
        } else if (collection.isEmpty()) {
            checks.append("All names are excluded.");
        } else if (collection.contains(noneName)) {
            checks.append("No name is excluded.");
        } else {
            checks.append(collection);
        } // end if-else
        // Each entry ends with the platform line separator.
        checks.append(System.getProperty("line.separator"));
    } // end appendSubtrees()

    /**
     * Merges the GeneralName gn to the IP name constraints.
     *
     * @param ipSubtrees the tree (i.e. Collection) to add the IP address to.
     * @param gn the GeneralName to merge to the tree.
     * @param isExcludedSubtree is <code>false</code> to indicate sub-set merging.
     * @return a Collection containing valid IP addresses.
     */
    @Override
    protected Collection addIpSubtree(Collection ipSubtrees, GeneralName gn, boolean isExcludedSubtree) {
        // Unlike DNS and URI names, IP addresses are not lower-cased and are compared as given.
        String ipAddress = (String)gn.getName();

        if (isPlaceholder(ipSubtrees)) {
            ipSubtrees.clear();
            ipSubtrees.add(ipAddress);
        } else if (! StringUtil.isAnEmptyString(ipAddress)) {
            if (ipAddress.equals("")) {
                ipSubtrees.clear();
            } else if (! isExcludedSubtree) {
                // we add the result (which is included in the model itself):
                ipSubtrees.add(ipAddress);
            } else {
                // mergeUriNames may return a new collection, which replaces ipSubtrees.
                ipSubtrees = mergeUriNames(ipSubtrees, ipAddress);
            }
        } // end if-else
        return ipSubtrees;
    } // end addIpSubtree()

    /**
     * Merges the GeneralName gn to the URI name constraints.
     *
     * @param uriSubtrees the tree (i.e. Collection) to add the name to.
     * @param gn the GeneralName to merge-add to the tree.
     * @param isExcludedSubtree is <code>true</code> to indicate sub-set merging.
     * @return a Collection containing the merged names.
     */
    @Override
    protected Collection addUriSubtree(Collection uriSubtrees, GeneralName gn, boolean isExcludedSubtree) {
        // The name is lower-cased so that the comparisons in the merge helper ignore case.
        String uriName = ((String)gn.getName()).toLowerCase();
        if (isPlaceholder(uriSubtrees)) {
            uriSubtrees.clear();
            uriSubtrees.add(uriName);
        } else if (! StringUtil.isAnEmptyString(uriName)) {
            if (uriName.equals("")) {
                uriSubtrees.clear();
            } else if (! isExcludedSubtree) {
                uriSubtrees.add(uriName);
            } else {
                // mergeDnsNames empties the collection it is given, so only the returned
                // collection holds the names.
                uriSubtrees = mergeDnsNames(uriSubtrees, uriName);
            }
        } // end if-else
        return uriSubtrees;
    } // end addUriSubtree()

    /**
     * Merges the GeneralName gn to the email-/RFC822 name constraints.
     *
     * @param rfc822Subtrees the tree (i.e. Collection) to add the RFC822/email address to.
     * @param gn the GeneralName to merge-add to the tree.
     * @param isExcludedSubtree is <code>true</code> to indicate sub-set merging.
     * @return a new Collection containing the merged RFC822/email addresses.
     */
    @Override
    protected Collection addRfc822Subtree(Collection rfc822Subtrees, GeneralName gn, boolean isExcludedSubtree) {
        // create a copy of the model collection:
        Collection clone = new HashSet();
        // Always returns a new HashSet, never the argument, so duplicates collapse and order is
        // lost. An empty argument gives an empty set: subtree is never added to an empty
        // collection.
        if (! rfc822Subtrees.isEmpty()) {
            String subtree = ((String)gn.getName()).toLowerCase();
            clone.clear();
            // initialize the copy with "rfc822Subtrees":
            clone.addAll(rfc822Subtrees);
            boolean isAdded = false;
            Iterator iterator = rfc822Subtrees.iterator();
            while (iterator.hasNext()) {
                String currentEntry = (String)iterator.next();
                // A permitted subtree returns on the first pass with the copy plus subtree;
                // currentEntry is already in the copy.
                if (! isExcludedSubtree) {
                    // we store the result in the set (according to the rules)
                    clone.add(subtree);
                    clone.add(currentEntry);
                    return clone;
                } else {
                    // For an excluded subtree, each entry it intersects is swapped for the
                    // intersection. Edits go to the copy while the original is iterated, so the
                    // iterator is never invalidated.
                    String intersected = intersectConstraint(subtree, currentEntry);
                    if (intersected != null) { // then it is legal:
                        isAdded = true;
                        if (! intersected.equals(currentEntry)) {
                            clone.remove(currentEntry);
                            clone.add(intersected);
                        } // end if
                    } // end if-else
                } // end if-else
            } // end while
            // subtree is added only when it intersects no existing entry.
            if (! isAdded) {
                clone.add(subtree);
            } // end if
            return clone;
        } // end if
        return clone;
    } // end addRfc822Subtree()

    /**
     * Includes the GeneralName gn in the directory name constraints.
     *
     * @param directorySubtrees the tree (i.e. Collection) to add the subname to.
     * @param gn the GeneralName to include.
     * @param isExcludedSubtree is <code>true</code> to indicate sub-set merging.
     * @return a Collection containing the directory name constraints.
     */
    @Override
    protected Collection addDirectorySubtree(Collection directorySubtrees, GeneralName gn,
        boolean isExcludedSubtree) {
        Name directory = (Name)gn.getName();
        // An empty Name is ignored and the collection is returned unchanged.
        if (! directory.isEmpty()) {
            // A placeholder is replaced by a stack of the name's RDNs with the first RDN on top,
            // whatever isExcludedSubtree says.
            if (isPlaceholder(directorySubtrees)) {
                directorySubtrees.clear();
                Enumeration enumeration = directory.elements();
                List list = new ArrayList();
                Stack directoryName = new Stack();
                while (enumeration.hasMoreElements()) {
                    list.add(enumeration.nextElement());
                } // end while
                for (ListIterator listItor = list.listIterator(list.size()); listItor.hasPrevious(); ) {
                    directoryName.push(listItor.previous());
                } // end for
                directorySubtrees.add(directoryName);
                return directorySubtrees;
            }

            // Permitted names are appended as new RDN stacks. Excluded names are merged by
            // mergeDirectoryName, which may return a new collection.
            if (! isExcludedSubtree) {
                Enumeration enumeration = directory.elements();
                List list = new ArrayList();
                Stack directoryName = new Stack();
                while (enumeration.hasMoreElements()) {
                    list.add(enumeration.nextElement());
                } // end while
                for (ListIterator listItor = list.listIterator(list.size()); listItor.hasPrevious(); ) {
                    directoryName.push(listItor.previous());
                } // end for
                directorySubtrees.add(directoryName);
            } else { // candidate is to be merged into the existing names:
                directorySubtrees = mergeDirectoryName(directorySubtrees, gn);
            }

        } // end if
        return directorySubtrees;
    } // end addDirectorySubtree()
}
