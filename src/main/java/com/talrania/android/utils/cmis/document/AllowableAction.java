package com.talrania.android.utils.cmis.document;

/**
 * The CMIS allowable actions, in the order of the CMIS schema. An entry keeps the actions it
 * was granted as bits in its max-depth mask: the mask starts at Integer.MAX_VALUE ("not known"),
 * a granted action sets its bit and a denied one clears it.
 */
public enum AllowableAction {
    canDeleteObject,
    canUpdateProperties,
    canGetFolderTree,
    canGetProperties,
    canGetObjectRelationships,
    canGetObjectParents,
    canGetFolderParent,
    canGetDescendants,
    canMoveObject,
    canDeleteContentStream,
    canCheckOut,
    canCancelCheckOut,
    canCheckIn,
    canSetContentStream,
    canGetAllVersions,
    canAddObjectToFolder,
    canRemoveObjectFromFolder,
    canGetContentStream,
    canApplyPolicy,
    canGetAppliedPolicies,
    canRemovePolicy,
    canGetChildren,
    canCreateDocument,
    canCreateFolder,
    canCreateRelationship,
    canDeleteTree,
    canGetRenditions,
    canGetACL,
    canApplyACL;

    private int bit() {
        return 1 << ordinal();
    }

    public boolean isAllowed(CmisEntry entry) {
        return (entry.getMaxDepth() & bit()) != 0;
    }

    /** Grants this action to the entry. */
    public void visitEntry(CmisEntry entry) {
        entry.setMaxDepth(entry.getMaxDepth() | bit());
    }

    /** Denies this action to the entry. */
    public void acceptEntry(CmisEntry entry) {
        entry.setMaxDepth(entry.getMaxDepth() & ~bit());
    }

    public void grantTo(CmisEntry entry) {
        visitEntry(entry);
    }
}
