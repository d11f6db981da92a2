package by.peltelin.crypto.pkcs11.provider;

/**
 * Alias of a token key store entry: the label of its token object. An entry without a label has no alias that
 * another one could equal.
 */
public class TokenKeyStoreEntryAlias {

	private final String label;

	public TokenKeyStoreEntryAlias(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return (obj instanceof TokenKeyStoreEntryAlias) && label != null
				&& label.equals(((TokenKeyStoreEntryAlias) obj).label);
	}

	@Override
	public int hashCode() {
		return label == null ? 0 : label.hashCode();
	}

	@Override
	public String toString() {
		return String.valueOf(label);
	}
}
