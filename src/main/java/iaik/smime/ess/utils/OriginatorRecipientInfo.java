/*
 * Groups an OriginatorInfo, a RecipientInfo array, an AlgorithmID and an int index. The full
 * constructor sets them together, and package-private getters read them.
 */
package iaik.smime.ess.utils;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.OriginatorInfo;
import iaik.cms.RecipientInfo;

class OriginatorRecipientInfo {

  OriginatorInfo originatorInfo;

  RecipientInfo[] recipientInfos;

  AlgorithmID algorithmId;

  int index;

  OriginatorRecipientInfo() {
    // With no arguments, index starts at -1 and the object fields stay null.
    index = -1;
  }

  OriginatorRecipientInfo(OriginatorInfo originatorInfo,
    RecipientInfo[] recipientInfos, AlgorithmID algorithmId, int index) {
    this.originatorInfo = originatorInfo;
    this.recipientInfos = recipientInfos;
    this.algorithmId = algorithmId;
    this.index = index;
  }

  int getIndex() {
    return index;
  }

  AlgorithmID getAlgorithmId() {
    // Hands back a clone instead of the stored AlgorithmID instance; a null field gives null.
    return algorithmId == null ? null : (AlgorithmID)algorithmId.clone();
  }

  OriginatorInfo getOriginatorInfo() {
    return originatorInfo;
  }

  RecipientInfo[] getRecipientInfos() {
    return recipientInfos;
  }
}
