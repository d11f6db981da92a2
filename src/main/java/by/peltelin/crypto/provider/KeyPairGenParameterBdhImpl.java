package by.peltelin.crypto.provider;

import sun.security.x509.X500Name;

/**
 * Implementation of BDH keys generation parameter.
 */
public class KeyPairGenParameterBdhImpl implements KeyPairGenParameterSpec {
	private int r;
	private int l;
	private byte[] p;
	private byte[] g;
	
	/**
	 * Subject name of the key represented like X500 name.
	 */
	private X500Name keySubjectName;
	
	/**
	 * @param keySubjectName Subject name of the key represented like X500 name.
	 */
	public KeyPairGenParameterBdhImpl(int l, int r, byte[] p, byte[] g, X500Name keySubjectName) {
		this.l = l;
		this.r = r;
		this.p = p;
		this.g = g;
		this.keySubjectName = keySubjectName;
	}
	
	public int getParamL() {
		return l;
	}

	public int getParamR() {
		return r;
	}

	public byte[] getParamP() {
		return p;
	}

	public byte[] getParamG() {
		return g;
	}

	public X500Name getKeySubjectName() {
		return keySubjectName;
	}
}
