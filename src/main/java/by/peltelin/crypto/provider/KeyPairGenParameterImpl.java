/*
 * Mutable holder for key-pair generation parameters. The constructor sets the parameter-set OID
 * and subject name, and label and entropy stay null until their setters run. One object serves as
 * both KeyPairGenParameterSpec and Entropy. Array getters return the stored reference itself, so a
 * caller's changes reach this object.
 */
package by.peltelin.crypto.provider;

import sun.security.util.ObjectIdentifier;
import sun.security.x509.X500Name;

public class KeyPairGenParameterImpl implements KeyPairGenParameterSpec, Entropy {

	private ObjectIdentifier paramSetOid;
	private X500Name keySubjectName;
	private char[] label;
	private byte[] entropy;

	public KeyPairGenParameterImpl(ObjectIdentifier paramSetOid, X500Name keySubjectName) {
		this.paramSetOid = paramSetOid;
		this.keySubjectName = keySubjectName;
	}

	public ObjectIdentifier getParamSetOid() {
		return this.paramSetOid;
	}

	public X500Name getKeySubjectName() {
		return keySubjectName;
	}

	public void setParamSetOid(ObjectIdentifier paramSetOid) {
		this.paramSetOid = paramSetOid;
	}

	public void setKeySubjectName(X500Name keySubjectName) {
		this.keySubjectName = keySubjectName;
	}

	public void setLabel(char[] label) {
		this.label = label;
	}

	public char[] getLabel() {
		return this.label;
	}

	/**
	 * Returns the same array given to setEntropy, or null if it was never set.
	 */
	public byte[] getEntropy() {
		return this.entropy;
	}

	public void setEntropy(byte[] entropy) {
		this.entropy = entropy;
	}

}
