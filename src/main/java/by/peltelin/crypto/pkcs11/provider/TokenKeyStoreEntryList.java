/*
 * An ordered in-memory list of token key store entries. Each lookup by alias, id or handle scans
 * the list in insertion order and returns the first match or null.
 */
package by.peltelin.crypto.pkcs11.provider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A list of token key store entries, found by alias, id or object handle.
 */
public class TokenKeyStoreEntryList {

	private final List<TokenKeyStoreEntry> entries = new ArrayList<TokenKeyStoreEntry>();

	public void clear() {
		entries.clear();
	}

	public int size() {
		return entries.size();
	}

	public Collection<TokenKeyStoreEntry> getEntries() {
		// Returns the list itself, so changes made through it change this list.
		return entries;
	}

	public void putEntry(TokenKeyStoreEntry entry) {
		entries.add(entry);
	}

	public void removeEntry(TokenKeyStoreEntry entry) {
		// TokenKeyStoreEntry does not override equals, so only this very object is removed.
		entries.remove(entry);
	}

	public boolean containsEntry(TokenKeyStoreEntryAlias alias) {
		return getEntry(alias) != null;
	}

	public TokenKeyStoreEntry getEntry(TokenKeyStoreEntryAlias alias) {
		for (TokenKeyStoreEntry entry : entries) {
			// Matching goes by label; entries without a label never match.
			if (entry.getAlias().equals(alias)) {
				return entry;
			}
		}
		return null;
	}

	public TokenKeyStoreEntry getEntry(byte[] id) {
		for (TokenKeyStoreEntry entry : entries) {
			// A null id matches nothing, even an entry whose id is null.
			if (id != null && Arrays.equals(entry.getId(), id)) {
				return entry;
			}
		}
		return null;
	}

	public TokenKeyStoreEntry getEntry(long handle) {
		for (TokenKeyStoreEntry entry : entries) {
			// Handles default to 0, so looking up 0 can return an entry whose handle was never
			// set.
			if (entry.getHandle() == handle) {
				return entry;
			}
		}
		return null;
	}

	/** The aliases that find their entries: an entry without a label (a chain's CA certificate) has none. */
	public Collection<TokenKeyStoreEntryAlias> getAliases() {
		List<TokenKeyStoreEntryAlias> result = new ArrayList<TokenKeyStoreEntryAlias>();
		for (TokenKeyStoreEntry entry : entries) {
			if (entry.getLabel() != null) {
				result.add(entry.getAlias());
			}
		}
		return result;
	}

	/**
	 * Unlike getAliases, this lists every entry, with a null for each entry that has no label.
	 */
	public Collection<String> getAliasesStr() {
		List<String> result = new ArrayList<String>();
		for (TokenKeyStoreEntry entry : entries) {
			result.add(entry.getLabel());
		}
		return result;
	}
}
