package by.peltelin.certstore.dir;

import java.io.File;
import java.security.cert.CertStoreParameters;

/**
 * An implementation of <code>CertStoreParameters</code> for <code>DirectoryCertStore</code>.
 * 
 * @see by.peltelin.certstore.dir.DirectoryCertStore DirectoryCertStore
 * @see java.security.cert.CertStoreParameters CertStoreParameters
 */
public class DirectoryCertStoreParameters implements CertStoreParameters {
	private static final String CERTS_FOLDER_NAME = "certs";
	private static final String CRLS_FOLDER_NAME = "crls";
	private String storePath;
	private String certsPath;
	private String crlsPath;

    /**
     * Create a directory storage parameters using the store path from the default configuration.
     * Please see {@link #DirectoryCertStoreParameters(String) DirectoryCertStoreParameters(storage)} for details.
     */
	public DirectoryCertStoreParameters() {
		storePath = DirectoryCertStoreConfig.getInstance().getStorePath();
    	if (storePath == null) {
    		throw new DirectoryCertStoreException("Default store path is null.");
    	}

    	certsPath = new File(new File(storePath), CERTS_FOLDER_NAME).getAbsolutePath();
    	crlsPath = new File(new File(storePath), CRLS_FOLDER_NAME).getAbsolutePath();
	}

    /**
     * Create a directory storage parameters specifying directory.
     * 
     * @param storePath store path name, which equivalent <i>storage/certs</i> and <i>storage/crls</i> domains
     */
	public DirectoryCertStoreParameters(String storePath) {
		this.storePath = storePath;
    	if (storePath == null) {
    		throw new DirectoryCertStoreException("Store path is null.");
    	}

    	certsPath = new File(storePath, CERTS_FOLDER_NAME).getAbsolutePath();
    	crlsPath = new File(storePath, CRLS_FOLDER_NAME).getAbsolutePath();
	}

    /**
     * Create a directory storage parameters specifying directories.
     * 
     * @param certsPath certificates storage path name
     * @param crlsPath crl's storage path name
     */
	public DirectoryCertStoreParameters(String certsPath, String crlsPath) {
		this.certsPath = certsPath;
		this.crlsPath = crlsPath;
	}

    @Override
    public Object clone() {
    	DirectoryCertStoreParameters clone = null;
    	if (storePath != null) {
    		clone = new DirectoryCertStoreParameters(storePath);
    	} else {
    		clone = new DirectoryCertStoreParameters(certsPath, crlsPath);
    	}
    	return clone;
    }

    /**
     * Return the storage directory, or null if the certificates and crl's directories were given separately.
     * @return storage directory
     */
	public String getStorePath() {
		return storePath;
	}

	/**
	 * Return the certificates directory name.
	 * @return certificates directory name
	 */
	public String getCertsPath() {
		return certsPath;
	}
	
	/**
	 * Return the crl's directory name.
	 * @return crl's directory name
	 */
	public String getCRLsPath() {
		return crlsPath;
	}
	
    @Override
    public String toString() {
    	StringBuffer buffer = new StringBuffer();
    	buffer.append("DirectoryCertStoreParameters [storePath=");
    	buffer.append(storePath);
    	buffer.append(", certsPath=");
    	buffer.append(certsPath);
    	buffer.append(", crlsPath=");
    	buffer.append(crlsPath);
    	buffer.append("]");
    	return buffer.toString();
    }
}
