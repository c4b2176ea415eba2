package iaik.pki.pathvalidation;

/**
 * The excluded subtrees of the name constraints along a certification path.
 * New constraints are merged into the ones collected so far, as done by
 * <code>NameConstraintMerger</code>.
 */
class ExcludedSubtrees extends NameConstraintMerger {
}
