package iaik.pki.pathvalidation;

import iaik.pki.PKIRuntimeException;
import iaik.security.dsa.DSAPublicKey;

import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;

/**
 * This class realizes the PublicKey algorithm- and parameter-handling for
 * DSA certificate subject public keys.
 */
class DsaKeyAlgorithm extends KeyHandler {

    /**
     * The short hand for presenting a DSA public key.
     */
    public static final String DSA_NAME = "DSA";

    /**
     * Default constructor
     */
    protected DsaKeyAlgorithm() { }

    /**
     * Returns the standard name of this algorithm.
     *
     * @return the short hand for presenting a DSA public key.
     */
    @Override
    protected String getAlgorithmName() {
        return DSA_NAME;
    }

    /**
     * Instantiates a DSA public key with parameters.
     * The parameters (of the algorithm specific part of the public key) are taken
     * from <code>paramKey</code> and the value (i.e. the "y" component) from
     * <code>valueKey</code>.
     *
     * @param paramKey the DSA public key used as the parameter provider
     * @param valueKey the DSA public key used as the value provider
     * @return a DSA public key with parameters inherited from <code>paramKey</code>
     *         and value from <code>valueKey</code>.
     * @exception PKIRuntimeException if implementation problems occur
     */
    @Override
    protected PublicKey inheritParameters(PublicKey paramKey, PublicKey valueKey) {
        // retrieve common DSA parameters from the parameter key:
        if (!(paramKey instanceof DSAPublicKey)) {
            // Keys from another provider are re-parsed from their encoding so that the casts below
            // cannot fail; an encoding that does not parse ends in a PKIRuntimeException.
            try {
                paramKey = new DSAPublicKey(paramKey.getEncoded());
            } catch (InvalidKeyException ike) {
                throw new PKIRuntimeException("Unexpected public key ",
                    ike, this.getClass().getName()+":1");
            }
        } // end if
        // Same conversion for the value key. Both failures carry the tag ":1", so the tag does not
        // tell which of the two keys was rejected.
        if (!(valueKey instanceof DSAPublicKey)) {
            try {
                valueKey = new DSAPublicKey(valueKey.getEncoded());
            } catch (InvalidKeyException ike) {
                throw new PKIRuntimeException("Unexpected public key ",
                    ike, this.getClass().getName()+":1");
            }
        } // end if

        DSAPublicKey dsaParamKey = (DSAPublicKey)paramKey;
        DSAPublicKey dsaSubjectKey = (DSAPublicKey)valueKey;

        // Only y is taken from the subject key; any P, Q and G it carries are replaced by those of
        // the parameter key. The parameter key must have parameters (see hasParameters), because
        // getParams() is dereferenced here.
        return new DSAPublicKey(dsaSubjectKey.getY(),
                dsaParamKey.getParams().getP(),
                dsaParamKey.getParams().getQ(),
                dsaParamKey.getParams().getG());
    }

    /**
     * Instantiates a DSA public key with parameters.
     * The parameters (of the algorithm specific part of the public key) are taken
     * from <code>paramSpec</code> and the value (i.e. the "y" component) from
     * <code>valueKey</code>.
     *
     * @param paramSpec the DSA parameter spec used as parameter provider
     * @param valueKey the DSA public key used as value provider
     * @return a DSA public key with parameters inherited from <code>paramSpec</code>
     *         and value from <code>valueKey</code>.
     * @exception PKIRuntimeException if implementation problems occur
     */
    @Override
    protected PublicKey applyParameters(AlgorithmParameterSpec paramSpec,
            PublicKey valueKey) {
        DSAParameterSpec params = (DSAParameterSpec)paramSpec;
        DSAPublicKey DsaValueKey = (DSAPublicKey)valueKey;

        // Nothing is converted here: valueKey must already be an iaik DSAPublicKey and paramSpec a
        // DSAParameterSpec, or the casts throw ClassCastException instead of PKIRuntimeException.
        return new  DSAPublicKey(DsaValueKey.getY(),
                (DSAParameterSpec)paramSpec);
    }

    /**
     * Indicates whether the parameters of this algorithm are present in <code>key</code>.
     * Tests it and returns <code>true</code> if parameters are present, <code>false</code>,
     * otherwise. By parameters we mean the presence of common parameters (the triple
     * (P, Q, G)) in the algorithm-specific part of the key (as DSAParameterSpec),
     * not the parameters of the algorithm identifier.
     *
     * @param key the public key to inspect.
     * @return <code>true</code> if all parameters defining this algorithm are present in
     *         <code>key</code>, <code>false</code> otherwise.
     */
    @Override
    protected boolean hasParameters(PublicKey key) {
        // The key must implement the JCA DSAPublicKey interface or the cast throws. A null result
        // means the key carries only y and needs P, Q, G from elsewhere.
        return ((java.security.interfaces.DSAPublicKey)key).getParams() != null;
    }
}
