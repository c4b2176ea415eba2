/*
 * Exposes the superclass field cipher_ to this package as an InputStreamCipherEngine; the cast
 * throws ClassCastException if cipher_ holds another engine type.
 */
package iaik.smime;

import iaik.asn1.ObjectID;
import iaik.cms.EncryptedContentInfoStream;
import iaik.cms.InputStreamCipherEngine;

import java.io.InputStream;

class EncryptedInputStream extends EncryptedContentInfoStream {

  EncryptedInputStream(ObjectID contentType, InputStream inStream) {
    super(contentType, inStream);
  }

  InputStreamCipherEngine getCipherEngine() {
    return (InputStreamCipherEngine) cipher_;
  }

}
