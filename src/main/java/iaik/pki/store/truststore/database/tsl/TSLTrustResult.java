package iaik.pki.store.truststore.database.tsl;

import java.util.Date;

/**
 * Provides the start and end dates of a TSL trust result.
 *
 */
public interface TSLTrustResult {

    /**
     * Returns the start date.
     *
     * @return the start date
     */
    public Date getStartDate();

    /**
     * Returns the end date.
     *
     * @return the end date
     */
    public Date getEndDate();
}
