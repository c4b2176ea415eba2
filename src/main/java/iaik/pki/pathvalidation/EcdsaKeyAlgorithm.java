package iaik.pki.pathvalidation;

import iaik.pki.PKIRuntimeException;
import iaik.security.ecc.ECCException;
import iaik.security.ecc.ecdsa.ECDSAParameter;
import iaik.security.ecc.ecdsa.ECPublicKey;
import iaik.security.ecc.spec.ECCParameterSpec;

import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This class realizes the ECDSA public key algorithm- and parameter-handling
 * for certificate subject public keys.
 */
class EcdsaKeyAlgorithm extends KeyHandler {

    /**
     * String used to represent the ECDSA algorithm.
     */
    public static final String ECDSA_NAME = "ECDSA";

    /**
     * Get the identification of the algorithm.
     *
     * @return The string "ECDSA".
     */
    @Override
    protected String getAlgorithmName() {
        return ECDSA_NAME;
    }

    /**
     * Instantiates an ECDSA public key with parameters. The parameters
     * (of the algorithm specific part of the public key) are taken
     * from <code>paramKey</code> and the value (i.e. the public point "W")
     * from <code>valueKey</code>.
     *
     * @param paramKey the ECDSA public key used as the parameter provider.
     * @param valueKey the ECDSA public key used as the value provider.
     * @return an ECDSA public key with parameters inherited from <code>paramKey</code>
     *         and value from <code>valueKey</code>.
     * @exception PKIRuntimeException if implementation problems occur
     */
    @Override
    protected PublicKey inheritParameters(PublicKey paramKey, PublicKey valueKey) {
        // retrieve common ECDSA parameters from the parameter key:
        ECPublicKey ecdsaParamKey = toEcdsaPublicKey(paramKey);
        // Both keys go through the same conversion, so either may come from another provider. A
        // key whose encoding does not parse ends in a PKIRuntimeException tagged ":1".
        ECPublicKey ecdsaValueKey = toEcdsaPublicKey(valueKey);

        // The parameters come only from the issuer key and the point W only from the subject key.
        return new ECPublicKey(ecdsaParamKey.getParameter(),
                               ecdsaValueKey.getW());
    }

    /**
     * Instantiates an ECDSA public key with parameters. The parameter spec
     * is translated to an <code>ECDSAParameter</code> and combined with the
     * public point of <code>valueKey</code>.
     *
     * @param paramSpec the ECDSA parameters used as parameter provider. If
     *        <code>paramSpec</code> is not an ECC parameter spec an exception
     *        is thrown.
     * @param valueKey the ECDSA public key used as the value provider.
     * @return an ECDSA public key with parameters inherited from <code>paramSpec</code>
     *         and value from <code>valueKey</code>.
     * @exception PKIRuntimeException if implementation problems occur
     */
    @Override
    protected PublicKey applyParameters(AlgorithmParameterSpec paramSpec, PublicKey valueKey) {
        // The spec type is checked before valueKey is converted, so a wrong spec is reported as
        // ":4" even when the key could not be used either.
        if (!(paramSpec instanceof ECCParameterSpec)) {
            throw new PKIRuntimeException("Unexpected public key ", null,
                    this.getClass().getName()+":4");
        } // end if

        ECPublicKey ecdsaValueKey = toEcdsaPublicKey(valueKey);
        ECCParameterSpec params = (ECCParameterSpec)paramSpec;

        try {
            // An ECCException while building the parameter object is rethrown with its cause and
            // the tag ":6".
            ECDSAParameter ecdsaParams = new ECDSAParameter(params, 1);

            return new ECPublicKey(ecdsaParams, ecdsaValueKey.getW());
        } catch (ECCException ecce) {
            throw new PKIRuntimeException("Invalid parameter spec", ecce,
                    this.getClass().getName()+":6");
        } // end try-catch
    }

    /**
     * Indicates whether the parameters of this algorithm are present in <code>key</code>.
     * Tests it and returns <code>true</code> if parameters are present, <code>false</code>,
     * otherwise. By parameters we mean the presence of common parameters in the algorithm
     * specific part of the key, not the algorithm identifier.
     *
     * @param key the public key to inspect.
     * @return <code>true</code> if all parameters defining this algorithm are present in
     *         <code>key</code>, <code>false</code> otherwise.
     */
    @Override
    protected boolean hasParameters(PublicKey key) {
        // The key is converted first, so a key that cannot be parsed throws instead of returning
        // false.
        return (toEcdsaPublicKey(key).getParameter() != null);
    }

    /**
     * Helper method for converting a Java PublicKey into
     * an ECDSA public key (used by this API).
     *
     * @param key the key to convert.
     * @return the ECDSA public key.
     * @exception PKIRuntimeException if the conversion fails.
     */
    protected ECPublicKey toEcdsaPublicKey(PublicKey key) {
        ECPublicKey ecdsaKey = null;

        // A key that is already of this library's ECDSA type is returned as the same object. Any
        // other key is rebuilt from getEncoded().
        if (key instanceof ECPublicKey) {
            ecdsaKey = (ECPublicKey)key;
        } else {
            try {
                ecdsaKey = new ECPublicKey(key.getEncoded());
            } catch (InvalidKeyException ike) {
                throw new PKIRuntimeException("Unexpected public key ", null,
                        this.getClass().getName()+":1");
            } // end try-catch
        } // end if
        return ecdsaKey;
    }
}
