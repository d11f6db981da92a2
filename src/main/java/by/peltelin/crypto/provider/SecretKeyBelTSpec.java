/*
 * Carries a secret key value with its generation parameters and a token-persistence flag, which
 * starts false. The value array is copied on set and get, while the parameter spec is kept by
 * reference, so later changes to that object show through here.
 */
package by.peltelin.crypto.provider;

public class SecretKeyBelTSpec implements KeyValueSpec {

	private byte[] value;
	private KeyGenParameterSpec parameterSpec;
	private boolean tokenPersistent;

	public SecretKeyBelTSpec(byte[] value, KeyGenParameterSpec paramSpec) {

		setValue(value);
		this.parameterSpec = paramSpec;
	}

	public void setValue(byte[] value) {
		if (value == null) {
			this.value = null;
		} else {
			this.value = value.clone();
		}
	}

	public byte[] getValue() {

		byte[] result = null;

		if (value != null) {
			result = value.clone();
		}

		return result;
	}

	public void setParameterSpec(KeyGenParameterSpec parameterSpec) {
		this.parameterSpec = parameterSpec;
	}

	public KeyGenParameterSpec getParameterSpec() {
		return parameterSpec;
	}

	public boolean isTokenPersistent() {
		return tokenPersistent;
	}

	public void setTokenPersistent(boolean isTokenPersistent) {
		this.tokenPersistent = isTokenPersistent;
	}

}
