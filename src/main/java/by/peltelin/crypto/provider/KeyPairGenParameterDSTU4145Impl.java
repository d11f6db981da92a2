package by.peltelin.crypto.provider;

import sun.security.x509.X500Name;

/**
 * Key pair generation parameters for DSTU 4145 keys.
 */
public class KeyPairGenParameterDSTU4145Impl implements KeyPairGenParameterSpec {
	/**
	 * Binary representation of DSTU4145 parameters.
	 */
	private byte[] paramsDer;

	/**
	 * Subject name of the key represented like X500 name.
	 */
	private X500Name keySubjectName;

	/**
	 * Key label.
	 */
	private char[] label;

	/**
	 * @param paramsDer
	 *            Binary representation of DSTU4145 parameters.
	 * @param keySubjectName
	 *            Subject name of the key represented like X500 name.
	 */
	public KeyPairGenParameterDSTU4145Impl(byte[] paramsDer, X500Name keySubjectName) {
		this.paramsDer = paramsDer;
		this.keySubjectName = keySubjectName;
	}

	public byte[] getParamsDer() {
		return paramsDer;
	}

	public X500Name getKeySubjectName() {
		return keySubjectName;
	}

	public void setParamsDer(byte[] paramsDer) {
		this.paramsDer = paramsDer;
	}

	public void setKeySubjectName(X500Name keySubjectName) {
		this.keySubjectName = keySubjectName;
	}

	/**
	 * Sets the key label.
	 */
	public void setLabel(char[] label) {
		this.label = label;
	}

	/**
	 * Returns the key label.
	 */
	public char[] getLabel() {
		return label;
	}
}
