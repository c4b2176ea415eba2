/*
 * IAIK CMS security provider that hands signing to a CryptoService instead of the local private
 * key. A nonce is read once at construction via Telemetry. Each signing call gets a handle for it
 * from Telemetry.logBytes, passes that handle to encryptBlock and ends it in a finally block. With
 * no service, the IAIK default signing runs.
 */
package com.talrania.android.utils.cryptoservice.protocol;

import com.app.telemetry.Telemetry;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.SecurityProvider;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;

public class SigningProvider extends SecurityProvider {

    protected final byte[] nonce;
    CryptoService keyService = null;

    public SigningProvider(CryptoService keyService, long nonceId) {
        this.keyService = keyService;
        Telemetry.getInstance();
        // Read once and reused for every signature this instance makes.
        nonce = Telemetry.readBytes(nonceId);
    }

    @Override
    public byte[] calculateSignatureFromSignedAttributes(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm, PrivateKey key, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        // A null service falls back to the superclass, which signs with key.
        if (keyService != null) {
            long ptr = Telemetry.logBytes(0L, nonce);
            try {
                // The signed attributes are hashed with SHA-512 here, and only the raw digest is
                // sent to encryptBlock.
                MessageDigest md = MessageDigest.getInstance("SHA-512");
                md.update(data);
                byte[] hash = md.digest();
                return keyService.encryptBlock(hash, ptr);
            }
            catch (FscRequestException e) {
                // Service failures surface as the SignatureException this method declares,
                // carrying the same message.
                throw new SignatureException(e.getLocalizedMessage());
            }
            finally {
                // Runs on success and on failure, so no handle stays open.
                Telemetry.end(ptr);
            }
        }
        return super.calculateSignatureFromSignedAttributes(signatureAlgorithm, digestAlgorithm, key, data);
    }

    @Override
    public byte[] calculateSignatureFromHash(AlgorithmID signatureAlgorithm, AlgorithmID hashEncryptionAlgorithm, PrivateKey key, byte[] encodedHash) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        if (keyService != null) {
            long ptr = Telemetry.logBytes(0L, nonce);
            try {
                // encodedHash is already an encoded digest, so encryptBlock receives encodedHash
                // itself.
                return keyService.encryptBlock(encodedHash, ptr);
            }
            catch (FscRequestException e) {
                throw new SignatureException(e.getLocalizedMessage());
            }
            finally {
                Telemetry.end(ptr);
            }
        }

        return super.calculateSignatureFromHash(signatureAlgorithm, hashEncryptionAlgorithm, key, encodedHash);
    }
}
