package by.peltelin.crypto.provider;

public interface Entropy {
	/**
	 * Returns entropy associated with key
	 */
	byte[] getEntropy();

	/**
	 * Sets entropy
	 */
	void setEntropy(byte[] entropy);
}
