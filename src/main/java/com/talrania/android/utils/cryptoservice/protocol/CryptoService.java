/*
 * Declares the contract for a crypto component: a readiness check, block encryption, decryption of
 * a cached file or of an open stream pair, and export of a document object to a file, with
 * failures carried by FscRequestException. DecryptResult is the mutable status record returned by
 * both decrypt methods and also passed into decryptStream. It holds four outcome flags, an
 * encrypted flag and an optional error.
 */
package com.talrania.android.utils.cryptoservice.protocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import com.talrania.android.utils.download.CacheFile;

public interface CryptoService {

	public boolean isReady();
	
	public byte[] encryptBlock(final byte[] blockToEncrypt, final long len)
			throws FscRequestException;

	/**
	 * Every flag starts false and error starts null, so a fresh instance reports that nothing was
	 * done; each setter changes one value.
	 */
	public static class DecryptResult {
		private boolean decrypted = false;
		private boolean streamReadWritten = false;
		private boolean signatureAvailable = false;
		private boolean signatureValidated = false;
		private boolean encrypted = false;
		private FscRequestException error = null;
		
		public DecryptResult() {
			// Delegates to the four-flag constructor with all false, which gives the same state as
			// the field defaults.
			this(false, false, false, false);
		}
		
		/**
		 * Only the four outcome flags are set here; encrypted and error keep their defaults until
		 * their setters are called.
		 */
		public DecryptResult(boolean decrypted, boolean streamReadWritten,
				boolean signatureAvailable, boolean signatureValidated) {
			setDecrypted(decrypted);
			setStreamReadWritten(streamReadWritten);
			setSignatureAvailable(signatureAvailable);
			setSignatureValidated(signatureValidated);
		}

		public FscRequestException getError() {
			return error;
		}

		public void setError(FscRequestException error) {
			this.error = error;
		}

		public void setEncrypted(boolean encrypted) {
			this.encrypted = encrypted;
		}

		public void setDecrypted(boolean decrypted) {
			this.decrypted = decrypted;
		}
		
		public boolean getEncrypted() {
			return encrypted;
		}

		public void setStreamReadWritten(boolean streamReadWritten) {
			this.streamReadWritten = streamReadWritten;
		}

		public boolean isDecrypted() {
			return decrypted;
		}

		public void setSignatureAvailable(boolean signatureAvailable) {
			this.signatureAvailable = signatureAvailable;
		}

		public boolean isStreamReadWritten() {
			return streamReadWritten;
		}

		public void setSignatureValidated(boolean signatureValidated) {
			this.signatureValidated = signatureValidated;
		}

		public boolean isSignatureAvailable() {
			return signatureAvailable;
		}

		public boolean isSignatureValidated() {
			return signatureValidated;
		}

		/**
		 * Lists only the four outcome flags; encrypted and error are left out of the text.
		 */
		@Override
		public String toString() {
			return "DecryptResult is [decrypted = " + isDecrypted()
					+ "] with [streamReadWritten = " + isStreamReadWritten()
					+ "] and [isSignatureAvailable = " + isSignatureAvailable()
					+ "] and [isSignatureValidated = " + isSignatureValidated() + "]";
		}
	}

	/**
	 * Tries to decrypt the provided cacheFile.
	 * 
	 * @return the result of the decryption.
	 */
	public DecryptResult decrypt(CacheFile cacheFile) throws IOException;

	public DecryptResult decryptStream(DecryptResult decryptResult,
			FileInputStream inputStream, FileOutputStream outputStream);

	public File exportFile(Object secDocument) throws FscRequestException;
	
}
