/*
 * Holds a parameter-set object identifier together with an IV for OID-based GOST ciphers. The IV
 * sits in a CipherParameterIV, which copies it on each access. The OID is stored by reference.
 * equals requires both the OID and the IV contents to match, and treats null OIDs as equal.
 */
package by.peltelin.crypto.provider;

import sun.security.util.ObjectIdentifier;

/**
 * Parameter spec for OID-based GOST algorithms.
 */
public class CipherParameterOID extends Object implements CipherParameterIVSpec {

	private ObjectIdentifier paramSetOID;
	private CipherParameterIV ivParam;

	public CipherParameterOID(ObjectIdentifier paramSetOID, byte[] iv) {
		setParamSetOID(paramSetOID);
		// The IV holder is always created, even for a null IV, so later IV calls never meet a null
		// ivParam.
		ivParam = new CipherParameterIV(iv);
	}

	public ObjectIdentifier getParamSetOID() {
		return paramSetOID;
	}

	public void setParamSetOID(ObjectIdentifier gostOIDDer) {
		this.paramSetOID = gostOIDDer;
	}

	public byte[] getIV() {
		return ivParam.getIV();
	}

	public void setIV(byte[] iv) {
		ivParam.setIV(iv);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof CipherParameterOID))
			return false;

		CipherParameterOID other = (CipherParameterOID) obj;
		if (areParamSetOIDEqual(paramSetOID, other.paramSetOID) && ivParam.equals(other.ivParam)){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Null-tolerant comparison: if both are null or the same object, the result is true; if only
	 * one is null, it is false; otherwise ObjectIdentifier.equals decides.
	 */
	private boolean areParamSetOIDEqual(ObjectIdentifier oid1, ObjectIdentifier oid2) {
		if(oid1 == oid2)
			return true;
		if((oid1 == null) && (oid2 == null))
			return true;
		if((oid1 != null) && (oid1.equals(oid2)))
			return true;
			
		return false;
	}
}
