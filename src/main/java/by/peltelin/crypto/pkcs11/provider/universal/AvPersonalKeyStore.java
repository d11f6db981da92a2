/*
 * Exposes certificate-and-key entries loaded through a native library as a read-only Java
 * KeyStore. engineLoad loads the AvUniversalJNI library, clears the entry list and calls the
 * native loadMSCertificates. generateCertificate parses X.509 data into a collection.
 * generateCertificateChainAndKey appends a KeyEntry holding a chain, an alias and an internal
 * provider type. Lookups scan the entry list by alias, and engineGetKey uses the entry's provider
 * type to pick a token key store, which it asks for the private key with the caller's password.
 * Each set and delete method throws UnsupportedOperationException, so entries change only when
 * engineLoad runs again.
 */
package by.peltelin.crypto.pkcs11.provider.universal;

import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.util.NativeLibraryLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Personal certificate storage KeyStore implementation.
 */
public class AvPersonalKeyStore extends KeyStoreSpi {

	// internal provider types

	static final int PROV_UNKNOWN = -1;
	/**
	 * PROV_BASE and PROV_BIGN are the values stored in each KeyEntry and handed to
	 * AbstractTokenKeyStore.getInstance; PROV_UNKNOWN is what getProvType returns for an alias
	 * that is not loaded.
	 */
	static final int PROV_BASE = 0;
	static final int PROV_BIGN = 1;

	/**
	 * Cleared by engineLoad and appended to by generateCertificateChainAndKey. List order is the
	 * order in which aliases are enumerated. Every lookup is a linear scan that stops at the first
	 * match, so a repeated alias hides later entries with the same name.
	 */
	private List<KeyEntry> entries = new ArrayList<KeyEntry>();
	/**
	 * X.509 factory created on first use by generateCertificate and reused by later calls.
	 */
	private CertificateFactory cf;

	/**
	 * A null or unloaded alias returns null before the password is checked, so a null password
	 * fails with IllegalArgumentException only for an alias that exists.
	 */
	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineGetKey(" + alias + ")");
		if (alias == null)
			return null;
		// The provider type recorded at load time selects which token key store is asked for the
		// key.
		int provType = getProvType(alias);
		if (provType == PROV_UNKNOWN) {
			if (Util.isDebug())
				Util.log(getClass().getName() + ".engineGetKey(" + alias + "): unknown");
			return null;
		}
		if (password == null)
			throw new IllegalArgumentException("password is null");
	
		Key privateKey;
		try {
			// A NoClassDefFoundError means the classes for that device type cannot be loaded, and
			// it becomes the checked UnrecoverableKeyException that KeyStore.getKey declares. An
			// UnrecoverableKeyException passes through unchanged. Any other Exception is wrapped
			// with its message and cause, and other Errors propagate.
			privateKey = AbstractTokenKeyStore.getInstance(provType).getKey(alias, password);
		} catch (NoClassDefFoundError e) {
			UnrecoverableKeyException uke = new UnrecoverableKeyException("Device type associated with selected certificate is not installed");
			uke.initCause(e);
			throw uke;
		}
		catch (UnrecoverableKeyException e) {
            throw e;
        }
        catch (Exception e) {
            UnrecoverableKeyException uke = new UnrecoverableKeyException(e.getMessage());
            uke.initCause(e);
            throw uke;
        }
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineGetKey(" + alias + "): " + (privateKey == null ? "not found" : privateKey.getClass().getName()));
		return privateKey;
	}

	/**
	 * Get enumerator name by provider type.
	 */
	private String getEnumerator(int provType) {
		switch (provType) {
		case PROV_BASE:
			return "AvToken";
		case PROV_BIGN:
			return "AvBign";
		default:
			throw new IllegalArgumentException("provType=" + provType);
		}
	}

	public Certificate[] engineGetCertificateChain(String alias) {
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineGetCertificateChain(" + alias + ")");
		if (alias == null)
			return null;
		X509Certificate[] certificateChain = getChain(alias);
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineGetCertificateChain(" + alias + "): " + (certificateChain == null ? "not found" : "found chain with " + certificateChain.length + " certificates"));
		return certificateChain;
	}

	/**
	 * Get internal provider type by KeyStore alias.
	 */
	private int getProvType(String alias) {
		// A null alias never matches, because equals(null) is false.
		for (KeyEntry entry : entries)
			if (entry.getAlias().equals(alias))
				return entry.getProvType();
		return PROV_UNKNOWN;
	}

	/**
	 * Get certificate chain for alias.
	 * 
	 * @param alias KeyStore alias
	 * @return certificate chain
	 */
	private X509Certificate[] getChain(String alias) {
		for (KeyEntry entry : entries)
			if (entry.getAlias().equals(alias))
				return entry.getChain().clone();
		return null;
	}

	public Certificate engineGetCertificate(String alias) {
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineGetCertificate(" + alias + ")");
		X509Certificate[] certificateChain = getChain(alias);
		// The first element of a chain is the end-entity certificate, and an empty chain is
		// treated like a missing alias.
		X509Certificate certificate = (certificateChain == null || certificateChain.length == 0 ? null : certificateChain[0]);
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineGetCertificate(" + alias + "): " + (certificate == null ? "not found" : "found"));
		return certificate;
	}

	public Date engineGetCreationDate(String alias) {
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineGetCreationDate(" + alias + ")");
		return null;
	}

	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineSetKeyEntry(" + alias + ", " + Util.getClassName(key) + ", password, certificate chain)");
		throw new UnsupportedOperationException();
	}

	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineSetKeyEntry(" + alias + ", protected key, certificate chain)");
		throw new UnsupportedOperationException();
	}

	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineSetCertificateEntry(" + alias + ", certificate)");
		throw new UnsupportedOperationException();
	}

	public void engineDeleteEntry(String alias) throws KeyStoreException {
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineDeleteEntry(" + alias + ")");
		throw new UnsupportedOperationException();
	}

	public Enumeration<String> engineAliases() {
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineAliases()");
		// The enumeration reads the live entry list; if engineLoad runs while it is being walked,
		// the ArrayList iterator throws ConcurrentModificationException.
		final Iterator<KeyEntry> iterator = entries.iterator();
		return new Enumeration<String>() {

			public boolean hasMoreElements() {
				return iterator.hasNext();
			}

			public String nextElement() {
				return iterator.next().getAlias();
			}

		};
	}

	public boolean engineContainsAlias(String alias) {
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineContainsAlias(" + alias + ")");
		// Existence is tested through getChain, so a null alias gives false.
		boolean result = getChain(alias) != null;
		if (result) {
			if (Util.isDebug())
				Util.log(getClass().getName() + ".engineContainsAlias(" + alias + "): exists");
		} else {
			if (Util.isDebug())
				Util.log(getClass().getName() + ".engineContainsAlias(" + alias + "): does not exist");
		}
		return result;
	}

	public int engineSize() {
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineSize()");
		int size = entries.size();
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineSize(): " + size);
		return size;
	}

	public boolean engineIsKeyEntry(String alias) {
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineIsKeyEntry(" + alias + ")");

		// No container access is performed here; only loaded entries are checked.

		if (alias == null)
			return false;

		// Check that alias exists in our loaded entries (certificate presence)
		int provType = getProvType(alias);
		if (provType == PROV_UNKNOWN) {
			if (Util.isDebug())
				Util.log(getClass().getName() + ".engineIsKeyEntry(" + alias + "): unknown");
			return false;
		}

		// We consider this a key entry if we have provider type known for it.
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineIsKeyEntry(" + alias + "): true (entry exists but container presence check may require password)");
		return true;
	}

	public boolean engineIsCertificateEntry(String alias) {
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineIsCertificateEntry(" + alias + ")");
		// Entries here are key entries, so false is returned for every alias, including loaded
		// ones.
		boolean result = false;
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineIsCertificateEntry(" + alias + "): " + result);
		return result;
	}

	public String engineGetCertificateAlias(Certificate cert) {
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineGetCertificateAlias(certificate)");
		if (cert == null)
			return null;
		String certificateAlias = getCertificateAlias(cert);
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineGetCertificateAlias(certificate): " + certificateAlias);
		return certificateAlias;
	}

	/**
	 * Get KeyStore alias for certificate.
	 * 
	 * @param cert certificate to get alias for
	 * @return KeyStore alias
	 */
	private String getCertificateAlias(Certificate cert) {
		// Compares only the first certificate of each chain using Certificate.equals, which
		// compares encoded forms; the first matching entry's alias wins.
		for (KeyEntry entry : entries)
			if (cert.equals(entry.getChain()[0]))
				return entry.getAlias();
		return null;
	}

	public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineStore(stream, password)");
	}

	public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineLoad(stream, password)");
		try {
			// The native library must be loaded before loadMSCertificates runs, or the native
			// method is unbound and throws UnsatisfiedLinkError. The stream and password arguments
			// are not read.
			NativeLibraryLoader.getInstance("avjceprov").loadLibrary("AvUniversalJNI");
			// Clearing first makes a repeated load replace the previous entries instead of
			// appending duplicates.
			entries.clear();
			loadMSCertificates();
		} catch (KeyStoreException e) {
			// engineLoad cannot declare KeyStoreException, so a native failure is rethrown as the
			// unchecked ProviderException with the original as cause.
			throw new ProviderException(e.getMessage(), e);
		}
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineLoad(stream, password): loaded entries count: " + entries.size());
	}

	/**
	 * Parses all certificates in data, one or several, and appends them to certCollection. Parse
	 * failures and any other Throwable are caught and logged only in debug mode. Because addAll
	 * runs only after generateCertificates succeeds, a failed blob adds nothing.
	 */
	private void generateCertificate(byte[] data, Collection<Certificate> certCollection) {
		try {
			if (cf == null)
				cf = CertificateFactory.getInstance("X.509");
			Collection<? extends Certificate> c = cf.generateCertificates(new ByteArrayInputStream(data));
			certCollection.addAll(c);
		} catch (CertificateException e) {
			if (Util.isDebug()) {
				Util.log("cert parse error");
				e.printStackTrace();
			}
		} catch (Throwable t) {
			if (Util.isDebug()) {
				Util.log("unexpected error");
				t.printStackTrace();
			}
		}
	}

	/**
	 * Add certificate chain with private key to KeyStore.
	 * 
	 * @param alias KeyStore alias
	 * @param certificates certificate chain
	 * @param provType internal provider type
	 */
	private void generateCertificateChainAndKey(String alias, Collection<X509Certificate> certificates, int provType) {
		try {
			// Array order follows the collection's iteration order, so the collection's first
			// certificate becomes what engineGetCertificate returns for this alias.
			X509Certificate[] array = certificates.toArray(new X509Certificate[0]);
			if (Util.isDebug()) {
				Util.log("found private key entry, alias: " + alias + ", provType (internal): " + provType);
				Util.log("private key associated cert chain (size: " + certificates.size() + "): ");
				for (Certificate cert : certificates) {
					Util.debug((X509Certificate) cert);
				}
			}
			// On any Throwable above, the entry is skipped and the failure is logged only in debug
			// mode; an empty collection still adds an entry with a zero-length chain.
			entries.add(new KeyEntry(array, alias, provType));
		} catch (Throwable t) {
			if (Util.isDebug()) {
				Util.log("unexpected error");
				t.printStackTrace();
			}
		}
	}

	private native void loadMSCertificates() throws KeyStoreException;

	/**
	 * Record of one loaded entry: its chain, its alias and the provider type that engineGetKey
	 * uses.
	 */
	private static class KeyEntry {
		private X509Certificate[] chain;
		private String alias;
		private int provType;

		/**
		 * Construct certificate-key entry.
		 * 
		 * @param chain certificate chain
		 * @param alias entry alias
		 * @param provType internal provider type
		 */
		public KeyEntry(X509Certificate[] chain, String alias, int provType) {
			this.chain = chain;
			// Without an alias, the array's identity hash code becomes the name, for example
			// "366712642", which differs from one load to the next.
			if (alias == null)
				this.alias = String.valueOf(chain.hashCode());
			else
				this.alias = alias;
			this.provType = provType;
		}

		public final X509Certificate[] getChain() {
			return chain;
		}

		public final String getAlias() {
			return alias;
		}

		public final int getProvType() {
			return provType;
		}
	}

}
