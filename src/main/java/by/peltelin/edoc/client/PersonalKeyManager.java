/*
 * Acts as a client-side X509KeyManager over a personal KeyStore, opening private keys with a PIN.
 * init stores the PIN and loads the store if needed. chooseClientAlias then picks the first key
 * entry whose certificate certVerify accepts at the current time. getCertificateChain and
 * getPrivateKey read that alias from the same store. reset wipes the PIN, and server-side methods
 * return null. setCertVerify must be called before choosing an alias, and init before asking for a
 * key.
 */
package by.peltelin.edoc.client;

import by.peltelin.crypto.cert.verify.CertVerify;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.X509KeyManager;

/** Менеджер личных ключей: выбирает ключ с действительным сертификатом из хранилища личных ключей
 * (в работе - KeyStore "AvPersonal") и открывает его PIN-кодом.
 */
public class PersonalKeyManager implements X509KeyManager {

	private final KeyStore keyStore;
	private CertVerify certVerify;
	/**
	 * The PIN is kept as a char array so reset can zero it. It is null before init and after
	 * reset.
	 */
	private char[] pin;

	/**
	 * @param keyStore хранилище личных ключей; загружается при входе, если ещё не загружено.
	 */
	public PersonalKeyManager(KeyStore keyStore) {
		this.keyStore = keyStore;
	}

	void setCertVerify(CertVerify certVerify) {
		this.certVerify = certVerify;
	}

	/** Запоминает PIN-код и загружает хранилище, если оно ещё не загружено.
	 */
	void init(String pin) throws AvDocException {
		this.pin = pin.toCharArray();
		try {
			// KeyStore.size throws KeyStoreException only when the store is not loaded, so it
			// serves as a probe here. A store that is already loaded is not reloaded.
			keyStore.size();
		} catch (KeyStoreException notLoaded) {
			try {
				// Loads with no input stream, using the PIN as the store password.
				keyStore.load(null, this.pin);
			} catch (IOException e) {
				throw new AvDocException("Не удалось загрузить хранилище личных ключей.", e);
			} catch (GeneralSecurityException e) {
				throw new AvDocException("Не удалось загрузить хранилище личных ключей.", e);
			}
		}
	}

	/** Забывает PIN-код.
	 */
	void reset() {
		if (pin != null) {
			// Overwrites the PIN characters before dropping the reference, so the array no longer
			// holds them.
			Arrays.fill(pin, '\0');
		}
		pin = null;
	}

	public String[] getClientAliases(String keyType, Principal[] issuers) {
		List<String> result = new ArrayList<String>();
		try {
			for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
				String alias = aliases.nextElement();
				if (keyStore.isKeyEntry(alias)) {
					result.add(alias);
				}
			}
		} catch (KeyStoreException e) {
			throw new AvLoginException("Хранилище личных ключей не загружено.", e);
		}
		// Returns null rather than an empty array when there are no key entries, as X509KeyManager
		// expects. keyType and issuers are not used to filter the list.
		return result.isEmpty() ? null : result.toArray(new String[result.size()]);
	}

	/** @return первый ключ, сертификат которого действителен на текущую дату, или null. */
	public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
		String[] aliases = getClientAliases(null, issuers);
		if (aliases == null) {
			return null;
		}
		// One instant is used for every candidate, so all certificates are checked against the
		// same time.
		Date now = new Date();
		try {
			for (String alias : aliases) {
				Certificate cert = keyStore.getCertificate(alias);
				// Aliases are tried in the store's enumeration order, and the first valid X.509
				// certificate wins. Entries holding other certificate types are skipped.
				if (cert instanceof X509Certificate && certVerify.verify((X509Certificate) cert, now).isCertValid()) {
					return alias;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new AvLoginException("При проверке личного сертификата произошла ошибка.", e);
		}
		return null;
	}

	public String[] getServerAliases(String keyType, Principal[] issuers) {
		// Only the client side is served, so no server aliases exist.
		return null;
	}

	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return null;
	}

	public X509Certificate[] getCertificateChain(String alias) {
		if (alias == null) {
			return null;
		}
		try {
			Certificate[] chain = keyStore.getCertificateChain(alias);
			if (chain == null) {
				return null;
			}
			X509Certificate[] result = new X509Certificate[chain.length];
			for (int i = 0; i < chain.length; i++) {
				// Each chain element is cast to X509Certificate for the key manager contract.
				result[i] = (X509Certificate) chain[i];
			}
			return result;
		} catch (KeyStoreException e) {
			throw new AvLoginException("Хранилище личных ключей не загружено.", e);
		}
	}

	/** @throws AvLoginException если ключ не открывается (неверный PIN-код) или хранилище не загружено. */
	public PrivateKey getPrivateKey(String alias) {
		if (alias == null) {
			return null;
		}
		try {
			// Uses the PIN stored by init. Failures are turned into AvLoginException instead of
			// being returned as null.
			return (PrivateKey) keyStore.getKey(alias, pin);
		} catch (GeneralSecurityException e) {
			throw new AvLoginException("Не удалось получить личный ключ: неверный PIN-код или ключ недоступен.", e);
		} catch (IllegalArgumentException e) {
			throw new AvLoginException("Не удалось получить личный ключ: PIN-код не указан.", e);
		}
	}
}
