package iaik.smime.ess.utils;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.cms.SignerInfo;
import iaik.smime.SignedContent;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.MLData;
import iaik.smime.ess.MLExpansionHistory;
import iaik.smime.ess.MLReceiptPolicy;
import iaik.smime.ess.Receipt;
import iaik.smime.ess.ReceiptContent;
import iaik.smime.ess.ReceiptRequest;
import iaik.smime.ess.ReceiptsFrom;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
   This class enables sending of signed receipts as assembled from a
   signed message object. It provides information about the receipt
   content to allow send a signed receipt to the specified recipients and
   to include all values requested by the receipt request attribute.
*/
public class SignedReceipt {

  /**
     A list of originator SigerInfos
  */
  private SignerInfo[] originatorSignerInfos;

  /**
     the receiptRequest attribute parsed from the signed content
  */
  private ReceiptRequest receiptRequest;

  /**
     the mlExpansionHisory attribute parsed from the outer signed content;
     may be null
  */
  private MLExpansionHistory mlExpansionHistory;

  /**
     receipts are to be send to the recipients included in this array
  */
  private GeneralNames[] receiptsTo;

  /**
     used to print some debug information while parsing the layers
  */
  protected PrintWriter debugWriter_;

  /**
     the mail address of the receipt sender
  */
  private String senderAddress;

  /**
     Creates all mandatory parameters needed for creating SignedReceipt
     message.
     A SignedReceipt may only be created for a signed content, which has a
     ReceiptRequest. In this case, this SignedReceipt object contains
     the address to which the receipt should be sent and the request from the
     receiptRequest attribute

     @param innerContent the signed content
     @param outerContent the content of the outer layer (may be null)
     @param recipientName the name of the receipt sender; if the receiptsFrom
      field is a receipt list, it has to contain this name.
  */
  public SignedReceipt(SignedContent innerContent,
    SignedContent outerContent, GeneralNames recipientName) {
    // Without a debug stream, nothing is logged while the receipt state is resolved.
    this(innerContent, outerContent, recipientName, null);
  }

  /**
     Creates all mandatory parameters needed for creating SignedReceipt
     message. Log messages will be printed to debugOut, if non-null
     stream is provided.
     A SignedReceipt may only be created for a signed content, which has a
     ReceiptRequest. In this case, this SignedReceipt object contains
     the address to which the receipt should be sent and the request from the
     receiptRequest attribute

     @param innerContent the signed content
     @param outerContent the content of the outer layer (may be null)
     @param recipientName the name of the receipt sender; if the receiptsFrom
      field is a receipt list, it has to contain this name.
     @param debugOut the stream to which debug messages are to be printed
     may be <code> null</code> if no debug messages should be printed.
  */
  public SignedReceipt(SignedContent innerContent,
    SignedContent outerContent, GeneralNames recipientName,
    OutputStream debugOut) {
    resolveReceiptState(innerContent, outerContent, recipientName, debugOut);
  }

  /**
     Creates all mandatory parameters needed for creating SignedReceipt
     message. Since the recipientName is used to find the matching entries
     in the ReceiptsFrom list, in can be omitted; the senderAddress will
     be taken instead.
     A SignedReceipt may only be created for a signed content, which has a
     ReceiptRequest. In this case, this SignedReceipt object contains
     the address to which the receipt should be sent and the request from the
     receiptRequest attribute.

     @param innerContent the signed content
     @param outerContent the content of the outer layer (may be null)
     @param senderAddress the mail address of the receipt sender; if the
      receiptsFrom field is a receipt list, it has to contain this address.
  */
  public SignedReceipt(SignedContent innerContent,
    SignedContent outerContent, String senderAddress) {
     // senderAddress is set before resolving, so resolveReceiptState does not replace it with an
     // address taken from the derived rfc822Name.
     this.senderAddress = senderAddress;
     resolveReceiptState(innerContent, outerContent,
       new GeneralNames(new GeneralName(GeneralName.rfc822Name,
         ESSUtil.parseAddress(senderAddress))), null);
  }

  /**
     Creates all mandatory parameters needed for creating SignedReceipt
     message. Since the recipientName is used to find the matching entries
     in the ReceiptsFrom list, in can be omitted; the senderAddress will
     be taken instead.
     Log messages will be printed to debugOut, if non-null
     stream is provided.
     A SignedReceipt may only be created for a signed content, which has a
     ReceiptRequest. In this case, this SignedReceipt object contains
     the address to which the receipt should be sent and the request from the
     receiptRequest attribute

     @param innerContent the signed content
     @param outerContent the content of the outer layer (may be null)
     @param senderAddress the mail address of the receipt sender; if the
      receiptsFrom field is a receipt list, it has to contain this address.
     @param debugOut the stream to which debug messages are to be printed
     may be <code> null</code> if no debug messages should be printed.
  */
  public SignedReceipt(SignedContent innerContent,
    SignedContent outerContent, String senderAddress, OutputStream debugOut) {
    this.senderAddress = senderAddress;
    resolveReceiptState(innerContent, outerContent,
      new GeneralNames(new GeneralName(GeneralName.rfc822Name,
        ESSUtil.parseAddress(senderAddress))), debugOut);
  }

  /**
     Creates all mandatory parameters needed for creating SignedReceipt
     message from the specified ESSLayers object.
     A SignedReceipt may only be created for a signed content, which has a
     ReceiptRequest. In this case, this SignedReceipt object contains
     the address to which the receipt should be sent and the request from the
     receiptRequest attribute

     @param essLayers the layers to be parsed
     @param recipientName the name of the receipt sender; if the receiptsFrom
      field is a receipt list, it has to contain this name.
     @throws ESSLayerException if an error occurs during the parsing of the
       signed layers.
  */
  public SignedReceipt(ESSLayers essLayers, GeneralNames recipientName)
    throws ESSLayerException {
    resolveFromLayers(essLayers, recipientName, null);
  }

  /**
     Creates all mandatory parameters needed for creating SignedReceipt
     message from the specified ESSLayers object.
     Log messages will be printed to debugOut, if non-null
     stream is provided.
     A SignedReceipt may only be created for a signed content, which has a
     ReceiptRequest. In this case, this SignedReceipt object contains
     the address to which the receipt should be sent and the request from the
     receiptRequest attribute

     @param essLayers the layers to be parsed
     @param recipientName the name of the receipt sender; if the receiptsFrom
      field is a receipt list, it has to contain this name.
     @param debugOut the stream to which debug messages are to be printed
     may be <code> null</code> if no debug messages should be printed.
     @throws ESSLayerException if an error occurs during the parsing of the
       signed layers.
  */
  public SignedReceipt(ESSLayers essLayers, GeneralNames recipientName,
    OutputStream debugOut) throws ESSLayerException {
    resolveFromLayers(essLayers, recipientName, debugOut);
  }

  /**
     Creates all mandatory parameters needed for creating SignedReceipt
     message from the specified ESSLayers object.
     Since the senderAddress is used to find the matching entries
     in the ReceiptsFrom list, in can be omitted; the senderAddress will
     be taken instead.
     A SignedReceipt may only be created for a signed content, which has a
     ReceiptRequest. In this case, this SignedReceipt object contains
     the address to which the receipt should be sent and the request from the
     receiptRequest attribute

     @param essLayers the ESSLayers to be parsed
     @param senderAddress the mail address of the receipt sender; if the
      receiptsFrom field is a receipt list, it has to contain this address.
     @throws ESSLayerException if an error occurs during the parsing of the
       signed layers.
  */
  public SignedReceipt(ESSLayers essLayers, String senderAddress)
    throws ESSLayerException {
    // Assigned before the layers are parsed, so the sender keeps exactly this string rather than
    // one read back from the GeneralNames.
    this.senderAddress = senderAddress;
    resolveFromLayers(essLayers, new GeneralNames(
      new GeneralName(GeneralName.rfc822Name,
        ESSUtil.parseAddress(senderAddress))), null);
  }

  /**
     Creates all mandatory parameters needed for creating SignedReceipt
     message from the specified ESSLayers object.
     Since the senderAddress is used to find the matching entries
     in the ReceiptsFrom list, in can be omitted; the senderAddress will
     be taken instead.
     Log messages will be printed to debugOut, if non-null
     stream is provided.
     A SignedReceipt may only be created for a signed content, which has a
     ReceiptRequest. In this case, this SignedReceipt object contains
     the address to which the receipt should be sent and the request from the
     receiptRequest attribute

     @param essLayers the ESSLayers to be parsed
     @param senderAddress the mail address of the receipt sender; if the
      receiptsFrom field is a receipt list, it has to contain this address.
     @param debugOut the stream to which debug messages are to be printed
     may be <code> null</code> if no debug messages should be printed.
     @throws ESSLayerException if an error occurs during the parsing of the
       signed layers.
  */
  public SignedReceipt(ESSLayers essLayers, String senderAddress,
    OutputStream debugOut) throws ESSLayerException {

    this.senderAddress = senderAddress;
    resolveFromLayers(essLayers, new GeneralNames(
      new GeneralName(GeneralName.rfc822Name,
        ESSUtil.parseAddress(senderAddress))), debugOut);
  }

  /**
     Creates all mandatory parameters needed for creating SignedReceipt
     message from the specified mime part.
     A SignedReceipt may only be created for a signed content, which has a
     ReceiptRequest. In this case, this SignedReceipt object contains
     the address to which the receipt should be sent and the request from the
     receiptRequest attribute

     @param part the part to be parsed
     @param recipientName the name of the receipt sender; if the receiptsFrom
      field is a receipt list, it has to contain this name.
     @throws ESSLayerException if an error occurs during the parsing of the
       layers.
  */
  public SignedReceipt(Part part, GeneralNames recipientName)
    throws ESSLayerException {
    resolveFromPart(part, recipientName, null);
  }

  /**
     Creates all mandatory parameters needed for creating SignedReceipt
     message from the specified mime part.
     Log messages will be printed to debugOut, if non-null
     stream is provided.
     A SignedReceipt may only be created for a signed content, which has a
     ReceiptRequest. In this case, this SignedReceipt object contains
     the address to which the receipt should be sent and the request from the
     receiptRequest attribute

     @param part the part to be parsed
     @param recipientName the name of the receipt sender; if the receiptsFrom
      field is a receipt list, it has to contain this name.
     @param debugOut the stream to which debug messages are to be printed
     may be <code> null</code> if no debug messages should be printed.
     @throws ESSLayerException if an error occurs during the parsing of the
       layers.
  */
  public SignedReceipt(Part part, GeneralNames recipientName,
    OutputStream debugOut) throws ESSLayerException {
    resolveFromPart(part, recipientName, debugOut);
  }

  /**
     Creates all mandatory parameters needed for creating SignedReceipt
     message from the specified mime part.
     Since the senderAddress is used to find the matching entries
     in the ReceiptsFrom list, in can be omitted; the senderAddress will
     be taken instead.
     A SignedReceipt may only be created for a signed content, which has a
     ReceiptRequest. In this case, this SignedReceipt object contains
     the address to which the receipt should be sent and the request from the
     receiptRequest attribute

     @param part the part to be parsed
     @param senderAddress the mail address of the receipt sender; if the
      receiptsFrom field is a receipt list, it has to contain this address.
     @throws ESSLayerException if an error occurs during the parsing of the
       layers.
  */
  public SignedReceipt(Part part, String senderAddress)
    throws ESSLayerException {
    this.senderAddress = senderAddress;
    // The address is parsed and wrapped as a single rfc822Name, which is then matched against any
    // receipt list.
    resolveFromPart(part, new GeneralNames(new GeneralName(
      GeneralName.rfc822Name, ESSUtil.parseAddress(senderAddress))), null);
  }

  /**
     Creates all mandatory parameters needed for creating SignedReceipt
     message from the specified mime part.
     Since the senderAddress is used to find the matching entries
     in the ReceiptsFrom list, in can be omitted; the senderAddress will
     be taken instead.
     Log messages will be printed to debugOut, if non-null
     stream is provided.

     A SignedReceipt may only be created for a signed content, which has a
     ReceiptRequest. In this case, this SignedReceipt object contains
     the address to which the receipt should be sent and the request from the
     receiptRequest attribute

     @param part the part to be parsed
     @param senderAddress the mail address of the receipt sender; if the
      receiptsFrom field is a receipt list, it has to contain this address.
     @param debugOut the stream to which debug messages are to be printed
     may be <code> null</code> if no debug messages should be printed.
     @throws ESSLayerException if an error occurs during the parsing of the
       layers.
  */
  public SignedReceipt(Part part, String senderAddress, OutputStream debugOut)
    throws ESSLayerException {
    this.senderAddress = senderAddress;
    resolveFromPart(part, new GeneralNames(new GeneralName(
      GeneralName.rfc822Name, ESSUtil.parseAddress(senderAddress))), debugOut);
  }


  /**
     Builds a mail message from the receipt content. The To-recipients of
     the message are taken from the receiptsTo list.
     The argument <code>subject</code> specifies the subject of the message.
     The from field of the message will be set to the senderAddress,
     which is either specified in the call to the constructor or taken
     from the recipient name.
  */
  private MimeMessage buildMessage(ReceiptContent receiptContent,
    Session session, String subject) throws MessagingException {

    // Only the GeneralNames constructors can leave this null, when the recipient name gives no
    // mail address.
    if (senderAddress == null) {
      throw new MessagingException(
        "Cannot create message; missing sender address!");
    }

    MimeMessage message = new MimeMessage(session);
    message.setFrom(new InternetAddress(senderAddress));

    // An empty receiptsTo list is allowed at construction but fails here, so a message is never
    // built without a To recipient.
    String[] toAddresses = ESSUtil.getMailAddresses(receiptsTo);

    if (toAddresses.length == 0) {
      throw new MessagingException(
        "Cannot create message; no recipients!");
    }

    InternetAddress[] recipients = new InternetAddress[toAddresses.length];
    for (int i = 0; i < toAddresses.length; i++) {
      // InternetAddress throws an AddressException, a MessagingException, if an entry cannot be
      // parsed.
      recipients[i] = new  InternetAddress(toAddresses[i]);
    }
    message.setRecipients(Message.RecipientType.TO, recipients);

    message.setSentDate(new Date());

    message.setSubject(subject);

    // The receipt content supplies its own MIME type, and it then adds its headers to the message.
    message.setContent(receiptContent, receiptContent.getContentType());

    receiptContent.setHeaders(message);

    // saveChanges brings the message headers in line with the content before the message is
    // returned for sending.
    message.saveChanges();

    return message;
  }

  /**
     Determines whether a receipt should be created. If so, the
     receiptRequest attribute of the inner signed content is parsed.
     If a mlExpansionHistory is present in the outer signed content,
     its receipt policy is applied to the receiptsTo list.

     @param  innerContent the signed data contained in the
      innermost layer
     @param  outerContent the signedData contained in the second
       to outer layer; may be null
     @param recipientName the name of the receipt sender; if the receiptsFrom
      field is a receipt list, it has to contain this name.
     @param debugOut the stream to which debug messages are to be printed
       may be <code> null</code>
     @throws SignedReceiptException if there is a parsing error
       or if for one of the following reasons, a SignedReceipt cannot
       be created.
       <ul>
       <li> no receipt was requested </li>
       <li> the recipient name is not included in the receipt list </li>
       <li> only first tier recipients are requested and the message
            was expanded by a mailing list </li>
       <li> the receiptPolicy in the MLData is set to none </li>
       </ul>
  */
  private void resolveReceiptState(
    SignedContent innerContent, SignedContent outerContent,
    GeneralNames recipientName, OutputStream debugOut) {

    // resolveFromPart has already wrapped the same stream, so it is not wrapped a second time
    // here.
    if (debugWriter_ == null) {
      setDebugStream(debugOut);
    }

    // Derives the sender from the first mail address in recipientName when no address was given to
    // the constructor.
    if (senderAddress == null) {
      String[] senderAddresses = ESSUtil.getMailAddresses(recipientName);
      if (senderAddresses != null) {
        senderAddress = senderAddresses[0];
      }
    }

    // Without an outer layer, no expansion history is read, so the message counts as not expanded
    // by a mailing list.
    if (outerContent != null) {
      AttributeValue attributeValue = null;
      try {
        attributeValue = ESSUtil.getAttributeValue(outerContent,
          MLExpansionHistory.oid, false);
        if (attributeValue != null) {
          // The attribute may already be parsed; otherwise it is decoded from its ASN.1 form.
          if (attributeValue instanceof MLExpansionHistory) {
            mlExpansionHistory = (MLExpansionHistory)attributeValue;
          } else {
            mlExpansionHistory = new MLExpansionHistory(
              attributeValue.toASN1Object());
          }
        }
      } catch (CodingException ex) {
        // A malformed history aborts with code 5, the same code used for a malformed receipt
        // request.
        StringBuffer message = new StringBuffer(
          "Error parsing MLExpansionHistory attribute of outer layer: ");
        message.append(ex.toString());
        logDebug(message.toString());
        throw new SignedReceiptException(5, message.toString());
      } catch (ESSException ex) {
        // ignore
      }
    }

    Attribute attribute = null;
    try {
    // An empty result means no signer asked for a receipt, which is reported with code 0.
    originatorSignerInfos = ESSUtil.getSignerInfosWithAttribute(
      innerContent, ReceiptRequest.oid, true);

      if (originatorSignerInfos.length == 0) {
        logDebug("No receipt requested!");
        throw new SignedReceiptException(0);
      }

      // Only the first matching signer's request is used; other requesting signers are ignored.
      attribute = originatorSignerInfos[0].getSignedAttribute(
        ReceiptRequest.oid);
      if (attribute != null) {
        AttributeValue attributeValue = attribute.getAttributeValue();
        if (attributeValue != null) {
          if (attributeValue instanceof ReceiptRequest) {
            receiptRequest = (ReceiptRequest)attributeValue;
          } else {
            receiptRequest = new ReceiptRequest(
              attributeValue.toASN1Object());
          }
        }
      }
    } catch (CodingException ex) {
      StringBuffer message = new StringBuffer(
        "Error parsing ReceiptRequest attribute : ");
      message.append(ex.toString());
      logDebug(message.toString());
      throw new SignedReceiptException(5, message.toString());
    } catch (ESSException ex) {
      // Failures to read the inner signer infos are reported with code 4.
      SignedReceiptException signedReceiptException = new
        SignedReceiptException(4);
      logDebug(signedReceiptException.getMessage());
      throw signedReceiptException;
    }

    // Still null if the first signer's attribute or its value was missing.
    if (receiptRequest == null) {
      logDebug("Cannot create SignedReceipt. No receipt request found!");
      throw new SignedReceiptException(0);
    }

    MLReceiptPolicy receiptPolicy = null;

    if (mlExpansionHistory != null) {
      logDebug("MLExpansionHistory attribute present in outer layer.");
      // Only the most recent expansion in the history decides the receipt policy.
      MLData mlData = mlExpansionHistory.getLastMLData();
      if (mlData == null) {
        logDebug("No MLData in MLExpansionHistory attribute.");
      } else {
        receiptPolicy = mlData.getMLReceiptPolicy();
        if (receiptPolicy == null) {
          logDebug("No MLReceiptPolicy in MLData.");
        } else {
          // Policy values as handled here: 0 none, 1 instead of, 2 in addition to. A policy of
          // none refuses the receipt with code 2, before the receipt-list and tier checks.
          if (receiptPolicy.getValue() == 0) {
            logDebug("MLReceiptPolicy value is NONE");
            throw new SignedReceiptException(2);
          }
        }
      }
    } else {
      logDebug("No MLExpansionHistory attribute in outer layer.");
    }

    ReceiptsFrom receiptsFrom = receiptRequest.getReceiptsFrom();

    GeneralNames[] signerNames = receiptsFrom.getReceiptList();
    // A null or empty receipt list places no limit on who may send a receipt. Only a non-empty
    // list requires recipientName to match one entry.
    if ((signerNames != null) && (signerNames.length > 0)) {
      logDebug("ReceitsFrom is a receipt list.");
      boolean isContained = false;
      for (int i = 0; i < signerNames.length; i++) {
        // Names are matched with ESSUtil.compareGeneralNames here, while the policy merge below
        // uses equals.
        if (ESSUtil.compareGeneralNames(signerNames[i], recipientName)) {
          logDebug("Name of recipient included in receiptList; signed receipt may be created.");
          isContained = true;
          break;
        }
      }

      if (!isContained) {
        logDebug("Name of recipient not included in receiptList; no signed receipt will be created.");
        throw new SignedReceiptException(1);
      }
    }

    // check for allRecipients (0) - firstTierRecipients (1)
    int allOrFirstTier = receiptsFrom.getAllOrFirstTier();
    // Values other than 0 and 1 pass without a check.
    if (allOrFirstTier == 0) {
      logDebug("AllOrFirstTier value is allRecipients; signed receipt may be created.");
    } else if (allOrFirstTier == 1) {
      logDebug("AllOrFirstTier value is firstTierRecipients.");
      // Any expansion history counts as a mailing-list expansion, so a first-tier request is
      // refused with code 3.
      if (mlExpansionHistory != null) {
        logDebug("Not a first tier recipient; no signed receipt will be created.");
        throw new SignedReceiptException(3);
      }
    }

    // Taken from the request first; a receipt policy below may extend or replace it.
    receiptsTo = receiptRequest.getReceiptsTo();
    if (receiptsTo == null) {
      // continue with an empty list
      receiptsTo = new GeneralNames[0];
    }

    if (receiptPolicy != null) {
      GeneralNames[] mlRecipients = receiptPolicy.getRecipientList();
      if (mlRecipients == null) {
        // continue with an empty list
        mlRecipients = new GeneralNames[0];
      }

      // 2: in addition to, 1: instead of
      if (receiptPolicy.getValue() == 2) {
        logDebug("MLReceiptPolicy value is IN_ADDITION_TO; expand receiptTo list");
        if (mlRecipients.length > 0) {

          // build a list of all mlReceiptsTo which are not already included
          // within the existing receiptsTo list.
          Vector notExcluded = new Vector();
          // Collects each list recipient not equal to an entry already in receiptsTo. Duplicates
          // within mlRecipients are kept as they are.
          for (int i = 0; i < mlRecipients.length; i++) {
            GeneralNames current = mlRecipients[i];
            boolean isContained = true;

            for (int j = 0; j < receiptsTo.length; j++) {
              if (current.equals(receiptsTo[j])) {
                isContained = false;
                break;
              }
            }

            if (isContained) {
              notExcluded.addElement(current);
            }
          }

          int notExcludedCount = notExcluded.size();
          if (notExcludedCount > 0) {
            // The original entries keep their order and the new ones follow. For example, 2
            // existing names and 3 list names, one of them already present, give an array of 4
            // with the new names at indexes 2 and 3.
            GeneralNames[] temp = new GeneralNames[receiptsTo.length +
              notExcludedCount];
            System.arraycopy(receiptsTo, 0, temp, 0, receiptsTo.length);
            receiptsTo = temp;
            int index = temp.length - notExcludedCount;
            Enumeration list = notExcluded.elements();
            while (list.hasMoreElements()) {
              temp[index++] = (GeneralNames)list.nextElement();
            }
          }
        } else {
          logDebug("mlReceiptsTo is empty; nothing to expand");
        }
      } else if (receiptPolicy.getValue() == 1) {
        logDebug("MLReceiptPolicy value is INSTEAD_OF; receiptTo list will be adopted from MLReceiptPolicy");
        // The list recipients fully replace the requested ones. A null list therefore leaves
        // receiptsTo empty.
        receiptsTo = mlRecipients;
      }
    }

    // An empty list is not refused here; buildMessage refuses it later.
    if (receiptsTo.length == 0) {
      logDebug("Warning: Receipt may be created but receiptsTo list is empty!");
    }
  }

  /**
     Extracts the inner and (if present) outer signed content from the
     layers and determines whether a receipt should be created.

     @param  essLayers the layers to be parsed
     @param recipientName the name of the receipt sender; if the receiptsFrom
      field is a receipt list, it has to contain this name.
     @param debugOut the stream to which debug messages are to be printed
       may be <code> null</code>
     @throws ESSLayerException if an error occurs while parsing the
       signed layers
     @throws SignedReceiptException if there is a parsing error
       or if a SignedReceipt cannot be created.
     @throws NullPointerException if either the specified layer
       is null or no signed layer was found.
  */
  private void resolveFromLayers(ESSLayers essLayers, GeneralNames
    recipientName, OutputStream debugOut) throws ESSLayerException {

    // When called from resolveFromPart, the writer already exists and is kept.
    if (debugWriter_ == null) {
      setDebugStream(debugOut);
    }

    SignedESSLayer signedLayer = null;

    // A null argument and a missing signed layer are both reported as NullPointerException rather
    // than ESSLayerException.
    if (essLayers == null) {
      logDebug("Cannot create SignedReceipt from null message.");
      throw new NullPointerException("Cannot create SignedReceipt from null message.");
    }

    // -1 means the layers hold no signed layer.
    int innerSignedLayerIndex = essLayers.getIndexOfInnerSignedLayer();
    if (innerSignedLayerIndex == -1) {
      logDebug("Cannot create SignedReceipt from null signed layer.");
      throw new NullPointerException("Cannot create SignedReceipt from null signed layer.");
    }

    SignedContent innerContent = null;
    SignedContent outerContent = null;

    try {
      signedLayer = (SignedESSLayer)essLayers.getLayerAtIndex(
        innerSignedLayerIndex);
      // The inner signed layer holds the content with the receipt request.
      innerContent = (SignedContent)signedLayer.getContent();

      // The outer signed layer is optional; when it is missing, outerContent stays null.
      int outerSignedLayerIndex = essLayers.getIndexOfOuterSignedLayer();
      if (outerSignedLayerIndex != -1) {
        signedLayer = (SignedESSLayer)essLayers.getLayerAtIndex(
          outerSignedLayerIndex);
        outerContent = (SignedContent)signedLayer.getContent();
      }
    } catch (IOException ex) {
      StringBuffer message = new StringBuffer("Error parsing signed ");
      // innerContent is still null only if reading the inner layer failed, so the message names
      // the layer being read.
      if (innerContent == null) {
        message.append("inner");
      } else {
        message.append("outer");
      }
      message.append(" layer: ");

      logDebug("Cannot create SignedReceipt! " + message.toString() +
        ex.toString());

      // The layer being read when the error occurred, or null if none was obtained yet, is passed
      // on with the exception.
      throw new ESSLayerException(0,
        message.toString() + ex.toString(), ex, signedLayer);

    }

    // Runs only after both contents were read without an I/O error.
    resolveReceiptState(innerContent, outerContent, recipientName, debugOut);
  }

  /**
     can be used to set a stream to which debug messages are printed
     may be <code> null</code> if no debug messages should be printed.

     @param stream the stream to which debug messages are to be printed
  */
  private void setDebugStream(OutputStream stream) {
    if (stream == null) {
      debugWriter_ = null;
    } else {
      // Autoflush is on, so each logged line reaches the stream at once.
      debugWriter_ = new PrintWriter(stream, true);
    }
  }

  /**
   * Does nothing when no debug stream was given.
   */
  private void logDebug(String info) {
    if (debugWriter_ != null) {
      debugWriter_.println(info);
    }
  }


  /**
     Resolves the layers of the mime part and determines whether a
     receipt should be created.

     @param  part the mime part to be parsed.
     @param recipientName the name of the receipt sender; if the receiptsFrom
      field is a receipt list, it has to contain this name.
     @param debugOut the stream to which debug messages are to be printed
       may be <code> null</code>
     @throws ESSLayerException if an error occurs while parsing the layers
     @throws SignedReceiptException if there is a parsing error
       or if a SignedReceipt cannot be created.
     @throws NullPointerException if no signed layer was found.
  */
  private void resolveFromPart(Part part, GeneralNames recipientName,
    OutputStream debugOut) throws ESSLayerException {

    // Unlike the other entry points, this always replaces the writer with one for debugOut.
    setDebugStream(debugOut);
    MLA mla = new MLA();
    mla.setDebugStream(null, debugOut);
    logDebug("Parsing layers...");
    // The resolved layers go through the same path as the ESSLayers constructors.
    resolveFromLayers(mla.resolve(part, null), recipientName, debugOut);
  }

  /**
     Creates a Receipt object from the first originator SignerInfo.

     @throws ESSException if no originator SignerInfo is available
     @throws CloneNotSupportedException if cloning objects fails.
  */
  public Receipt createReceipt() throws
    ESSException, CloneNotSupportedException {

    // Null only if construction did not finish; a finished constructor leaves at least one
    // element.
    if ((originatorSignerInfos == null) || (originatorSignerInfos.length == 0)) {
      throw new ESSException("Cannot create Receipt. Missing originator SignerInfo!");
    }

    // Built from the same signer whose receipt request was checked.
    return new Receipt(originatorSignerInfos[0]);
  }

  /**
     Creates a receiptContent object from the first originator SignerInfo,
     as returned by getOriginatorSignerInfos.

     @throws ESSException if no originator SignerInfo is available
     @throws CloneNotSupportedException if cloning objects fails.
  */
  public ReceiptContent createReceiptContent()
    throws ESSException, CloneNotSupportedException {

    if ((originatorSignerInfos == null) || (originatorSignerInfos.length == 0)) {
      throw new ESSException("Cannot create ReceiptContent. Missing originator SignerInfo!");
    }

    // Uses the first originator SignerInfo, the one whose request was checked during construction.
    return new ReceiptContent(originatorSignerInfos[0]);
  }

  /**
     Builds a complete mime message for sending the signed receipt.
     The To-recipients of the message are taken from the receiptsTo list.
     The argument <code>subject</code> specifies the subject of the message.
     The from field of the message will be set to the senderAddress, which is
     either specified in the call to the constructor or taken from the
     recipient name.
     Further the CertificateSet of the ReceiptContent will be set to the
     specified signerInfoCerts array.

     @param signerInfo the SignerInfo of the receipt content
     @param signerInfoCerts the CertificateSet of the ReceiptContent will be
       set to this array of certificates
     @param session the JavaMail session
     @param subject the subject of the message
     @throws ESSException if no originator SignerInfo is available or the
       signer cannot be set
     @throws CloneNotSupportedException if cloning objects fails.
     @throws MessagingException if the message cannot be built

     @return a MimeMessage, which is ready to be send.
  */
  public MimeMessage createReceiptMessage(SignerInfo signerInfo,
    X509Certificate[] signerInfoCerts, Session session,
    String subject) throws ESSException, CloneNotSupportedException,
    MessagingException {

    // Each call builds a fresh ReceiptContent from the first originator SignerInfo.
    ReceiptContent receiptContent = createReceiptContent();
    receiptContent.setCertificates(signerInfoCerts);
    try {
      receiptContent.setSigner(signerInfo);
    } catch (NoSuchAlgorithmException ex) {
      // Wrapped so that callers only see the declared ESSException.
      throw new ESSException("Error setting SignerInfo: " +
        ex.toString());
    }

    // Sender and recipients come from the state resolved during construction.
    return buildMessage(receiptContent, session, subject);
  }

  /**
     Builds a complete mime message for sending the signed receipt.
     The To-recipients of the message are taken from the receiptsTo list.
     The argument <code>subject</code> specifies the subject of the message.
     The from field of the message will be set to the senderAddress, which is
     either specified in the call to the constructor or taken from the
     recipient name.
     Further the CertificateSet of the ReceiptContent will be set to the
     specified signerChain array.
     The remaining signer arguments are passed on to
     <code>ReceiptContent.setSigner</code>.

     @param signerKey the key used for creating the signature
     @param signerChain the CertificateSet of the ReceiptContent will be
       set to this array of certificates
     @param signerCertificate the certificate of the signer
     @param digestAlgorithm the digest algorithm
     @param digestEncryptionAlgorithm the algorithm used to encrypt the
       message digest
     @param signingKeyID an additional certificate passed on to the signer
     @param includeSigningTime the flag passed on to the signer
     @param session the JavaMail session
     @param subject the subject of the message
     @throws ESSException if no originator SignerInfo is available or the
       signer cannot be set
     @throws CloneNotSupportedException if cloning objects fails.
     @throws MessagingException if the message cannot be built

     @return a MimeMessage, which is ready to be send.
  */
  public MimeMessage createReceiptMessage(PrivateKey signerKey,
    X509Certificate[] signerChain, X509Certificate signerCertificate,
    AlgorithmID digestAlgorithm,
    AlgorithmID digestEncryptionAlgorithm,
    X509Certificate signingKeyID,
    boolean includeSigningTime, Session session, String subject)
    throws ESSException, CloneNotSupportedException, MessagingException {

    ReceiptContent receiptContent = createReceiptContent();
    receiptContent.setCertificates(signerChain);
    try {
      // The arguments are passed on to ReceiptContent.setSigner unchanged.
      receiptContent.setSigner(signerKey, signerCertificate, digestAlgorithm,
        digestEncryptionAlgorithm, signingKeyID, includeSigningTime);
    } catch (NoSuchAlgorithmException ex) {
      throw new ESSException("Error setting SignerInfo: " +
        ex.toString());
    }

    return buildMessage(receiptContent, session, subject);
  }

  /**
     Returns the ML expansion history if present within the layer.
     @return the MLExpansionHistory contained
     the signed content of the outer layer. May be null.
  */
  public MLExpansionHistory getMLExpansionHistory() {
    return mlExpansionHistory;
  }

  /**
     Returns the originator SignerInfos of the inner signed layer. Only
     those SignerInfos are included, which contain a receiptRequest
     attribute.
     @return the OriginatorSignerInfos
  */
  public SignerInfo[] getOriginatorSignerInfos() {
    // Returns the internal array itself, not a copy.
    return originatorSignerInfos;
  }

  /**
     Returns the receiptrequest included within the originator SignerInfos.
     @return the ReceiptRequest
  */
  public ReceiptRequest getReceiptRequest() {
    return receiptRequest;
  }

  /**
     Returns the array of GeneralNames to which the receipt should be
     sent.
     @return the ReceiptsToList
  */
  public GeneralNames[] getReceiptsTo() {
    // Never null after construction; it may be empty.
    return receiptsTo;
  }

  /**
     Provides a comma separated list of email addresses to which the receipt
     should be sent. Uses the ReceiptsToList for parsing.
     @return the ReceiptsToList
  */
  public String getReceiptsToAddressList() {
    String[] receiptsToAddresses = ESSUtil.getMailAddresses(receiptsTo);
    String result = null;
    // Returns null when no address can be taken from receiptsTo.
    if (receiptsToAddresses.length > 0) {
      result = receiptsToAddresses[0];
    }
    for (int i = 1; i < receiptsToAddresses.length; i++) {
      result = result.concat("," + receiptsToAddresses[i]);
    }
    return result;
  }

  /**
     Provides an array of email addresses to which the receipt should be sent.
     Uses the ReceiptsToList for parsing.
     @return the ReceiptsToList
  */
  public String[] getReceiptsToAddresses()  {
    // Each call derives the addresses again from the current receiptsTo.
    return ESSUtil.getMailAddresses(receiptsTo);
  }

}
