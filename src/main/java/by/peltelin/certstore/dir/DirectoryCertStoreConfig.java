package by.peltelin.certstore.dir;

import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * Configuration for DirectoryCertStore.
 * 
 */
class DirectoryCertStoreConfig {
    private static DirectoryCertStoreConfig instance = null;
    private Provider provider;
    private String storePath;
    private CertificateFactory certificateFactory;

    private DirectoryCertStoreConfig() {}

    /**
     * Get <code>DirectoryCertStoreConfig</code> instance. 
     * @return instance
     * @throws DirectoryCertStoreException
     */
    public static DirectoryCertStoreConfig getInstance() throws DirectoryCertStoreException {
    	if (instance == null) {
    		instance = load();
    	}
    	return instance;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
    	throw new CloneNotSupportedException();
    }

    /**
     * Initialize configuration.
     * 
     * @throws DirectoryCertStoreException
     */
    private static DirectoryCertStoreConfig load() {
    	DirectoryCertStoreConfig cfg = new DirectoryCertStoreConfig();
    	cfg.initialize();
    	return cfg;
    }
    
    /**
     * Initializes the provider, the store path and the certificate factory.
     * 
     * @throws DirectoryCertStoreException
     */
    private void initialize() {
    	initProvider();
    	initStorePath();
    	initCertificateFactory();
    }

    /**
     * Set the specific provider. If the optional specific provider are not set, the default provider will be used.
     */
    private void initProvider() {
        String providerClassName = System.getProperty("by.peltelin.crypto.provider");

    	try {
			if (providerClassName != null) {
				Class<?> defaultProviderClass = Class.forName(providerClassName);
				provider = (Provider) defaultProviderClass.newInstance();
			}
		} catch (IllegalAccessException e) {
			throw new DirectoryCertStoreException(e);
		} catch (InstantiationException e) {
			throw new DirectoryCertStoreException(e);
		} catch (ClassNotFoundException e) {
			throw new DirectoryCertStoreException(e);
		}
    }
    
    /**
     * Set the directory storage of certificates from a system property. If the property is not set, the store path is null.
     */
	private void initStorePath() {
    	storePath = System.getProperty("by.peltelin.crypto.storage", null);
   }

    /**
     * Create the X.509 certificate factory, using the specific provider if one is set.
     */	
	private void initCertificateFactory() {
		try {
			if (useDefaultProvider()) {
				certificateFactory = CertificateFactory.getInstance("X.509");
			} else {
				certificateFactory = CertificateFactory.getInstance("X.509", getProvider());
			}
		} catch (CertificateException e) {
			throw new DirectoryCertStoreException(e);
		}
	}

	public boolean useDefaultProvider() {
		return provider == null;
	}

	public Provider getProvider() {
		return provider;
	}

	public String getStorePath() {
		return storePath;
	}

	public CertificateFactory getCertificateFactory() {
		return certificateFactory;
	}
}
