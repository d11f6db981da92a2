/*
 * Holds a token's key store entries split into four lists by category and answers queries across
 * all of them. Lookups and alias sets combine the four lists, while the getters hand out the lists
 * themselves for callers to fill or change.
 */
package by.peltelin.crypto.pkcs11.provider;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Lists of TokenKeyStoreEntry objects on device. Separation on into categories for
 * more flexible management.
 */
public class TokenKeyStoreEntries {
	
	private TokenKeyStoreEntryList trustedCertEntriesList;
	private TokenKeyStoreEntryList keyEntriesList;
	private TokenKeyStoreEntryList secretKeyEntriesList;
	private TokenKeyStoreEntryList otherCertEntriesList;
	
	public TokenKeyStoreEntries() {
		trustedCertEntriesList = new TokenKeyStoreEntryList();
		keyEntriesList = new TokenKeyStoreEntryList();
		secretKeyEntriesList = new TokenKeyStoreEntryList();
		otherCertEntriesList = new TokenKeyStoreEntryList();
	}
	
	public void clear() {
		trustedCertEntriesList.clear();
		keyEntriesList.clear();
		secretKeyEntriesList.clear();
		otherCertEntriesList.clear();
	}
	
	public boolean containsEntry(TokenKeyStoreEntryAlias alias) {
		return trustedCertEntriesList.containsEntry(alias)
			|| keyEntriesList.containsEntry(alias) 
			|| secretKeyEntriesList.containsEntry(alias)
			|| otherCertEntriesList.containsEntry(alias);
	}

	/**
	 * The lists are searched in the order key, secret key, trusted certificate, then other
	 * certificate. If an alias is in several lists, the entry from the earliest category is
	 * returned. Returns null when none match.
	 */
	public TokenKeyStoreEntry getEntry(TokenKeyStoreEntryAlias alias) {
		TokenKeyStoreEntry result = null;
		if ((result = keyEntriesList.getEntry(alias)) != null)
			return result;
		if ((result = secretKeyEntriesList.getEntry(alias)) != null)
			return result;
		if ((result = trustedCertEntriesList.getEntry(alias)) != null)
			return result;
		if ((result = otherCertEntriesList.getEntry(alias)) != null)
			return result;
		
		return null;
	}

	/**
	 * The aliases are merged into a HashSet, so an alias present in more than one list appears
	 * once and the iteration order is unspecified.
	 */
	public Collection aliasesStringSet() {
		Set result = new HashSet();
		result.addAll(keyEntriesList.getAliasesStr());
		result.addAll(secretKeyEntriesList.getAliasesStr());
		result.addAll(trustedCertEntriesList.getAliasesStr());
		result.addAll(otherCertEntriesList.getAliasesStr());
		
		return result;
	}
	
	/**
	 * Works like aliasesStringSet but with alias objects; duplicates collapse only as far as their
	 * equals and hashCode make them equal.
	 */
	public Collection aliasesSet() {
		Set result = new HashSet();
		result.addAll(keyEntriesList.getAliases());
		result.addAll(secretKeyEntriesList.getAliases());
		result.addAll(trustedCertEntriesList.getAliases());
		result.addAll(otherCertEntriesList.getAliases());
		
		return result;
	}

	/**
	 * Sums the list sizes without removing duplicates, so the result can exceed the alias set size
	 * when an alias sits in two lists.
	 */
	public int size() {
		return keyEntriesList.size()
			+ secretKeyEntriesList.size()
			+ trustedCertEntriesList.size()
			+ otherCertEntriesList.size();
	}

	/**
	 * Returns the live list, not a copy; changes made through any of these getters alter this
	 * object.
	 */
	public final TokenKeyStoreEntryList getTrustedCertEntriesList() {
		return trustedCertEntriesList;
	}

	public final TokenKeyStoreEntryList getKeyEntriesList() {
		return keyEntriesList;
	}
	
	public final TokenKeyStoreEntryList getSecretKeyEntriesList() {
		return secretKeyEntriesList;
	}

	public final TokenKeyStoreEntryList getOtherCertEntriesList() {
		return otherCertEntriesList;
	}
}
