package iaik.pki.store.truststore.database.tsl;

import iaik.pki.store.truststore.DefaultTrustStoreProfile;

/**
 * Default implementation of the TSLTrustStoreProfile.
 *
 *
 */
public class DefaultTSLTrustStoreProfile extends DefaultTrustStoreProfile {

    /**
     * The trust-service status names allowed.
     */
    String[] serviceStatus;

    /**
     * Constructor.
     *
     * @param uri the first profile parameter.
     * @param id the second profile parameter.
     * @param serviceStatus the trust service status name allowed.
     */
    public DefaultTSLTrustStoreProfile(String uri, String id, String[] serviceStatus) {
        // The profile type is fixed to "TSL", the type served by TSLDBTrustStoreHandler.
        super(id, "TSL", uri);
        if (serviceStatus == null) {
            throw new NullPointerException("Parameter \"serviceStatus\" must not be null.");
        }

        int tmpLen = serviceStatus.length;
        // An empty array is rejected because a profile with no allowed status could never trust
        // anything.
        if (tmpLen == 0) {
            throw new IllegalArgumentException("Parameter \"serviceStatus\" must not be empty.");
        }

        // The array is copied element by element, so later changes to the caller's array do not
        // affect this profile.
        this.serviceStatus = new String[tmpLen];
        for(int i=0; i < tmpLen; i++) {
            // Any name outside SUPPORTED_SERVICE_STATUS aborts the constructor, even if earlier
            // entries were valid.
            if (!TSLTrustStoreProfile.SUPPORTED_SERVICE_STATUS.contains(serviceStatus[i])) {
                throw new IllegalArgumentException("Unknown service status: " + serviceStatus[i]);
            }
            this.serviceStatus[i] = serviceStatus[i];
        }
    }

    /**
     * @return the trust-service status names as String array.
     */
    public String[] getServiceStatus() {
        return serviceStatus;
    }
}
