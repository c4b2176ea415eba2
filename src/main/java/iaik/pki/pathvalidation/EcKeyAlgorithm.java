package iaik.pki.pathvalidation;

import iaik.pki.PKIRuntimeException;
import iaik.security.ec.common.ECKeyFactory;
import iaik.security.ec.common.ECParameterSpec;
import iaik.security.ec.common.ECPublicKey;

import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This class realizes the PublicKey algorithm- and parameter-handling for
 * EC certificate subject public keys.
 */
class EcKeyAlgorithm extends KeyHandler {

    /**
     * The short hand for presenting an EC public key.
     */
    public static final String EC_NAME = "EC";

    /**
     * Default constructor
     */
    public EcKeyAlgorithm() { }

    /**
     * Returns the standard name of this algorithm.
     *
     * @return the short hand for presenting an EC public key.
     */
    @Override
    protected String getAlgorithmName() {
        return EC_NAME;
    }

    /**
     * Instantiates a EC public key with parameters. The parameters
     * (of the algorithm specific part of the public key) are taken
     * from <code>paramKey</code> and the value (i.e. the public point "W")
     * from <code>valueKey</code>.
     *
     * @param paramKey the EC public key used as the parameter provider. If
     *        <code>paramKey</code> is not a EC public key, an exception
     *        is thrown.
     * @param valueKey the EC public key used as the value provider. If
     *        <code>valueKey</code> is not a EC public key, an exception
     *        is thrown.
     * @return a EC public key with parameters inherited from <code>paramKey</code>
     *         and value from <code>valueKey</code>.
     * @exception PKIRuntimeException if implementation problems occur
     */
    @Override
    protected PublicKey inheritParameters(PublicKey paramKey, PublicKey valueKey) {
        // retrieve common EC parameters from the parameter key:
        ECPublicKey ecParamKey;

        // make keys EC public keys:
        try {
            // translateKey turns a key from any provider into this library's EC key type. The
            // cause is not kept (null), so only the tag ":2" marks a rejected issuer key.
            ecParamKey = (ECPublicKey)ECKeyFactory.translateKey(paramKey);
        } catch (InvalidKeyException ike) {
            throw new PKIRuntimeException("Unexpected public issuer key ",
                null, this.getClass().getName()+":2");
        } // end try-catch

        ECPublicKey ecSubjectKey;
        try {
            // Kept in its own try block so that a bad subject key is reported as ":3", distinct
            // from the issuer key.
            ecSubjectKey = (ECPublicKey)ECKeyFactory.translateKey(valueKey);
        } catch (InvalidKeyException ike) {
            throw new PKIRuntimeException("Unexpected public subject key ",
                null, this.getClass().getName()+":3");
        } // end try-catch

        // The curve parameters come only from the issuer key and the point W only from the subject
        // key. Any parameters the subject key carries are discarded.
        return new ECPublicKey(ecParamKey.getParams(), ecSubjectKey.getW());
    }

    /**
     * Instantiates a EC public key with parameters. The parameters
     * (of the algorithm specific part of the public key) are taken
     * from <code>paramSpec</code> and the value (i.e. the public point "W")
     * from <code>valueKey</code>.
     *
     * @param paramSpec the EC parameters used as parameter provider
     * @param valueKey the EC public key used as the value provider. If
     *        <code>valueKey</code> is not a EC public key, an exception
     *        is thrown.
     * @return a EC public key with parameters inherited from <code>paramSpec</code>
     *         and value from <code>valueKey</code>.
     * @exception PKIRuntimeException if implementation problems occur
     */
    @Override
    protected PublicKey applyParameters(AlgorithmParameterSpec paramSpec, PublicKey valueKey) {
        // Only the library's own ECParameterSpec is accepted. A java.security.spec.ECParameterSpec
        // is a different class and is rejected here with the tag ":4".
        if (!(paramSpec instanceof ECParameterSpec)) {
            throw new PKIRuntimeException("Unexpected parameter spec ",
                null, this.getClass().getName()+":4");
        }

        ECParameterSpec ecParamSpec = (ECParameterSpec)paramSpec;

        ECPublicKey ecSubjectKey;
        try {
            ecSubjectKey = (ECPublicKey)ECKeyFactory.translateKey(valueKey);
        } catch (InvalidKeyException ike) {
            throw new PKIRuntimeException("Unexpected public subject key ",
                null, this.getClass().getName()+":5");
        } // end try-catch
        // The new key takes the given spec unchanged and the point W of the translated subject
        // key.
        return new ECPublicKey(ecParamSpec, ecSubjectKey.getW());
    }

    /**
     * Indicates whether the parameters of this algorithm are present in <code>key</code>.
     * Tests it and returns <code>true</code> if parameters are present, <code>false</code>,
     * otherwise. Beware that by parameters we mean the presence of common parameters (the
     * EC parameters) in the algorithm-specific part of the public key,
     * not the parameters of the algorithm identifier.
     *
     * @param key the public key to inspect.
     * @return <code>true</code> if all parameters defining this algorithm are present in
     *         <code>key</code>, <code>false</code> otherwise.
     */
    @Override
    protected boolean hasParameters(PublicKey key) {
        // JCA EC keys are answered directly without conversion. Any other key is translated first,
        // and a key that cannot be translated throws instead of returning false.
        if (key instanceof java.security.interfaces.ECPublicKey) {
            return ((java.security.interfaces.ECPublicKey)key).getParams() != null;
        } else {
            try {
                return ((ECPublicKey)ECKeyFactory.translateKey(key)).getParams() != null;
            } catch (InvalidKeyException ike) {
                throw new PKIRuntimeException("Unexpected public key ",
                    null, this.getClass().getName()+":1");
            }
        } // end if
    }
}
