/*
 * Selects a parameter set for OID-based key generation by holding a single object identifier. The
 * identifier is stored by reference, may be null and can be replaced through the setter.
 */
package by.peltelin.crypto.provider;

import sun.security.util.ObjectIdentifier;

/**
 * Parameter spec for OID-based GOST algorithms.
 */
public class KeyGenParameterOID implements KeyGenParameterSpec {
	private ObjectIdentifier paramSetOID;

	public KeyGenParameterOID(ObjectIdentifier paramSetOID) {
		this.paramSetOID = paramSetOID;
	}

	public ObjectIdentifier getParamSetOID() {
		return paramSetOID;
	}

	public void setParamSetOID(ObjectIdentifier paramSetOID) {
		this.paramSetOID = paramSetOID;
	}
}
