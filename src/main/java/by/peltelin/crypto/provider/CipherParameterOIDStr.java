/*
 * Names a parameter set by string rather than by OID, together with an IV. The IV is kept in a
 * CipherParameterIV, which copies it on each read and write. equals requires matching IV contents
 * and matching names. Either value may be null.
 */
package by.peltelin.crypto.provider;

/**
 * Parameter spec for named GOST or BelT algorithms.
 */
public class CipherParameterOIDStr extends Object implements CipherParameterIVSpec {
	private CipherParameterIV ivParam;
	private String paramSetOIDStr;

	public CipherParameterOIDStr(String paramSetOIDStr, byte[] iv) {
		setParamSetOID(paramSetOIDStr);
		// Always built, even for a null IV, so getIV, setIV and equals can call into it directly.
		ivParam = new CipherParameterIV(iv);
	}

	public byte[] getIV() {
		return ivParam.getIV();
	}

	public void setIV(byte[] iv) {
		ivParam.setIV(iv);
	}

	public String getParamSetOID() {
		return paramSetOIDStr;
	}

	public void setParamSetOID(String paramSetOIDStr) {
		this.paramSetOIDStr = paramSetOIDStr;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof CipherParameterOIDStr))
			return false;

		CipherParameterOIDStr other = (CipherParameterOIDStr) obj;
		if (ivParam.equals(other.ivParam) && areParamSetOidStrEqual(paramSetOIDStr, other.paramSetOIDStr)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * If both strings are null or the same reference, the result is true; a single null gives
	 * false; otherwise String.equals decides, so comparison is case-sensitive.
	 */
	private boolean areParamSetOidStrEqual(String str1, String str2) {
		if(str1 == str2)
			return true;
		if((str1 == null) && (str2 == null))
			return true;
		if((str1 != null) && (str1.equals(str2)))
			return true;
		
		return false;
	}
}
