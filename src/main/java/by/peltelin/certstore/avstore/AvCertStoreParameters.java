package by.peltelin.certstore.avstore;

import java.io.File;
import java.security.cert.CertStoreParameters;

/**
 * Parameters used as input for the AvCertStore. This class is used as input
 * for AvCertAttrCertStore.
 * 
 */
public class AvCertStoreParameters implements CertStoreParameters {

    private String storePath;
    private boolean defaultAppData;

    /* package private */AvCertStoreParameters(String storePath, boolean defaultAppData) {
        this.storePath = storePath;
        this.defaultAppData = defaultAppData;
    }

    /**
     * Creates a new instance with the default PeltelinStore.xml location determined as follows:
     * <p>
     * <ul>
     * <li> If APPDATA is set: ${APPDATA}/Peltelin/PeltelinStore.xml
     * <li> Otherwise: ${HOME}/Peltelin/PeltelinStore.xml
     * </ul>
     */
    public AvCertStoreParameters() {
        this(null);
    }

    /**
     * Creates a new instance with the specified PeltelinStore.xml location. A null
     * or empty path selects the default location described for the no-argument
     * constructor.
     * 
     * @param storePath a valid PeltelinStore.xml location
     */
    public AvCertStoreParameters(String storePath) {
        String path = storePath;
        if ((storePath == null) || (storePath.length() == 0)) {
            defaultAppData = true;
            String appdata = System.getenv("APPDATA");
            if ((appdata != null) && (appdata.length() > 0)) {
                path = appdata + File.separatorChar + "Peltelin" + File.separatorChar + "PeltelinStore.xml";
            } else {
                String home = System.getenv("HOME");
                if ((home != null) && (home.length() > 0)) {
                    path = home + File.separatorChar + "Peltelin" + File.separatorChar + "PeltelinStore.xml";
                }
            }
        }
        this.storePath = path;
    }

    @Override
    public Object clone() {
        AvCertStoreParameters clone = new AvCertStoreParameters(storePath, defaultAppData);
        return clone;
    }

    /**
     * Obtain the path to the location of the Peltelin data storage
     * PeltelinStore.xml.
     */
    public String getStorePath() {
        return storePath;
    }

    /* package private */boolean isDefaultAppData() {
        return defaultAppData;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("AvCertStoreParameters [storePath=").append(storePath).append(", defaultAppData=").append(defaultAppData).append("]");
        return sb.toString();
    }

}
