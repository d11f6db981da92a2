package by.peltelin.certstore.dir;

import java.security.cert.CertStoreParameters;

/**
 * An implementation of <code>CertStoreParameters</code> for <code>SingleDirectoryCertStore</code>.
 * 
 * @see by.peltelin.certstore.dir.SingleDirectoryCertStore SingleDirectoryCertStore
 * @see java.security.cert.CertStoreParameters CertStoreParameters
 */
public class SingleDirectoryCertStoreParameters implements CertStoreParameters {
    private String storePath;

    /**
     * Create a single directory storage parameters.
     * 
     * @param storePath single directory store path name
     */
    public SingleDirectoryCertStoreParameters(String storePath)
    {
    	if (storePath == null) {
    		throw new DirectoryCertStoreException("Store path is null.");
    	}

    	this.storePath = storePath;
    }

    @Override
    public Object clone() {
	return new SingleDirectoryCertStoreParameters(storePath);
    }

    public String getStorePath()
    {
	return storePath;
    }

    @Override
    public String toString()
    {
	StringBuffer buffer = new StringBuffer();
	buffer.append("SingleDirectoryCertStoreParameters [storePath=");
	buffer.append(storePath);
	buffer.append("]");
	return buffer.toString();
    }
}
