/*
 * Exposes certificate chains loaded through a native library as a read-only KeyStore of
 * certificate entries without private keys. engineLoad loads AvUniversalJNI, clears the list and
 * calls the native loadMSCertificates. generateCertificate parses X.509 data, and
 * generateCertificateChain appends an entry whose alias is extended with hashes of the chain's
 * first certificate. engineGetKey always returns null and engineIsKeyEntry is always false, while
 * engineIsCertificateEntry is true for any loaded alias. Set and delete methods throw
 * UnsupportedOperationException.
 */
package by.peltelin.crypto.pkcs11.provider.universal;

import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;
import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.util.NativeLibraryLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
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

import sun.security.x509.KeyIdentifier;

public class AvRootKeyStore extends KeyStoreSpi {
	
	/**
	 * Holds one loaded chain and its alias; a null alias falls back to the array's identity hash
	 * code as text.
	 */
	private static class CertificateChainEntry {
		private X509Certificate[] chain;
		private String alias;
		
		public CertificateChainEntry(X509Certificate[] chain, String alias) {
			this.chain = chain;
			if (alias == null)
				this.alias = String.valueOf(chain.hashCode());
			else
				this.alias = alias;
		}
		
		public final X509Certificate[] getChain() {
			return chain;
		}

		public final String getAlias() {
			return alias;
		}
	}

	/**
	 * Cleared by engineLoad and appended to by generateCertificateChain; lookups scan in insertion
	 * order and return the first alias match.
	 */
	private List<CertificateChainEntry> entries = new ArrayList<CertificateChainEntry>();
	/**
	 * X.509 factory created on first use by generateCertificate and reused afterwards.
	 */
	private CertificateFactory cf;

	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineGetKey(" + alias + ")");
		// No entry here holds a private key, so null is returned for every alias and the password
		// is ignored.
		return null;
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

	private X509Certificate[] getChain(String alias) {
		for (CertificateChainEntry entry : entries)
			if (entry.getAlias().equals(alias))
				return entry.getChain().clone();
		return null;
	}

	public Certificate engineGetCertificate(String alias) {
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineGetCertificate(" + alias + ")");
		X509Certificate[] certificateChain = getChain(alias);
		// The first element is the certificate the chain was built for, and an empty chain counts
		// as not found.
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
		// Walks the live list; calling engineLoad during the walk makes the ArrayList iterator
		// throw ConcurrentModificationException.
		final Iterator<CertificateChainEntry> iterator = entries.iterator();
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
		return false;
	}

	public boolean engineIsCertificateEntry(String alias) {
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineIsCertificateEntry(" + alias + ")");
		// Any loaded alias is a certificate entry; null or unknown aliases give false because
		// getChain finds no match.
		boolean result = getChain(alias) != null;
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
		// Matches the first certificate of each chain by encoded form and returns the full
		// extended alias built in generateCertificateChain.
		for (CertificateChainEntry entry : entries)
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
			// The native library must be loaded before loadMSCertificates is called, or the call
			// throws UnsatisfiedLinkError. The stream and password arguments are not read.
			NativeLibraryLoader.getInstance("avjceprov").loadLibrary("AvUniversalJNI");
			// Clearing first makes a reload replace the earlier entries rather than add
			// duplicates.
			entries.clear();
			loadMSCertificates();
		} catch (KeyStoreException e) {
			// KeyStoreException is not declared by engineLoad, so it is rethrown as the unchecked
			// ProviderException with the original as cause.
			throw new ProviderException(e.getMessage(), e);
		}
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineLoad(stream, password): loaded entries count: " + entries.size());
	}

	/**
	 * Parses all certificates in data and appends them only if parsing succeeds. Failures are
	 * swallowed and logged only in debug mode.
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
	 * Add certificate chain to KeyStore without key.
	 * 
	 * @param alias KeyStore alias
	 * @param certificates certificate chain
	 */
	private void generateCertificateChain(String alias, Collection<X509Certificate> certificates) {
		try {
			// Null or empty collections are skipped, so every stored chain has a first certificate
			// to hash and to return from engineGetCertificate.
			if (certificates == null || certificates.isEmpty()) {
				if (Util.isDebug())
					Util.log("empty cert chain for alias: \"" + alias + "\"");
				return;
			}
			// A null alias makes this constructor throw NullPointerException, which the outer
			// catch swallows, so no entry is added.
			StringBuilder sb = new StringBuilder(alias);
			X509Certificate cert = certificates.iterator().next();
			// Each hash is computed in its own try, so a failure drops only that suffix; if the
			// key identifier fails, the alias becomes "name certhash:<hex>".
			try {
				KeyIdentifier keyIdentifier = new KeyIdentifier(cert.getPublicKey());
				sb.append(" keyhash:").append(ByteArrayUtil.toHexString(keyIdentifier.getIdentifier()));
			} catch (Throwable t) {
				if (Util.isDebug()) {
					Util.log("Error while generating key id: ");
					t.printStackTrace();
				}
			}
			try {
				// SHA-1 over the DER encoding gives a 20-byte digest, so chains added under the
				// same base name get distinct aliases when their first certificates differ.
				MessageDigest md = MessageDigest.getInstance("SHA1");
				byte[] digest = md.digest(cert.getEncoded());
				sb.append(" certhash:").append(ByteArrayUtil.toHexString(digest));
			} catch (Throwable t) {
				if (Util.isDebug()) {
					Util.log("Error while generating cert hash: ");
					t.printStackTrace();
				}
			}
			// The extended string replaces the base name, so lookups must use the full form, for
			// example "name keyhash:<hex> certhash:<hex>".
			alias = sb.toString();
			if (Util.isDebug()) {
				Util.log("adding cert chain with alias: \"" + alias + "\"");
				for (Certificate c : certificates) {
					Util.debug((X509Certificate) c);
				}
			}
			X509Certificate[] array = certificates.toArray(new X509Certificate[0]);
			entries.add(new CertificateChainEntry(array, alias));
		} catch (Throwable t) {
			if (Util.isDebug()) {
				Util.log("unexpected error");
				t.printStackTrace();
			}
		}
	}

	private native void loadMSCertificates() throws KeyStoreException;

}
