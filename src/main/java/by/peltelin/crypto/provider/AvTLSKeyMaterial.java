/*
 * Groups the three values that TLS key derivation produces into one object: a cipher key, a MAC
 * key and an IV. The constructor and setters store the given references directly, with no copying
 * or validation and with null accepted. The final accessors cannot be overridden, so subclasses
 * cannot change how the values are read or replaced.
 */
package by.peltelin.crypto.provider;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Key material for TLS: cipher key, MAC key and IV.
 */
public class AvTLSKeyMaterial {
	private SecretKey cipherKey;
	private SecretKey macKey;
	private IvParameterSpec ivSpec;
	
	public AvTLSKeyMaterial(SecretKey cipherKey, SecretKey macKey, IvParameterSpec ivSpec) {
		this.cipherKey = cipherKey;
		this.macKey = macKey;
		this.ivSpec = ivSpec;
	}

	public final SecretKey getCipherKey() {
		return cipherKey;
	}

	public final void setCipherKey(SecretKey cipherKey) {
		this.cipherKey = cipherKey;
	}

	public final SecretKey getMacKey() {
		return macKey;
	}

	public final void setMacKey(SecretKey macKey) {
		this.macKey = macKey;
	}

	public final IvParameterSpec getIvSpec() {
		return ivSpec;
	}

	public final void setIvSpec(IvParameterSpec ivSpec) {
		this.ivSpec = ivSpec;
	}
}
