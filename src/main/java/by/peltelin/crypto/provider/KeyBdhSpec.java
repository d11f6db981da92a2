/*
 * Holds the values of a BDH key: a modulus, a base and a public value as byte arrays, plus two int
 * fields. These are fixed at construction and exposed only through getters, which return the
 * stored arrays without copying. A slot identifier can be set afterwards and defaults to 0.
 */
package by.peltelin.crypto.provider;

import java.security.spec.KeySpec;

/**
 * Spec for BDH operations.
 */
public class KeyBdhSpec implements KeySpec {
	/**
	 * This is the only value that can change after construction, and it is 0 until
	 * setVirtualSlotId is called.
	 */
	private long virtualSlotId;
	
	private int l;
	private int r;
	
	/**
	 * Modulus.
	 */
	private byte[] p;
	
	/**
	 * Base.
	 */
	private byte[] g;
	
	/**
	 * Public key value.
	 */
	private byte[] value;
	
	public KeyBdhSpec(int l, int r, byte[] p, byte[] g, byte[] value) {
		this.l = l;
		this.r = r;
		this.p = p;
		this.g = g;
		this.value = value;
	}

	public int getL() {
		return l;
	}

	public int getR() {
		return r;
	}

	public byte[] getP() {
		return p;
	}

	public byte[] getG() {
		return g;
	}

	public byte[] getValue() {
		return value;
	}

	public void setVirtualSlotId(long virtualSlotId) {
		this.virtualSlotId = virtualSlotId;
	}

	public long getVirtualSlotId() {
		return virtualSlotId;
	}
}
