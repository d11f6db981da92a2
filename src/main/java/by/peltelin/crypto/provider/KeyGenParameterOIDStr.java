/*
 * Selects a parameter set for key generation by name, holding one string. The string may be null
 * and can be replaced after construction.
 */
package by.peltelin.crypto.provider;

/**
 * Parameter spec for named GOST or BelT algorithms.
 */
public class KeyGenParameterOIDStr implements KeyGenParameterSpec {
	private String paramSetOIDStr;

	public KeyGenParameterOIDStr(String paramSetOIDStr) {
		this.paramSetOIDStr = paramSetOIDStr;
	}

	public String getParamSetOID() {
		return paramSetOIDStr;
	}

	public void setParamSetOID(String paramSetOIDStr) {
		this.paramSetOIDStr = paramSetOIDStr;
	}
}
