package iaik.pki.revocation.dbcrl.config;

import java.io.File;
import java.util.Map;

/**
 * Configuration of the database CRL store.
 * <p/>
 */
public abstract class DBCrlConfig {

    /**
     * Default is "./crls/", relative to the working directory. The trailing separator is needed
     * because issuer directory paths are built by appending straight onto this value.
     */
    public String crlRootDir_ = new StringBuffer(".").append(System.getProperty("file.separator"))
            .append("crls").append(System.getProperty("file.separator")).toString();


    public abstract Map getAllEntries();


    /**
     * Returns the root direcotry where CRL files are being stored.
     *
     * @return the root direcotry where CRL files are being stored.
     */
    public String getCrlRootDirectory() {
        return crlRootDir_;
    }


    public abstract String getDBUrl();

    public void setCrlRootDirectory(String crlRootDir) {

        // The field is assigned before the check, so it keeps the new value even when the
        // exception below is thrown.
        crlRootDir_ = crlRootDir;
        File crlDir = new File(crlRootDir);
        if (!crlDir.exists()) {
            // mkdir creates only the last path element. If a parent directory is missing, creation
            // fails and IllegalArgumentException is thrown.
            if (!crlDir.mkdir()) {
                throw new IllegalArgumentException(new StringBuffer("Directory \"").append(
                        crlRootDir).append("\" does not exist and cannot be created.").toString());
            }
        }
    }
}
