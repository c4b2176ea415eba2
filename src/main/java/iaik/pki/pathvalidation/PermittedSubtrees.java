package iaik.pki.pathvalidation;

/**
 * The permitted subtrees of the name constraints along a certification path.
 * New constraints narrow the ones collected so far, as done by
 * <code>NameConstraintsMerger</code>.
 */
class PermittedSubtrees extends NameConstraintsMerger {
}
